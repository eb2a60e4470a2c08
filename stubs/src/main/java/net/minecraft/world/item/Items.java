// Stand-in for Minecraft's Items: the vanilla items the mod names, registered under "minecraft:".
package net.minecraft.world.item;

import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", p -> p);
    public static final Item BEEF = register("beef", p -> p);
    public static final Item BLUE_EGG = register("blue_egg", p -> p.stacksTo(16));
    public static final Item BONE = register("bone", p -> p);
    // Read by id (FoodRules, Pantry.BREAKFAST): plain food.
    public static final Item BREAD = register("bread", p -> p);
    public static final Item BRUSH = register("brush", p -> p.durability(64));
    public static final Item CAMPFIRE = registerBlock(Blocks.CAMPFIRE);
    public static final Item CHICKEN = register("chicken", p -> p);
    /**
     * A plain Item here; the game's is a BlockItem of the cornflower block, so this one places
     * nothing.
     */
    public static final Item CORNFLOWER = register("cornflower", p -> p.useBlockDescriptionPrefix());
    public static final Item FEATHER = register("feather", p -> p);
    public static final Item FIRE_CHARGE = register("fire_charge", p -> p);
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", p -> p.durability(64));
    public static final Item HAY_BLOCK = registerBlock(Blocks.HAY_BLOCK);
    public static final Item LEATHER = register("leather", p -> p);
    public static final Item MUTTON = register("mutton", p -> p);
    /**
     * The game's places a head block; this plain Item does not.
     */
    public static final Item PLAYER_HEAD = register("player_head", p -> p.useBlockDescriptionPrefix());
    public static final Item PORKCHOP = register("porkchop", p -> p);
    public static final Item RABBIT_HIDE = register("rabbit_hide", p -> p);
    // Placed by a player, the bed and the door put down both their halves.
    public static final Item RED_BED = registerBlock(Blocks.RED_BED);
    public static final Item SPRUCE_DOOR = registerBlock(Blocks.SPRUCE_DOOR);
    // Shown by an item display (Gore.item).
    public static final Item SPRUCE_SIGN = registerBlock(Blocks.SPRUCE_SIGN);
    // A player builds with it.
    public static final Item STONE = registerBlock(Blocks.STONE);
    public static final Item STRING = register("string", p -> p);
    /**
     * The game's is a BlockItem that plants wheat; this plain Item places nothing.
     */
    public static final Item WHEAT_SEEDS = register("wheat_seeds", p -> p);
    public static final Item WRITABLE_BOOK = register("writable_book", p -> p.stacksTo(1));
    public static final Item WRITTEN_BOOK = register("written_book", p -> p.stacksTo(16));
    // Read by id (FoodRules, Pantry.BREAKFAST): the other food the creature eats, refuses or loses to the purge.
    public static final Item APPLE = register("apple", p -> p);
    /**
     * Like every food here, registered without the game's food component, so its stacks carry no
     * nutrition or eating time.
     */
    public static final Item BAKED_POTATO = register("baked_potato", p -> p);
    public static final Item BEETROOT = register("beetroot", p -> p);
    public static final Item BEETROOT_SOUP = register("beetroot_soup", p -> p.stacksTo(1));
    /**
     * The game's is a BlockItem named block.minecraft.cake that places a cake; here it is a plain
     * Item under an item. key.
     */
    public static final Item CAKE = register("cake", p -> p.stacksTo(1));
    public static final Item CARROT = register("carrot", p -> p);
    public static final Item COOKIE = register("cookie", p -> p);
    public static final Item COOKED_BEEF = register("cooked_beef", p -> p);
    public static final Item COOKED_CHICKEN = register("cooked_chicken", p -> p);
    public static final Item COOKED_MUTTON = register("cooked_mutton", p -> p);
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", p -> p);
    public static final Item COOKED_RABBIT = register("cooked_rabbit", p -> p);
    public static final Item DRIED_KELP = register("dried_kelp", p -> p);
    public static final Item GLOW_BERRIES = register("glow_berries", p -> p);
    public static final Item MELON_SLICE = register("melon_slice", p -> p);
    public static final Item MUSHROOM_STEW = register("mushroom_stew", p -> p.stacksTo(1));
    public static final Item POTATO = register("potato", p -> p);
    public static final Item PUMPKIN_PIE = register("pumpkin_pie", p -> p);
    public static final Item RABBIT = register("rabbit", p -> p);
    public static final Item RABBIT_STEW = register("rabbit_stew", p -> p.stacksTo(1));
    public static final Item SUSPICIOUS_STEW = register("suspicious_stew", p -> p.stacksTo(1));
    public static final Item SWEET_BERRIES = register("sweet_berries", p -> p);
    // How a player brings the animals the story hunts, eats, spares or fears.
    public static final Item CHICKEN_SPAWN_EGG = registerEgg(EntityTypes.CHICKEN);
    public static final Item COW_SPAWN_EGG = registerEgg(EntityTypes.COW);
    public static final Item PIG_SPAWN_EGG = registerEgg(EntityTypes.PIG);
    public static final Item RABBIT_SPAWN_EGG = registerEgg(EntityTypes.RABBIT);
    public static final Item SHEEP_SPAWN_EGG = registerEgg(EntityTypes.SHEEP);
    public static final Item WOLF_SPAWN_EGG = registerEgg(EntityTypes.WOLF);

    private Items() {}

    private static Item register(String name, UnaryOperator<Item.Properties> props) {
        ResourceKey<Item> key = key(name);
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(props.apply(new Item.Properties().setId(key))));
    }

    private static Item registerBlock(Block block) {
        ResourceKey<Item> key = key(block.key().getPath());
        return Registry.register(BuiltInRegistries.ITEM, key,
                new BlockItem(block, new Item.Properties().setId(key).useBlockDescriptionPrefix()));
    }

    private static Item registerEgg(EntityType<?> type) {
        ResourceKey<Item> key = key(type.toShortString() + "_spawn_egg");
        return Registry.register(BuiltInRegistries.ITEM, key, new SpawnEggItem(type, new Item.Properties().setId(key)));
    }

    private static ResourceKey<Item> key(String name) {
        return ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", name));
    }
}
