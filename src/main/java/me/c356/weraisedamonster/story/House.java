package me.c356.weraisedamonster.story;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

/**
 * The house as the podkidysh sees it: which cells around home and the beds are inside
 * (passable and roofed), and the doors and windows leading out of it. {@link #forbidden}
 * keeps a stage 3-4 podkidysh from pathing into the interior from outside, and
 * {@link #pushOut} moves one that is inside back out through the nearest opening.
 */
public final class House {
    /**
     * How far the flood reaches from its seed, in blocks, on X and Z (half of it on Y).
     * Stepping past it marks the flood as leaked.
     */
    static final int REACH = 16;
    /** Past this many cells the flood gives up and counts as leaked. */
    static final int MAX_CELLS = 1200;
    /** A leaked flood falls back to this much of itself around the seed (half of it on Y). */
    static final int SMALL = 6;
    /** How many blocks above a cell are scanned for a roof. */
    static final int ROOF_SCAN = 8;
    /** Recompute after this many ticks, or at once when the home moves. */
    static final long REFRESH = 200;

    /** A hole in the shell, with a standing spot outside it. */
    public record Opening(BlockPos wall, BlockPos inside, BlockPos outside, Direction out, boolean door) {}

    /**
     * Replaced as a whole on each refresh, never changed in place. forbidden reads it without
     * refreshing, so the pathfinder sees whatever the last query left here.
     */
    private static LongOpenHashSet interior = new LongOpenHashSet();
    private static List<Opening> openings = List.of();
    /**
     * Long.MIN_VALUE does not force a recompute by itself. t - Long.MIN_VALUE overflows to a
     * negative number, which passes the REFRESH test. What forces the recompute is the null
     * computedFor, so every reset must clear both fields.
     */
    private static long computedAt = Long.MIN_VALUE;
    private static BlockPos computedFor;

    private House() {}

    /** Drops all cached state. */
    public static void clear() {
        interior = new LongOpenHashSet();
        openings = List.of();
        computedAt = Long.MIN_VALUE;
        computedFor = null;
    }

    /** Force a recompute on the next query. */
    public static void invalidate() {
        computedAt = Long.MIN_VALUE;
        computedFor = null;
    }

    /** The house rule applies at stages 3 and 4. */
    public static boolean ruleFor(int stage) {
        return stage == 3 || stage == 4;
    }

    public static boolean inside(MinecraftServer server, BlockPos feet) {
        refresh(server);
        return interior.contains(feet.asLong());
    }

    public static boolean inside(MinecraftServer server, ServerPlayer p) {
        return p.level() == Story.level(server) && inside(server, p.blockPosition());
    }

    /**
     * The pathfinder's hook: interior cells are off limits while the rule applies,
     * unless the podkidysh already stands inside. An empty interior forbids nothing.
     */
    public static boolean forbidden(PodkidyshEntity c, int x, int y, int z) {
        if (!ruleFor(c.stage()) || interior.isEmpty()) {
            return false;
        }
        // Once the podkidysh stands inside, he may move freely there; only an outside-to-inside
        // path is blocked.
        return interior.contains(BlockPos.asLong(x, y, z)) && !interior.contains(c.blockPosition().asLong());
    }

    public static List<Opening> openings(MinecraftServer server) {
        refresh(server);
        return openings;
    }

    static int size(MinecraftServer server) {
        refresh(server);
        return interior.size();
    }

    /**
     * One throttled pass: the enclosed region around home and every bed near it, then
     * the openings on its shell.
     */
    static void refresh(MinecraftServer server) {
        ServerLevel level = Story.level(server);
        StorySession s = StorySession.get(server);
        BlockPos home = Story.home(server, s);
        long t = level.getGameTime();
        // Rebuilds when REFRESH ticks have passed or the home has moved. Otherwise the cached
        // cells and openings stand.
        if (t - computedAt < REFRESH && home.equals(computedFor)) {
            return;
        }
        computedAt = t;
        computedFor = home;
        List<BlockPos> seeds = new ArrayList<>(BedNest.beds(server, s));
        seeds.add(home);
        LongOpenHashSet cells = new LongOpenHashSet();
        for (BlockPos seed : seeds) {
            // 2304 is 48 squared, so beds more than 48 blocks from home are ignored. A seed
            // already inside an earlier flood would only repeat it.
            if (seed.distSqr(home) > 2304 || cells.contains(seed.asLong())) {
                continue;
            }
            cells.addAll(flood(level, seed));
        }
        // Compares sizes only, so a change that keeps the count is not probed. It affects logging
        // and nothing else.
        boolean changed = cells.size() != interior.size();
        interior = cells;
        List<Opening> was = openings;
        openings = findOpenings(level, cells);
        if (changed || was.size() != openings.size()) {
            Story.probe("house", "cells=" + cells.size() + " openings=" + openings.size() + " home=" + home.toShortString());
        }
    }

    /**
     * Spreads out from a seed through passable, roofed cells; doors are taken in but
     * not spread through. A flood that hits the reach bounds or the cell cap leaks and
     * falls back to a small patch around the seed.
     */
    static LongOpenHashSet flood(ServerLevel level, BlockPos seed) {
        LongOpenHashSet out = new LongOpenHashSet();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // The seed itself may be solid, such as a bed block, so its neighbours and the cell above
        // are tried as starting cells too.
        for (BlockPos start : new BlockPos[] {seed, seed.above(), seed.north(), seed.south(), seed.east(), seed.west()}) {
            if (!passable(level, start) || !roofed(level, start)) {
                continue;
            }
            queue.add(start);
            out.add(start.asLong());
        }
        boolean leaked = false;
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            // A door cell joins the interior but spreads nothing, so an open door does not let the
            // flood run outdoors.
            if (level.getBlockState(p).getBlock() instanceof DoorBlock) {
                continue;
            }
            for (Direction d : Direction.values()) {
                final BlockPos n = p.relative(d);
                if (out.contains(n.asLong())) {
                    continue;
                }
                // Bounds are measured from the seed: a 33 x 33 box, 17 high. One step past them
                // marks the flood as leaked, though the walk continues.
                if (Math.abs(n.getX() - seed.getX()) > REACH || Math.abs(n.getZ() - seed.getZ()) > REACH
                        || Math.abs(n.getY() - seed.getY()) > REACH / 2) {
                    leaked = true;
                    continue;
                }
                if (passable(level, n) && roofed(level, n)) {
                    out.add(n.asLong());
                    queue.add(n);
                    // Reaching the cap abandons the whole walk at once.
                    if (out.size() > MAX_CELLS) {
                        leaked = true;
                        queue.clear();
                        break;
                    }
                }
            }
        }
        if (!leaked) {
            return out;
        }
        // Keep only the patch around the seed.
        LongOpenHashSet small = new LongOpenHashSet();
        for (long l : out) {
            BlockPos p = BlockPos.of(l);
            if (Math.abs(p.getX() - seed.getX()) <= SMALL && Math.abs(p.getZ() - seed.getZ()) <= SMALL
                    && Math.abs(p.getY() - seed.getY()) <= SMALL / 2) {
                small.add(l);
            }
        }
        return small;
    }

    static boolean passable(ServerLevel level, BlockPos p) {
        BlockState state = level.getBlockState(p);
        // Doors count as passable whether open or shut. Anything else must have no collision and
        // no fluid.
        return state.getBlock() instanceof DoorBlock
                || (state.getCollisionShape(level, p).isEmpty() && state.getFluidState().isEmpty());
    }

    /** No sky view, and a colliding block stands above within {@link #ROOF_SCAN} blocks. */
    static boolean roofed(ServerLevel level, BlockPos p) {
        if (level.canSeeSky(p)) {
            return false;
        }
        BlockPos.MutableBlockPos m = p.mutable();
        for (int dy = 1; dy <= ROOF_SCAN; dy++) {
            m.setY(p.getY() + dy);
            BlockState above = level.getBlockState(m);
            // Air and leaves are skipped. A canopy alone never makes a cell roofed.
            if (above.isAir() || above.is(BlockTags.LEAVES)) {
                continue; // leaves are not a roof
            }
            if (!above.getCollisionShape(level, m).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Doors on the shell, windows in the wall, each with a standing spot outside. */
    static List<Opening> findOpenings(ServerLevel level, LongOpenHashSet cells) {
        List<Opening> out = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (long l : cells) {
            BlockPos in = BlockPos.of(l);
            BlockState state = level.getBlockState(in);
            boolean door = state.getBlock() instanceof DoorBlock;
            // A two-high door is taken once, through its lower half.
            if (door && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
                continue;
            }
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = in.relative(d);
                if (cells.contains(n.asLong())) {
                    continue; // not a hole, a room
                }
                if (door) {
                    // Keyed on (cell, side).
                    BlockPos stand = groundAt(level, n);
                    // Keyed on (door cell, side), so one door can give one opening per outward
                    // side. The standing spot must lie outside the interior.
                    if (stand != null && !cells.contains(stand.asLong())
                            && seen.add(in.asLong() * 31 + d.ordinal())) {
                        // For a door, the wall and the inside cell are the same block.
                        out.add(new Opening(in, in, stand, d, true));
                    }
                } else if (HomeWindow.glass(level.getBlockState(n))) {
                    // Keyed on the glass block itself.
                    BlockPos beyond = n.relative(d);
                    BlockPos stand = groundAt(level, beyond);
                    if (stand == null || cells.contains(stand.asLong())
                            || in.getY() - stand.getY() > 3 || !seen.add(n.asLong())) {
                        continue;
                    }
                    out.add(new Opening(n, in, stand, d, false));
                }
            }
        }
        return out;
    }

    /** The first standing spot at or up to four blocks below p: two passable non-door cells over a sturdy top face. */
    static BlockPos groundAt(ServerLevel level, BlockPos p) {
        for (int dy = 0; dy <= 4; dy++) {
            // Tries p, then each block down to 4 below it, and returns the highest spot that fits.
            final BlockPos q = p.below(dy);
            if (!passable(level, q) || !passable(level, q.above())
                    || level.getBlockState(q).getBlock() instanceof DoorBlock) {
                continue;
            }
            if (level.getBlockState(q.below()).isFaceSturdy(level, q.below(), Direction.UP)) {
                return q;
            }
        }
        return null;
    }

    /** The opening nearest to a point, optionally doors only. */
    static Opening nearestTo(MinecraftServer server, Vec3 to, boolean doorsOnly) {
        Opening best = null;
        double bd = Double.MAX_VALUE;
        for (Opening o : openings(server)) {
            if (doorsOnly && !o.door()) {
                continue;
            }
            // Distance is taken from the centre of the wall block, not from the standing spot.
            double d = Vec3.atCenterOf(o.wall()).distanceToSqr(to);
            if (d < bd) {
                bd = d;
                best = o;
            }
        }
        return best;
    }

    /**
     * Once a second, a stage 3-4 podkidysh found inside is moved out through the
     * nearest door (or window if there is none): teleported to its standing spot when
     * nobody sees either end, otherwise walked there if he is following with no scene.
     */
    static void pushOut(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // Runs once a second, at most, and only while he is actually inside.
        if (c == null || now % 20 != 0 || !ruleFor(c.stage()) || c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)
                || !inside(server, c.blockPosition())) {
            return;
        }
        // Doors are preferred; a window is used only when the house has no door opening.
        Opening o = nearestTo(server, c.position(), true);
        if (o == null) {
            o = nearestTo(server, c.position(), false);
        }
        if (o == null) {
            return;
        }
        Vec3 out = Vec3.atBottomCenterOf(o.outside());
        // Unseen where he stands now and where he arrives.
        List<ServerPlayer> players = Story.watchers(server);
        // Both his current box and his box at the arrival point must be unseen, so no watcher sees
        // him vanish or appear.
        if (Sight.unseen(players, c.getBoundingBox())
                && Sight.unseen(players, c.getDimensions(c.getPose()).makeBoundingBox(out))) {
            c.getNavigation().stop();
            c.teleportTo(out.x, out.y, out.z);
            Story.probe("house_out", "hop " + o.outside().toShortString());
            return;
        }
        // Seen: walk out instead, only from FOLLOW with no scene owning him.
        if (c.mode() == PodkidyshEntity.Mode.FOLLOW && (c.sceneOwner() == null || c.sceneOwner().isEmpty())) {
            // The walk has a 300 tick (15 s) deadline and then hands him back through
            // releaseOrFollow.
            c.goTo("house_out", out, 1.0, x -> x.releaseOrFollow("house_out", s.favorite),
                    Story.level(server).getGameTime() + 300L);
            Story.probe("house_out", "walk " + o.outside().toShortString());
        }
    }
}
