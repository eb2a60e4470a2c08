/*
 * Registers every custom game object of the mod as static fields, so all of them are created when
 * the class is first initialized, in declaration order. Items go through two helpers that build a
 * registry key once and hand it both to the item properties and to the registry. The block, its
 * item and its block entity type are chained in that order because each one needs the one before
 * it. The isMolt, isGift and isBound checks compare against the registered instances, and init()
 * adds default attributes for the two living entity types.
 */
package me.c356.weraisedamonster.registry;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import me.c356.weraisedamonster.block.CharredSkullBlock;
import me.c356.weraisedamonster.block.CharredSkullBlockEntity;
import me.c356.weraisedamonster.entity.CorpseEntity;
import me.c356.weraisedamonster.entity.DecalEntity;
import me.c356.weraisedamonster.entity.FxEntity;
import me.c356.weraisedamonster.entity.GlbPropEntity;
import me.c356.weraisedamonster.entity.MimicEntity;
import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.item.NoteItem;
import me.c356.weraisedamonster.item.StoryItem;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.Registry;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class ModRegistries {

    /**
     * Stores an owner UUID on item stacks; the persistent codec saves it with the stack and the
     * stream codec sends it to clients, so both sides see the same owner.
     */
    public static final DataComponentType<UUID> BOUND_OWNER = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            id("bound_owner"),
            DataComponentType.<UUID>builder()
                    .persistent(UUIDUtil.CODEC)
                    .networkSynchronized(UUIDUtil.STREAM_CODEC)
                    .build());

    /**
     * The true argument is Fabric's alwaysSpawn flag for simple particle types.
     */
    public static final SimpleParticleType RITUAL_FLAME =
            Registry.register(BuiltInRegistries.PARTICLE_TYPE, id("ritual_flame"), FabricParticleTypes.simple(true));

    /**
     * Story items hold one per stack; the five gift and molt items also resist fire, while the
     * cuckoo and nest items below do not, so their dropped stacks burn like ordinary drops.
     */
    public static final Item GIFT_FLOWER = story("gift_flower",
            p -> p.stacksTo(1).fireResistant());
    public static final Item DOG_COLLAR  = story("dog_collar",
            p -> p.stacksTo(1).fireResistant());
    public static final Item MOLT_DOWN   = story("molt_down",
            p -> p.stacksTo(1).fireResistant());
    public static final Item MOLT_HUSK   = story("molt_husk",
            p -> p.stacksTo(1).fireResistant());
    public static final Item MOLT_SKIN   = story("molt_skin",
            p -> p.stacksTo(1).fireResistant());
    public static final Item CUCKOO_FEATHER = story("cuckoo_feather",
            p -> p.stacksTo(1));
    public static final Item NEST_EGG       = story("nest_egg",
            p -> p.stacksTo(1));
    public static final Item NEST_SHELL     = story("nest_shell",
            p -> p.stacksTo(1));
    /**
     * Built inline rather than through story() because it is a NoteItem; the key is created twice
     * from the same id, and both copies must stay equal or the properties and the registry entry
     * would disagree.
     */
    public static final Item NOTE = Registry.register(BuiltInRegistries.ITEM,
            ResourceKey.create(Registries.ITEM, id("note")),
            new NoteItem(new Item.Properties()
                    .setId(ResourceKey.create(Registries.ITEM, id("note")))
                    .stacksTo(1).fireResistant(), "note"));
    /**
     * The only EPIC item here; isBound also counts it as bound.
     */
    public static final Item TAG_356 = story("tag_356",
            p -> p.stacksTo(1).fireResistant().rarity(Rarity.EPIC));

    /**
     * Kept as a field so the same key feeds both setId and Registry.register.
     */
    public static final ResourceKey<Block> CHARRED_SKULL_KEY =
            ResourceKey.create(Registries.BLOCK, id("charred_skull"));
    /**
     * noOcclusion lets neighbouring faces render through the block, and PushReaction.DESTROY
     * breaks it when a piston pushes it instead of moving it.
     */
    public static final Block CHARRED_SKULL = Registry.register(BuiltInRegistries.BLOCK,
            CHARRED_SKULL_KEY,
            new CharredSkullBlock(BlockBehaviour.Properties.of()
                    .setId(CHARRED_SKULL_KEY)
                    .mapColor(MapColor.COLOR_BLACK).strength(1f)
                    .sound(SoundType.BONE_BLOCK).noOcclusion()
                    .pushReaction(PushReaction.DESTROY)));
    /**
     * Must stay below CHARRED_SKULL: static fields initialize top to bottom, so an earlier
     * position would pass a null block.
     */
    public static final Item CHARRED_SKULL_ITEM = blockItem("charred_skull", CHARRED_SKULL);
    /**
     * Binds the block entity to CHARRED_SKULL, so only that block can host it; the same ordering
     * rule as the item applies.
     */
    public static final BlockEntityType<CharredSkullBlockEntity> CHARRED_SKULL_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, id("charred_skull"),
            FabricBlockEntityTypeBuilder.create(CharredSkullBlockEntity::new, CHARRED_SKULL).build());

    /**
     * Each entity type below follows one pattern: a key, then a MISC-category type with no loot
     * table, a hitbox as width then height in blocks, a client tracking range in chunks and a
     * position update interval in ticks. For example, the glb prop is a 0.5 by 0.5 box resent
     * every 20 ticks, once a second.
     */
    public static final ResourceKey<EntityType<?>> GLB_PROP_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, id("glb_prop"));
    public static final EntityType<GlbPropEntity> GLB_PROP = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, GLB_PROP_KEY,
            EntityType.Builder.of(GlbPropEntity::new, MobCategory.MISC)
                    .noLootTable().sized(0.5f, 0.5f).clientTrackingRange(10).updateInterval(20)
                    .build(GLB_PROP_KEY));

    public static final ResourceKey<EntityType<?>> DECAL_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, id("decal"));
    /**
     * A thin 0.2 by 0.05 box that is resent only every 40 ticks.
     */
    public static final EntityType<DecalEntity> DECAL = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, DECAL_KEY,
            EntityType.Builder.of(DecalEntity::new, MobCategory.MISC)
                    .noLootTable().sized(0.2f, 0.05f).clientTrackingRange(8).updateInterval(40)
                    .build(DECAL_KEY));

    public static final ResourceKey<EntityType<?>> CORPSE_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, id("corpse"));
    public static final EntityType<CorpseEntity> CORPSE = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, CORPSE_KEY,
            EntityType.Builder.of(CorpseEntity::new, MobCategory.MISC)
                    .noLootTable().sized(0.8f, 0.5f).clientTrackingRange(8).updateInterval(40)
                    .build(CORPSE_KEY));

    public static final ResourceKey<EntityType<?>> FX_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, id("fx"));
    /**
     * Sends updates only every 100 ticks, five seconds, but is tracked from 16 chunks away.
     */
    public static final EntityType<FxEntity> FX = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, FX_KEY,
            EntityType.Builder.of(FxEntity::new, MobCategory.MISC)
                    .noLootTable().sized(0.5f, 0.5f).clientTrackingRange(16).updateInterval(100)
                    .build(FX_KEY));

    public static final ResourceKey<EntityType<?>> PODKIDYSH_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, id("podkidysh"));
    /**
     * Podkidysh and mimic are fireImmune and update every 2 ticks, ten times a second, the fastest
     * interval here; they are also the two types given attributes in init().
     */
    public static final EntityType<PodkidyshEntity> PODKIDYSH = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, PODKIDYSH_KEY,
            EntityType.Builder.of(PodkidyshEntity::new, MobCategory.MISC)
                    .noLootTable().fireImmune().sized(0.6f, 0.8f).clientTrackingRange(16).updateInterval(2)
                    .build(PODKIDYSH_KEY));

    public static final ResourceKey<EntityType<?>> MIMIC_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, id("mimic"));
    public static final EntityType<MimicEntity> MIMIC = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, MIMIC_KEY,
            EntityType.Builder.of(MimicEntity::new, MobCategory.MISC)
                    .noLootTable().fireImmune().sized(0.6f, 1.8f).clientTrackingRange(12).updateInterval(2)
                    .build(MIMIC_KEY));

    private ModRegistries() {}

    /**
     * Puts a path under the mod namespace; for example, id("note") gives weraisedamonster:note.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("weraisedamonster", path);
    }

    /**
     * setId gives the properties the same key the item is registered under; f then adds per-item
     * settings, and n serves both as the registry path and as the StoryItem's own name argument.
     */
    private static Item story(String n, Function<Item.Properties, Item.Properties> f) {
        ResourceKey<Item> k = ResourceKey.create(Registries.ITEM, id(n));
        return Registry.register(BuiltInRegistries.ITEM,
                k, new StoryItem(f.apply(new Item.Properties().setId(k)), n));
    }

    /**
     * useBlockDescriptionPrefix makes the item use the block's translation key rather than an item
     * one.
     */
    private static Item blockItem(String n, Block block) {
        ResourceKey<Item> k = ResourceKey.create(Registries.ITEM, id(n));
        return Registry.register(BuiltInRegistries.ITEM, k,
                new BlockItem(block, new Item.Properties().setId(k).useBlockDescriptionPrefix()));
    }

    /**
     * Identity comparison works here because each registered item is one shared instance.
     */
    public static boolean isMolt(Item i) {
        return i == MOLT_DOWN || i == MOLT_HUSK || i == MOLT_SKIN;
    }
    public static boolean isGift(Item i) {
        return i == GIFT_FLOWER || i == DOG_COLLAR;
    }
    /**
     * Covers the three molts, the two gifts and TAG_356; the note, feather and nest items are not
     * bound.
     */
    public static boolean isBound(Item i) {
        return isMolt(i) || isGift(i) || i == TAG_356;
    }

    /**
     * Both attachments are saved with their holder through their codecs, and copyOnDeath carries
     * the value to the new player entity on respawn.
     */
    public static final AttachmentType<List<String>> DEATH_STASH =
            AttachmentRegistry.create(id("death_stash"),
                    b -> b.persistent(Codec.STRING.listOf()).copyOnDeath());

    public static final AttachmentType<CompoundTag> KEPT_INVENTORY =
            AttachmentRegistry.create(id("kept_inventory"),
                    b -> b.persistent(CompoundTag.CODEC)
                            .copyOnDeath());

    /**
     * Only the two living entity types get default attributes here; the first access to this
     * class, such as this call, is also what runs every static registration above.
     */
    public static void init() {
        FabricDefaultAttributeRegistry.register(PODKIDYSH, PodkidyshEntity.createAttributes());
        FabricDefaultAttributeRegistry.register(MIMIC, MimicEntity.createAttributes());
    }
}
