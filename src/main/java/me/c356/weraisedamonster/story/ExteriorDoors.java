package me.c356.weraisedamonster.story;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Finds wooden doors that lead from a roofed inside to open sky, where the inside is
 * the side the creature can walk to without passing another door.
 */
final class ExteriorDoors {
    private ExteriorDoors() {}

    /** How far (blocks, horizontally) the walk search may stray from its start. */
    static final int REACH_RADIUS = 24;
    /** Most cells the walk search visits. */
    static final int REACH_NODES = 4000;

    /** Whether the cell has no sky above it. */
    static boolean roofed(ServerLevel level, BlockPos feet) {
        return !level.canSeeSky(feet.above());
    }

    /** Whether sky is seen within two blocks going away from the door. */
    static boolean outside(ServerLevel level, BlockPos feet, Direction away) {
        for (int k = 0; k <= 2; k++) {
            if (level.canSeeSky(feet.relative(away, k).above())) return true;
        }
        return false;
    }

    /** The two sides of a door: {inside foot, outside foot}, or null for anything else. */
    static BlockPos[] sides(PodkidyshEntity c, BlockPos door) {
        ServerLevel level = (ServerLevel) c.level();
        BlockState st = level.getBlockState(door);
        // Blocks without the facing property have no sides.
        if (!st.hasProperty(DoorBlock.FACING)) return null;
        Direction f = st.getValue(DoorBlock.FACING);
        BlockPos a = door.relative(f);
        BlockPos b = door.relative(f.getOpposite());
        // A side counts as inside when it is roofed and sky shows within two blocks past the
        // opposite side.
        boolean aIn = roofed(level, a) && outside(level, b, f.getOpposite());
        boolean bIn = roofed(level, b) && outside(level, a, f);
        // Only a side she can actually walk to counts.
        if (aIn && reachesWithoutDoors(c, a)) return new BlockPos[] {a, b};
        if (bIn && reachesWithoutDoors(c, b)) return new BlockPos[] {b, a};
        return null;
    }

    /** The nearest lower half of a wooden door within r that has usable sides. */
    static BlockPos nearest(PodkidyshEntity c, int r) {
        ServerLevel level = (ServerLevel) c.level();
        BlockPos at = c.blockPosition();
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        // The search is a box r blocks out horizontally and 3 up and down. For example, r 8 covers
        // 17 × 17 × 7 = 2023 cells.
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-r, -3, -r), at.offset(r, 3, r))) {
            BlockState st = level.getBlockState(p);
            if (!(st.getBlock() instanceof DoorBlock) || !st.is(BlockTags.WOODEN_DOORS)
                    || st.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER) continue;
            double d = p.distSqr(at);
            // The cheap distance test comes first because sides() runs a walk search per side.
            if (d < bd && sides(c, p) != null) {
                bd = d;
                // betweenClosed yields a reused mutable position, so it must be copied.
                best = p.immutable();
            }
        }
        return best;
    }

    /**
     * Can she walk from her own floor to this cell without passing a door? A bounded
     * sweep that steps up or down at most one block at a time.
     */
    static boolean reachesWithoutDoors(PodkidyshEntity c, BlockPos cell) {
        ServerLevel level = (ServerLevel) c.level();
        // Headroom is the creature's height rounded up and kept to 2 or 3. For example, 1.8 gives
        // 2 and 4.0 gives 3.
        int tall = Math.max(2, Math.min(3, (int) Math.ceil(c.getBbHeight())));
        BlockPos start = floorUnder(level, c.blockPosition(), tall);
        if (start == null) return false;
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        q.add(start);
        seen.add(start);
        // Capping visited cells means a very open area can answer false even when the cell is
        // reachable.
        while (!q.isEmpty() && seen.size() < REACH_NODES) {
            BlockPos p = q.poll();
            // Matching the column within one block of height counts as arrival.
            if (p.getX() == cell.getX() && p.getZ() == cell.getZ() && Math.abs(p.getY() - cell.getY()) <= 1) return true;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos n = p.relative(d).above(dy);
                    // The radius is measured from the start, not from the target.
                    if (seen.contains(n) || Math.abs(n.getX() - start.getX()) > REACH_RADIUS
                            || Math.abs(n.getZ() - start.getZ()) > REACH_RADIUS) continue;
                    // stepping up needs headroom above the current cell
                    if (dy > 0 && !free(level, p.above(tall))) continue;
                    if (walkable(level, n, tall)) {
                        seen.add(n);
                        q.add(n);
                    }
                }
            }
        }
        return false;
    }

    /** The walkable cell under or beside a foot position, or null if there is not one nearby. */
    static BlockPos floorUnder(ServerLevel level, BlockPos at, int tall) {
        // First looks straight down up to 4 blocks, then at the eight neighbours one up, level,
        // and one down.
        for (int dy = 0; dy <= 4; dy++) {
            BlockPos p = at.below(dy);
            if (walkable(level, p, tall)) return p.immutable();
        }
        for (int dy : new int[] {1, 0, -1}) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // Each direction plus its clockwise turn gives one diagonal, so four directions
                // cover all eight neighbours.
                for (BlockPos p : new BlockPos[] {at.relative(d).above(dy), at.relative(d).relative(d.getClockWise()).above(dy)}) {
                    if (walkable(level, p, tall)) return p.immutable();
                }
            }
        }
        return null;
    }

    static String explain(PodkidyshEntity c, int r) {
        // Debug report of every door nearby and how each check turns out.
        ServerLevel level = (ServerLevel) c.level();
        BlockPos at = c.blockPosition();
        int tall = Math.max(2, Math.min(3, (int) Math.ceil(c.getBbHeight())));
        // Unlike nearest(), this lists non-wooden doors too and runs both walk searches for every
        // door.
        StringBuilder sb = new StringBuilder("at " + at.toShortString() + " start " + floorUnder(level, at, tall) + " tall " + tall);
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-r, -3, -r), at.offset(r, 3, r))) {
            BlockState st = level.getBlockState(p);
            if (!(st.getBlock() instanceof DoorBlock) || st.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER) continue;
            Direction f = st.getValue(DoorBlock.FACING);
            BlockPos a = p.relative(f);
            BlockPos b = p.relative(f.getOpposite());
            sb.append("; door " + p.toShortString()).append(" wooden=" + st.is(BlockTags.WOODEN_DOORS))
                    .append(" a roofed=" + roofed(level, a)).append(" b outside=" + outside(level, b, f.getOpposite()))
                    .append(" reach a=" + reachesWithoutDoors(c, a))
                    .append(" b roofed=" + roofed(level, b)).append(" a outside=" + outside(level, a, f))
                    .append(" reach b=" + reachesWithoutDoors(c, b));
        }
        return sb.toString();
    }

    static boolean walkable(ServerLevel level, BlockPos feet, int tall) {
        BlockState under = level.getBlockState(feet.below());
        if (under.getCollisionShape(level, feet.below()).isEmpty()) return false;
        if (under.getBlock() instanceof DoorBlock) return false; // a door is not a floor
        for (int k = 0; k < tall; k++) {
            if (!free(level, feet.above(k))) return false;
        }
        return true;
    }

    static boolean free(ServerLevel level, BlockPos p) {
        BlockState st = level.getBlockState(p);
        // A door, anything solid or any fluid blocks the cell.
        return !(st.getBlock() instanceof DoorBlock)
                && st.getCollisionShape(level, p).isEmpty()
                && st.getFluidState().isEmpty();
    }
}
