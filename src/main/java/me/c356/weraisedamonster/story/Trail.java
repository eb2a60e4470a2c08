/*
 * Lays up to four story items, one at a time, ahead of a player walking away from a starting
 * point, and records everything it builds in the StorySession so it can be taken down later. start
 * stores the starting point. Each tick finds the first empty slot, measures how far the player has
 * walked along the yaw direction, and, once she is close enough, tries ground spots ahead of her
 * and to her sides. Each spot must be loaded, away from the station and out of the watchers'
 * sight. place builds a sign, a cobweb net or a boot prop for the slot's kind and stores its
 * position under the slot key, while cleanLoaded and clear undo the trail.
 */
package me.c356.weraisedamonster.story;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.c356.weraisedamonster.entity.GlbPropEntity;
import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Lays a trail of items ahead of the player as she walks away from a starting point. */
public final class Trail {
    private Trail() {}

    /**
     * Slot n's position is stored under AT + n, the boot entity's UUID under BOOT, and the
     * starting point under FROM.
     */
    static final String AT = "trail_", BOOT = "trail_boot", FROM = "trail_from";
    static final int ITEMS = 4;
    /**
     * Indexed by slot number, so it needs at least ITEMS entries.
     */
    static final String[] KINDS = {"leaflet", "net", "boot", "leaflet"};

    public static final String BOOT_TAG = "weraisedamonster_trail_boot";

    /** Distance along the walk to the first item, and between following items. */
    static final double FIRST = 8.0, EVERY = 9.0;

    /**
     * tick does nothing until this has stored FROM.
     */
    static void start(StorySession s, BlockPos from) {
        s.place(FROM, from);
    }

    static void tick(MinecraftServer server, StorySession s,
            PodkidyshEntity baby, ServerPlayer mama, float yaw) {
        BlockPos from = s.place(FROM);
        if (from == null) return;
        // Counts up from slot 0 to the first slot with no stored position; only that slot can be
        // filled on this tick.
        int next = 0;
        while (next < ITEMS && s.place(AT + next) != null) next++;
        if (next >= ITEMS) return;

        double[] d = Story.dir(yaw);
        Vec3 dir = new Vec3(d[0], 0, d[1]);
        // The offset from the start's bottom centre, with height zeroed, projected onto dir. With
        // FIRST 8 and EVERY 9, slot 0 is due once progress reaches 8 - 12 = -4, so almost at once,
        // and slot 2 at 8 + 18 - 12 = 14.
        double progress = mama.position().subtract(Vec3.atBottomCenterOf(from))
                .multiply(1, 0, 1).dot(dir);
        // Place the next item once she is within 12 blocks of where it belongs.
        if (progress < FIRST + EVERY * next - 12) return;

        ServerLevel level = Story.level(server);
        List<ServerPlayer> watchers = Story.watchers(server);
        // dir turned a quarter turn in the horizontal plane, so lat offsets move across the path
        // rather than along it.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // Try spots ahead of her, nearest first, to either side of her path.
        for (double ahead = 10; ahead <= 18; ahead += 4) {
            // Twelve spots in all: 10, 14 and then 18 blocks ahead, each at +3, -3, +5 and -5
            // along side. If none works, no slot key is written and the same slot is tried again
            // on a later tick.
            for (double lat : new double[]{3, -3, 5, -5}) {
                Vec3 p = mama.position().add(dir.scale(ahead)).add(side.scale(lat));
                BlockPos g = Story.ground(level, p.x, p.z);
                if (!level.isLoaded(g)) continue;
                if (nearStation(s, g)) continue;
                if (!Sight.unseen(watchers, new AABB(g).inflate(0.5, 1.5, 0.5))) continue;
                // A false result means this spot could not hold the item, so the loop moves on to
                // the next spot.
                if (place(level, s, next, g, dir)) {
                    Story.probe("trail_item", KINDS[next] + " " + g.toShortString());
                    return;
                }
            }
        }
    }

    /** Whether {@code g} is within 10 blocks of the station horizontally. */
    static boolean nearStation(StorySession s, BlockPos g) {
        // With no station stored, no spot counts as near it.
        BlockPos st = s.place("station");
        return st != null && Math.abs(st.getX() - g.getX()) <= 10 && Math.abs(st.getZ() - g.getZ()) <= 10;
    }

    /**
     * Returns true only after storing slot n's position, and that is what moves tick on to the
     * next slot.
     */
    static boolean place(ServerLevel level, StorySession s, int n, BlockPos g, Vec3 dir) {
        Clearance clearance = new Clearance(level);
        return switch (KINDS[n]) {
            case "leaflet" -> {
                // A sign on a nearby natural tree, or on a two-high fence post when there is none.
                BlockPos log = null;
                // Searches a 7 by 4 by 7 box from the ground spot upward and takes the first log
                // that naturalTree accepts. immutable() is needed because betweenClosed reuses one
                // mutable position.
                for (BlockPos q : BlockPos.betweenClosed(g.offset(-3, 0, -3), g.offset(3, 3, 3))) {
                    if (level.getBlockState(q).is(BlockTags.LOGS) && naturalTree(level, q)) {
                        log = q.immutable();
                        break;
                    }
                }
                // The horizontal direction opposite dir, pointing back the way she came.
                Direction face = Direction.getApproximateNearest(-dir.x, 0, -dir.z);
                BlockPos post = log;
                if (post == null) {
                    // Both post blocks must be free before anything is built, so a failure here
                    // leaves the world unchanged.
                    if (!clearance.free(g) || !clearance.free(g.above())) yield false;
                    level.setBlock(g, Blocks.SPRUCE_FENCE.defaultBlockState(), Block.UPDATE_ALL);
                    level.setBlock(g.above(), Blocks.SPRUCE_FENCE.defaultBlockState(), Block.UPDATE_ALL);
                    record(s, g); record(s, g.above());
                    post = g.above();
                }
                // Try the face looking back along the path first, then the sides, then the opposite one.
                BlockPos sign = null;
                for (Direction f : new Direction[]{face, face.getClockWise(), face.getCounterClockWise(), face.getOpposite()}) {
                    BlockPos q = post.relative(f);
                    if (!clearance.free(q)) continue;
                    // A wall sign facing f hangs on the f side of the post.
                    level.setBlock(q, Blocks.BIRCH_WALL_SIGN.defaultBlockState().setValue(WallSignBlock.FACING, f), Block.UPDATE_ALL);
                    record(s, q);
                    sign = q;
                    break;
                }
                if (sign == null) {
                    // Without a sign the bare fence posts are taken down again.
                    if (log == null) {
                        level.setBlock(g.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                        level.setBlock(g, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                        s.trailBlocks.remove(g.above());
                        s.trailBlocks.remove(g);
                    }
                    yield false;
                }
                // The front gets four translated lines in light gray and the back is left empty.
                // Waxing keeps players from editing the text.
                if (level.getBlockEntity(sign) instanceof SignBlockEntity be) {
                    SignText text = new SignText().setColor(DyeColor.LIGHT_GRAY);
                    for (int i = 0; i < 4; i++) {
                        text = text.setMessage(i, Component.translatable("weraisedamonster.leaflet." + (i + 1)));
                    }
                    be.setText(text, true);
                    be.setText(new SignText(), false);
                    be.setWaxed(true);
                }
                // The slot stores the sign's position, not the post's.
                s.place(AT + n, sign);
                yield true;
            }
            case "net" -> {
                // Two cobwebs, with a tripwire beside them where the ground can hold it.
                if (!clearance.free(g) || !clearance.free(g.above())) yield false;
                level.setBlock(g, Blocks.COBWEB.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(g.above(), Blocks.COBWEB.defaultBlockState(), Block.UPDATE_ALL);
                record(s, g); record(s, g.above());
                // The neighbour perpendicular to the walk, on the side opposite the positive side
                // vector used in tick.
                BlockPos side = g.relative(Direction.getApproximateNearest(dir.z, 0, -dir.x));
                // Tripwire needs a sturdy top face under it. Without one the net is just the two
                // cobwebs.
                if (clearance.free(side) && level.getBlockState(side.below()).isFaceSturdy(level, side.below(), Direction.UP)) {
                    level.setBlock(side, Blocks.TRIPWIRE.defaultBlockState(), Block.UPDATE_ALL);
                    record(s, side);
                }
                s.place(AT + n, g);
                yield true;
            }
            case "boot" -> {
                if (!clearance.free(g)) yield false;
                // atan2(-x, z) turns the walk direction into a Minecraft yaw, and the boot is then
                // turned 70 degrees from it. For dir (0, 0, 1) this gives 0 + 70 = 70.
                float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z)) + 70;
                GlbPropEntity boot = StoryDirector.prop(level, "boot_old", Vec3.atBottomCenterOf(g), yaw);
                if (boot == null) yield false;
                boot.addTag(BOOT_TAG);
                boot.addTag("weraisedamonster_story_item");
                // The stored UUID lets clear find and discard the boot later.
                s.ref(BOOT, boot.getUUID());
                s.place(AT + n, g);
                yield true;
            }
            default -> false;
        };
    }

    static void record(StorySession s, BlockPos p) {
        // A stored copy that is immutable cannot be changed by a caller's mutable cursor.
        s.trailBlocks.add(p.immutable());
        s.setDirty();
    }

    /** Removes recorded trail blocks in loaded chunks; positions in unloaded chunks stay recorded. */
    public static void cleanLoaded(ServerLevel level, StorySession s) {
        // n counts only the blocks actually turned to air, and it decides whether the session is
        // marked dirty.
        int n = 0;
        Iterator<BlockPos> it = s.trailBlocks.iterator();
        while (it.hasNext()) {
            BlockPos p = it.next();
            if (!level.isLoaded(p)) continue;
            BlockState st = level.getBlockState(p);
            // Only blocks still of a trail type are removed. Anything else now at a recorded
            // position is left standing.
            if (st.is(Blocks.SPRUCE_FENCE) || st.is(Blocks.BIRCH_WALL_SIGN)
                    || st.is(Blocks.COBWEB) || st.is(Blocks.TRIPWIRE) || st.is(Blocks.WALL_TORCH)) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                n++;
            }
            // Every loaded position is dropped from the record, whether or not its block was
            // removed.
            it.remove();
        }
        if (n > 0) {
            s.setDirty();
            Story.probe("trail_blocks_removed", String.valueOf(n));
        }
    }

    /** Whether {@code log} belongs to a tree with leaves above it and no building blocks around it. */
    static boolean naturalTree(ServerLevel level, BlockPos log) {
        boolean leaves = false;
        // Climbs up to 8 blocks above the log and stops at the first leaves directly above it. At
        // the first block that is not a log, leaves on any of that block's four horizontal
        // neighbours also count. A column of 8 logs with no leaves fails.
        for (int up = 1; up <= 8 && !leaves; up++) {
            BlockPos q = log.above(up);
            var st = level.getBlockState(q);
            if (st.is(BlockTags.LEAVES)) { leaves = true; break; }
            if (!st.is(BlockTags.LOGS)) {
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    leaves |= level.getBlockState(q.relative(d)).is(BlockTags.LEAVES);
                }
                break;
            }
        }
        if (!leaves) return false;
        // Rejects the log if any block in the 5 by 4 by 5 box around it is planks, glass, a wooden
        // door or wooden stairs.
        for (BlockPos q : BlockPos.betweenClosed(log.offset(-2, -1, -2), log.offset(2, 2, 2))) {
            var st = level.getBlockState(q);
            if (st.is(BlockTags.PLANKS) || st.is(Blocks.GLASS)
                    || st.is(BlockTags.WOODEN_DOORS) || st.is(BlockTags.WOODEN_STAIRS)) return false;
        }
        return true;
    }

    /** Whether a spot is air, or replaceable and without fluid. */
    record Clearance(ServerLevel level) {
        boolean free(BlockPos p) {
            var st = level.getBlockState(p);
            // Replaceable blocks that hold fluid, such as water, do not count as free.
            return st.isAir() || (st.canBeReplaced() && st.getFluidState().isEmpty());
        }
    }

    /** Removes the whole trail, so it can be laid again. */
    static void clear(MinecraftServer server, StorySession s) {
        ServerLevel level = Story.level(server);
        // Blocks in unloaded chunks stay recorded for a later cleanLoaded, while every slot key
        // below is dropped regardless.
        cleanLoaded(level, s);
        for (int i = 0; i < ITEMS; i++) s.places.remove(AT + i);
        UUID boot = s.ref(BOOT);
        // The boot is discarded only when the level currently has the entity.
        if (boot != null && level.getEntity(boot) != null) level.getEntity(boot).discard();
        s.ref(BOOT, null);
        // With FROM gone, tick does nothing until start is called again, and it then begins from
        // slot 0.
        s.places.remove(FROM);
        s.setDirty();
        Story.probe("trail_cleared", "");
    }

    static String describe(StorySession s) {
        int n = 0;
        // Counts filled slots, giving for example "2/4". Locale.ROOT keeps the digits plain.
        for (int i = 0; i < ITEMS; i++) if (s.place(AT + i) != null) n++;
        return String.format(Locale.ROOT, "%d/%d", n, ITEMS);
    }
}
