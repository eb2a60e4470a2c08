package me.c356.weraisedamonster.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Places blocks in coordinates local to an origin and turned to a facing. Local Z runs from the
 * front (Z 0, the side {@code facing} points out of) towards the back, local X runs to the right
 * of someone looking out of the front, and Y is up. Facing north, local and world axes coincide.
 * States are placed as given, so directional properties must come from {@link #dir}.
 */
public final class LocalBuilder {
    private final ServerLevel level;
    private final BlockPos origin;
    private final Direction facing;

    public LocalBuilder(ServerLevel level, BlockPos origin, Direction facing) {
        this.level = level;
        this.origin = origin;
        this.facing = facing;
    }

    /** The world position of a local one. */
    public BlockPos at(int x, int y, int z) {
        // Right is facing turned clockwise, back is facing reversed.
        Direction right = facing.getClockWise(), back = facing.getOpposite();
        return origin.offset(right.getStepX() * x + back.getStepX() * z, y,
                right.getStepZ() * x + back.getStepZ() * z);
    }

    /** A local direction in the world: "out" (the front's facing) or "right". */
    public Direction dir(String name) {
        return switch (name) {
            case "out" -> facing;
            case "right" -> facing.getClockWise();
            default -> throw new IllegalArgumentException("unknown local direction " + name);
        };
    }

    public void set(int x, int y, int z, BlockState state) {
        // Clients are told, neighbours are not updated: the caller fixes connections afterwards.
        level.setBlock(at(x, y, z), state, Block.UPDATE_CLIENTS);
    }

    /** Fills the box between two local corners, both included, in any order. */
    public void fill(int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++)
                    set(x, y, z, state);
    }

    /**
     * Air over the footprint X {@code x0..x1}, Z {@code z0..z1}, from Y 0 up through
     * {@code height} blocks. For example, clear(-5, -2, 5, 8, 12) empties an 11 by 11 square,
     * the station's pad, 12 blocks high.
     */
    public void clear(int x0, int z0, int x1, int z1, int height) {
        fill(x0, 0, z0, x1, height - 1, z1, Blocks.AIR.defaultBlockState());
    }
}
