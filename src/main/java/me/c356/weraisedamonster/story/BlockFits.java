package me.c356.weraisedamonster.story;

import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 纯静态方块/落点判定，基于 BlockState。
 */
public final class BlockFits {
    /**
     * Private constructor keeps the class uninstantiable, so its checks are reached only through
     * static calls.
     */
    private BlockFits() {}

    /** 危险地块：火、蜘蛛网、细雪、甜浆果丛、凋灵玫瑰、压力板、营火、岩浆块、仙人掌、绊线，或含流体的格。 */
    public static boolean hazard(BlockState s) {
        Block b = s.getBlock();
        // Families such as fire, pressure plates, campfires and tripwire are matched by class, so
        // every subclass variant counts, while single blocks are compared by identity with their
        // shared Blocks instances. The fluid test also flags waterlogged blocks, so a waterlogged
        // slab returns true.
        return b instanceof BaseFireBlock
                || b == Blocks.COBWEB
                || b == Blocks.POWDER_SNOW
                || b == Blocks.SWEET_BERRY_BUSH
                || b == Blocks.WITHER_ROSE
                || b instanceof BasePressurePlateBlock
                || b instanceof CampfireBlock
                || b == Blocks.MAGMA_BLOCK
                || b == Blocks.CACTUS
                || b instanceof TripWireBlock
                // 含流体（水/岩浆）的格同样算危险。
                || !s.getFluidState().isEmpty();
    }
}
