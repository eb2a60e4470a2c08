// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and the stand-in world use, registered under their names.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluids;

/**
 * Many entries here are a plain Block where vanilla uses a dedicated class, for example
 * GRASS_BLOCK, OAK_LOG, WALL_TORCH and CACTUS. So these blocks have no spreading grass, no log
 * axis, no wall-torch facing and no cactus damage or growth. Vanilla Blocks also registers far
 * more blocks than the few listed here.
 */
public final class Blocks {
    public static final Block AIR = register("air", Block::new, Properties.of().air().noCollision().replaceable());
    public static final Block STONE = register("stone", Block::new, Properties.of().strength(1.5F), BlockTags.BASE_STONE_OVERWORLD);
    public static final Block BEDROCK = register("bedrock", Block::new, Properties.of().strength(-1.0F));
    public static final Block DIRT = register("dirt", Block::new, dirt(0.5F), BlockTags.SUBSTRATE_OVERWORLD);
    public static final Block COARSE_DIRT = register("coarse_dirt", Block::new, dirt(0.5F), BlockTags.SUBSTRATE_OVERWORLD);
    public static final Block ROOTED_DIRT = register("rooted_dirt", Block::new, dirt(0.5F), BlockTags.SUBSTRATE_OVERWORLD);
    public static final Block PODZOL = register("podzol", Block::new, dirt(0.5F), BlockTags.SUBSTRATE_OVERWORLD);
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, Properties.of().strength(0.6F).sound(SoundType.GRASS), BlockTags.SUBSTRATE_OVERWORLD);
    public static final Block GRAVEL = register("gravel", FallingBlock::new, Properties.of().strength(0.6F).sound(SoundType.GRAVEL));
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p), fluid(), BlockTags.REPLACEABLE_BY_TREES);
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p), fluid());
    public static final Block SHORT_GRASS = register("short_grass", Block::new, plant(), BlockTags.REPLACEABLE_BY_TREES);
    public static final Block SHORT_DRY_GRASS = register("short_dry_grass", Block::new, plant(), BlockTags.REPLACEABLE_BY_TREES);
    public static final Block TALL_GRASS = register("tall_grass", DoublePlantBlock::new, plant(), BlockTags.REPLACEABLE_BY_TREES);
    public static final Block FERN = register("fern", Block::new, plant(), BlockTags.REPLACEABLE_BY_TREES);
    public static final Block LARGE_FERN = register("large_fern", DoublePlantBlock::new, plant(), BlockTags.REPLACEABLE_BY_TREES);
    public static final Block BUSH = register("bush", Block::new, plant(), BlockTags.REPLACEABLE_BY_TREES);
    public static final Block WITHER_ROSE = register("wither_rose", Block::new, Properties.of().noCollision().sound(SoundType.GRASS), BlockTags.FLOWERS);
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", Block::new, Properties.of().noCollision().sound(SoundType.GRASS));
    public static final Block CACTUS = register("cactus", Block::new, Properties.of().strength(0.4F).noOcclusion());
    public static final Block COBWEB = register("cobweb", Block::new, Properties.of().noCollision().strength(4.0F));
    public static final Block POWDER_SNOW = register("powder_snow", Block::new, Properties.of().strength(0.25F).noCollision().sound(SoundType.SNOW));
    public static final Block SNOW = register("snow", SnowLayerBlock::new, Properties.of().strength(0.1F).replaceable().noOcclusion().sound(SoundType.SNOW));
    public static final Block SNOW_BLOCK = register("snow_block", Block::new, Properties.of().strength(0.2F).sound(SoundType.SNOW));
    public static final Block MAGMA_BLOCK = register("magma_block", Block::new, Properties.of().strength(0.5F));
    public static final Block NETHER_WART_BLOCK = register("nether_wart_block", Block::new, Properties.of().strength(1.0F).sound(SoundType.WOOD));
    public static final Block REDSTONE_BLOCK = register("redstone_block", Block::new, Properties.of().strength(5.0F).sound(SoundType.METAL));
    public static final Block WHITE_WOOL = register("white_wool", Block::new, Properties.of().strength(0.8F), BlockTags.WOOL);
    public static final Block HAY_BLOCK = register("hay_block", Block::new, Properties.of().strength(0.5F).sound(SoundType.GRASS));
    public static final Block GLASS = register("glass", TransparentBlock::new, glass());
    public static final Block GLASS_PANE = register("glass_pane", IronBarsBlock::new, glass());
    public static final Block IRON_BARS = register("iron_bars", IronBarsBlock::new, Properties.of().strength(5.0F).noOcclusion().sound(SoundType.METAL));
    public static final Block LANTERN = register("lantern", LanternBlock::new, Properties.of().strength(3.5F).noOcclusion().sound(SoundType.METAL));
    public static final Block WALL_TORCH = register("wall_torch", Block::new, Properties.of().noCollision().sound(SoundType.WOOD));
    public static final Block LIGHT = register("light", LightBlock::new, Properties.of().strength(-1.0F).noCollision().replaceable());
    public static final Block TRIPWIRE = register("tripwire", TripWireBlock::new, Properties.of().noCollision());
    public static final Block MUD_BRICK_SLAB = register("mud_brick_slab", SlabBlock::new, Properties.of().strength(1.5F));
    public static final Block OAK_LOG = register("oak_log", Block::new, wood(2.0F), BlockTags.LOGS);
    public static final Block OAK_LEAVES = register("oak_leaves", LeavesBlock::new,
            Properties.of().strength(0.2F).noOcclusion().sound(SoundType.GRASS), BlockTags.LEAVES, BlockTags.REPLACEABLE_BY_TREES);
    public static final Block OAK_SLAB = register("oak_slab", SlabBlock::new, wood(2.0F));
    public static final Block SPRUCE_LOG = register("spruce_log", Block::new, wood(2.0F), BlockTags.LOGS);
    public static final Block SPRUCE_PLANKS = register("spruce_planks", Block::new, wood(2.0F), BlockTags.PLANKS);
    public static final Block SPRUCE_SLAB = register("spruce_slab", SlabBlock::new, wood(2.0F));
    public static final Block SPRUCE_FENCE = register("spruce_fence", FenceBlock::new, wood(2.0F).noOcclusion());
    public static final Block SPRUCE_DOOR = register("spruce_door", p -> new DoorBlock(BlockSetType.SPRUCE, p),
            wood(3.0F).noOcclusion(), BlockTags.WOODEN_DOORS);
    public static final Block SPRUCE_SIGN = register("spruce_sign", StandingSignBlock::new, wood(1.0F).noCollision());
    public static final Block SPRUCE_WALL_SIGN = register("spruce_wall_sign", WallSignBlock::new, wood(1.0F).noCollision());
    public static final Block BIRCH_WALL_SIGN = register("birch_wall_sign", WallSignBlock::new, wood(1.0F).noCollision());
    public static final Block CHEST = register("chest", ChestBlock::new, wood(2.5F));
    public static final Block BARREL = register("barrel", BarrelBlock::new, wood(2.5F));
    public static final Block LECTERN = register("lectern", LecternBlock::new, wood(2.5F));
    public static final Block SHULKER_BOX = register("shulker_box", ShulkerBoxBlock::new, Properties.of().strength(2.0F));
    public static final Block CAMPFIRE = register("campfire", CampfireBlock::new, wood(2.0F).noOcclusion(), BlockTags.CAMPFIRES);
    public static final Block RED_BED = register("red_bed", BedBlock::new, wood(0.2F).noOcclusion());
    public static final Block STRUCTURE_BLOCK = register("structure_block", Block::new, Properties.of().strength(-1.0F));
    public static final Block STRUCTURE_VOID = register("structure_void", Block::new, Properties.of().noCollision().replaceable());

    private Blocks() {}

    private static Properties dirt(float strength) {
        return Properties.of().strength(strength).sound(SoundType.GRAVEL);
    }

    private static Properties wood(float strength) {
        return Properties.of().strength(strength).sound(SoundType.WOOD);
    }

    private static Properties plant() {
        return Properties.of().noCollision().replaceable().sound(SoundType.GRASS);
    }

    private static Properties glass() {
        return Properties.of().strength(0.3F).noOcclusion().sound(SoundType.GLASS);
    }

    private static Properties fluid() {
        return Properties.of().strength(100.0F).noCollision().replaceable();
    }

    @SafeVarargs
    private static Block register(String name, Function<Properties, Block> factory, Properties properties,
                                  TagKey<Block>... tags) {
        // Vanilla loads block tags from data packs. Here register binds each block's tags
        // directly, so a block is in exactly the tags named where it is declared, and no data pack
        // adds more.
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        Block block = factory.apply(properties.setId(key));
        BuiltInRegistries.BLOCK.register(key, block).bindTags(List.of(tags));
        return block;
    }
}
