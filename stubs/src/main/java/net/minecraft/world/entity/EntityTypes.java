// Stand-in for Minecraft's EntityTypes: the vanilla entity types the mod and the host use,
// registered under "minecraft:". Farm animals the mod only compares by type are plain Animals.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    public static final EntityType<Player> PLAYER = register("player",
            EntityType.Builder.<Player>createNothing(MobCategory.MISC).sized(0.6f, 1.8f).eyeHeight(1.62f));
    public static final EntityType<ItemEntity> ITEM = register("item",
            EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25f, 0.25f));
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = register("block_display",
            EntityType.Builder.of(Display.BlockDisplay::new, MobCategory.MISC).sized(0.0f, 0.0f));
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = register("item_display",
            EntityType.Builder.of(Display.ItemDisplay::new, MobCategory.MISC).sized(0.0f, 0.0f));
    /**
     * Eye heights of the animals here default to 0.85 of the height, for example 0.85 × 1.4 = 1.19
     * for the cow; the game sets some explicitly, such as 1.3 for the cow.
     */
    public static final EntityType<Cow> COW = register("cow",
            EntityType.Builder.of(Cow::new, MobCategory.CREATURE).sized(0.9f, 1.4f));
    public static final EntityType<Sheep> SHEEP = register("sheep",
            EntityType.Builder.of(Sheep::new, MobCategory.CREATURE).sized(0.9f, 1.3f));
    public static final EntityType<Wolf> WOLF = register("wolf",
            EntityType.Builder.of(Wolf::new, MobCategory.CREATURE).sized(0.6f, 0.85f));
    public static final EntityType<Animal> CHICKEN = animal("chicken", 0.4f, 0.7f);
    public static final EntityType<Animal> PIG = animal("pig", 0.9f, 0.9f);
    public static final EntityType<Animal> RABBIT = animal("rabbit", 0.49f, 0.6f);
    public static final EntityType<Animal> HORSE = animal("horse", 1.3965f, 1.6f);
    public static final EntityType<Animal> GOAT = animal("goat", 0.9f, 1.3f);
    public static final EntityType<Animal> LLAMA = animal("llama", 0.9f, 1.87f);
    public static final EntityType<Animal> MULE = animal("mule", 1.3965f, 1.6f);
    public static final EntityType<Animal> DONKEY = animal("donkey", 1.3965f, 1.5f);

    private EntityTypes() {}

    private static EntityType<Animal> animal(String name, float width, float height) {
        return register(name, EntityType.Builder.of(Animal::new, MobCategory.CREATURE).sized(width, height));
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("minecraft", name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }
}
