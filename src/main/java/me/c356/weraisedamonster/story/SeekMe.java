package me.c356.weraisedamonster.story;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.registry.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Seek-Me: a stage-2 daytime hide-and-seek beat. The creature picks a hiding
 * spot near a parent, walks there, and moves into it once nobody watches; a
 * participant who comes close and sees him finds him.
 *
 * A spot must be reachable on foot from the seeker (see {@link #walkable})
 * and either enclosed by at least two walls or hidden from the seeker's eye.
 */
public final class SeekMe {

    public enum Spot { BED_NEST, BESIDE_BED, BEHIND_DOOR, CREVICE, COVER }

    /**
     * Session flag and timer keys for this beat. SPOT_KIND is stored through setTimer as a Spot
     * ordinal, and spotKind() reads it back.
     */
    static final String AT = "s2_seek_at";
    static final String ACTIVE = "s2_seek_active";
    static final String DONE = "s2_seek_done";
    static final String SPOT = "s2_seek_spot";
    static final String SPOT_KIND = "s2_seek_spot_kind";
    // Set once the creature has been moved into the spot; cleared in end().
    static final String HIDDEN = "s2_seek_hidden";

    /**
     * Delay after schedule() before the beat may start.
     */
    static final long AFTER_COLLAR_SECONDS = 60;
    // A participant this close who sees the creature finds him.
    static final double FOUND_RANGE = 3.5;
    /**
     * Unused by the search below, which scans a fixed box of plus or minus 10 blocks.
     */
    static final int SEARCH = 14;
    // Radius around the seeker for the bed search and the walk map.
    static final int NEAR_SEEKER = 16;
    /**
     * Cap on candidates that pass the fit and cover tests in one findSpot call. Once the counter
     * exceeds it, good() rejects everything.
     */
    static final int MAX_PATHS = 400;

    private SeekMe() {}

    static void schedule(StorySession s, long now) {
        // Only the first call sets the start time, so rescheduling never pushes it back.
        if (s.timer(AT) < 0) s.setTimer(AT, now + StoryDirector.T(AFTER_COLLAR_SECONDS));
    }

    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // Runs once a second. DONE ends the beat for good until now() clears it.
        if (now % 20 != 0 || s.has(DONE) || c == null) return;
        if (s.has(ACTIVE)) {
            playing(server, s, now, c);
            return;
        }
        // Starts by day after the first night, when no other scene holds him.
        if (!s.due(AT, now) || !s.has("night1_done") || !StoryTime.isDay(Story.level(server))) return;
        // The station guide scene takes priority, and the check repeats next second.
        if (s.has("station_guide")) return;
        if (!Egg.free(s, c, now)) return;
        if (!Beats.ready(server, s, now, Beat.SEEK)) return;
        if (start(server, s, now, c, false)) Beats.began(s, Beat.SEEK, now);
    }

    /** Picks the spot, issues the SEEK order and calls out. */
    static boolean start(MinecraftServer server, StorySession s, long now,
                         PodkidyshEntity c, boolean force) {
        ServerPlayer seeker = Story.mama(server, s, c.position());
        if (seeker == null) return false;
        // One-element out parameter that findSpot fills with the kind of spot it returns.
        Spot[] kind = new Spot[1];
        BlockPos spot = findSpot(server, s, c, seeker, kind);
        if (spot == null) {
            // Without a spot there is no scene; the beat is marked done.
            s.once(DONE);
            Story.probe("seek_skipped", "no hiding spot near " + seeker.getGameProfile().name());
            return false;
        }

        ServerPlayer to = Orders.issueTicks(server, s, Orders.Kind.SEEK, seeker,
                MonsterConfig.ticks(Orders.Kind.SEEK.seconds), now, force);
        if (to == null) return false;

        ServerLevel level = Story.level(server);
        s.once(ACTIVE);
        // A HIDDEN flag left from an earlier run would skip the walk and go straight to the found
        // check.
        s.flags.remove(HIDDEN);
        s.place(SPOT, spot);
        // The ordinal is stored as a timer value; spotKind() maps it back and guards the range.
        s.setTimer(SPOT_KIND, kind[0].ordinal());
        Care.endBeg(server, s, c);
        Fx.say(c, "s2_seek", s.participant(to.getUUID()));
        c.playAction("cuckoo", false);
        Vec3 head = c.position().add(0, c.getBbHeight(), 0);
        // Six calls, alternating high and low, at ticks 20, 29, 38, 47, 56 and 65 after the start.
        for (int i = 0; i < 6; i++) {
            boolean hi = i % 2 == 0;
            Scheduler.after(server, 20 + i * 9L,
                () -> ModSounds.at(level, head, ModSounds.cuckoo(2, hi), 2.0F, 1.0F));
        }
        Tension.sceneStarted(s, now);
        Story.probe("seek_start", to.getGameProfile().name()
            + " spot=" + kind[0].name().toLowerCase(Locale.ROOT)
            + " " + spot.toShortString());
        return true;
    }

    /**
     * Once a second: walk him to the spot and move him in while nobody sees
     * either his current or his target body; once hidden, check whether a
     * participant has found him.
     */
    static void playing(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        BlockPos spot = s.place(SPOT);
        // A cleared spot or an order that ended by timeout or cancel both close the beat.
        if (spot == null || !Orders.active(s, Orders.Kind.SEEK)) {
            // The order is gone: the beat ends.
            end(s);
            return;
        }
        List<ServerPlayer> watchers = Story.watchers(server);
        if (!s.has(HIDDEN)) {
            Vec3 dest = Vec3.atBottomCenterOf(spot);
            // Both boxes must be unseen: his current body, so nobody sees him vanish, and his body
            // at the spot, so nobody sees him appear.
            boolean eyeClear = Sight.unseen(watchers, c.getBoundingBox());
            boolean bodyClear = Sight.unseen(watchers,
                c.getDimensions(c.getPose()).makeBoundingBox(dest));
            if (eyeClear && bodyClear) {
                final Vec3 at = dest;
                c.hold("seek", PodkidyshEntity.Mode.STAY,
                    s.timer("order_until") + 300L); // past the order's end
                c.teleportTo(at.x, at.y, at.z);
                c.clearAction();
                s.once(HIDDEN);
                Story.probe("seek_hidden", spot.toShortString());
            } else if (c.mode() != PodkidyshEntity.Mode.GOTO) {
                // Not hidden and not walking: send him to the spot again.
                c.goTo("seek", Vec3.atBottomCenterOf(spot), 1.3,
                    w -> w.hold("seek", PodkidyshEntity.Mode.STAY));
            }
            return;
        }
        // Found needs both proximity and a line of sight to his head.
        Vec3 eye = c.position().add(0, c.getBbHeight() * 0.6, 0);
        for (ServerPlayer p : Story.online(server, s)) {
            // Only participants in his own dimension count. Non-participants never find him.
            if (s.participant(p.getUUID()) == null || p.level() != c.level()) continue;
            if (p.position().distanceTo(c.position()) > FOUND_RANGE) continue;
            if (!Sight.sees(p, eye)) continue;
            found(server, s, now, c, p);
            return;
        }
    }

    static void found(MinecraftServer server, StorySession s, long now,
                      PodkidyshEntity c, ServerPlayer p) {
        Participant part = s.participant(p.getUUID());
        c.getLookControl().setLookAt(p, 30, 30);
        Care.oneShot(server, c, "present", null);
        Fx.say(c, "s2_found", part);
        ModSounds.at((ServerLevel) c.level(), Care.mouth(c),
            ModSounds.cuckoo(2, true), 1.6F, 1.1F);
        Story.give(p, ModRegistries.CUCKOO_FEATHER);
        Orders.done(server, s, Orders.Kind.SEEK, now);
        Story.probe("seek_found", p.getGameProfile().name()
            + " spot=" + spotKind(s));
        // end() sets DONE before the delayed follow, so tick() cannot start the beat again in
        // between.
        end(s);
        final StorySession sess = s;
        Scheduler.after(server, 30L, () -> {
            // The callback runs 30 ticks later, so it rechecks that he is alive and the story is
            // still in S2.
            if (!c.isAlive() || sess.state != StoryState.S2) return;
            // Checked after the pause: follow only if nothing else took him over.
            if (!c.release("seek", sess.favorite)
                && c.mode() == PodkidyshEntity.Mode.STAY && c.sceneOwner() == null) {
                c.follow(sess.favorite);
            }
        });
    }

    /** Nobody found him in time: he turns up behind the nearest parent. */
    static void lost(MinecraftServer server, StorySession s, PodkidyshEntity c,
                     ServerPlayer addressee) {
        // The beat is closed even when he is missing.
        end(s);
        if (c == null) return;
        ServerPlayer near = Story.nearest(Story.onlineParents(server, s), c.position());
        if (near == null) near = addressee;
        if (near == null) return;
        ServerLevel level = near.level();
        // Horizontal look direction; straight up or down falls back to +Z.
        Vec3 look = near.getLookAngle().multiply(1, 0, 1);
        // A look vector shorter than 0.01 (squared length below 1.0e-4) cannot be normalized
        // reliably.
        look = look.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : look.normalize();
        Vec3 behind = StationScenes.behind(level, near, look);
        List<ServerPlayer> others = new ArrayList<>(Story.watchers(server));
        // He moves behind the parent only when no watcher sees that spot. Otherwise he stays where
        // he is but still holds and turns.
        if (Sight.unseen(others, new AABB(behind, behind).inflate(0.4, 1.0, 0.4))) {
            c.teleportTo(behind.x, behind.y, behind.z);
        }
        c.hold("seek", PodkidyshEntity.Mode.STAY, level.getGameTime() + 200L);
        float yaw = (float) Story.yawTo(c.getX(), c.getZ(), near.getX(), near.getZ());
        c.setYRot(yaw);
        c.setYHeadRot(yaw);
        // The breath plays 0.4 blocks behind the parent's eye.
        ModSounds.at(level, near.getEyePosition().subtract(look.scale(0.4)),
            ModSounds.BREATH, 1.2F, 1.3F);
        Fx.say(c, "s2_your_turn", s.participant(near.getUUID()));
        Story.probe("seek_lost", near.getGameProfile().name());
        final StorySession sess = s;
        Scheduler.after(server, 50L, () -> {
            // Released 50 ticks later, well inside the 200-tick hold.
            if (c.isAlive() && sess.state == StoryState.S2) c.release("seek", sess.favorite);
        });
    }

    static void end(StorySession s) {
        s.once(DONE);
        s.flags.remove(ACTIVE);
        s.flags.remove(HIDDEN);
        s.setDirty();
    }

    static String spotKind(StorySession s) {
        long k = s.timer(SPOT_KIND);
        // Negative (unset) or out-of-range values give "-".
        return k < 0 || k >= Spot.values().length ? "-"
            : Spot.values()[(int) k].name().toLowerCase(Locale.ROOT);
    }

    /**
     * The spots in order of preference: the bed nest, a cell beside a bed,
     * a cell beside a door, a crevice, then open cover around the seeker.
     * Every candidate must pass {@link #good}.
     */
    static BlockPos findSpot(MinecraftServer server, StorySession s, PodkidyshEntity c,
                             ServerPlayer seeker, Spot[] kind) {
        ServerLevel level = Story.level(server);
        BlockPos at = seeker.blockPosition();
        int[] paths = {0};
        // These two statics must be set before the first good() call, which reads both of them.
        reach = walkable(level, at);
        seekerEye = seeker.getEyePosition();
        BlockPos nest = s.place("bed_nest");
        // distSqr below 256 keeps the nest within 16 blocks of the seeker.
        if (nest != null && nest.distSqr(at) < 256 && good(level, c, nest, paths)) {
            kind[0] = Spot.BED_NEST;
            return nest;
        }
        BlockPos bed = Nights.bedNear(level, at, NEAR_SEEKER);
        if (bed != null) {
            BlockState st = level.getBlockState(bed);
            BlockPos foot = bed.relative(BedBlock.getConnectedDirection(st));
            // Both halves of the bed, four sides each: up to eight candidates.
            for (BlockPos half : new BlockPos[]{bed, foot}) {
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    BlockPos q = half.relative(d);
                    // Cells open to the sky are skipped.
                    if (level.canSeeSky(q.above())) continue;
                    if (good(level, c, q, paths)) {
                        kind[0] = Spot.BESIDE_BED;
                        return q;
                    }
                }
            }
        }
        BlockPos door = Nights.doorNear(level, at, 16.0);
        if (door != null) {
            Direction f = level.getBlockState(door).getValue(DoorBlock.FACING);
            // One block to the side of the door, on either face.
            for (Direction side : new Direction[]{f.getClockWise(), f.getCounterClockWise()}) {
                for (Direction in : new Direction[]{f, f.getOpposite()}) {
                    BlockPos q = door.relative(in).relative(side);
                    if (level.canSeeSky(q.above())) continue;
                    if (good(level, c, q, paths)) {
                        kind[0] = Spot.BEHIND_DOOR;
                        return q;
                    }
                }
            }
        }
        // Crevices: covered cells with at least two walls that fit him,
        // closest first.
        List<BlockPos> crevices = new ArrayList<>();
        // The box is 21 by 5 by 21, 2205 cells, scanned whole before sorting.
        for (BlockPos q : BlockPos.betweenClosed(at.offset(-10, -2, -10), at.offset(10, 2, 10))) {
            if (level.canSeeSky(q.above())) continue; // must be under a roof
            if (level.getBlockState(q.above()).getCollisionShape(level, q.above()).isEmpty()) continue; // needs a solid block overhead
            if (occluders(level, q) < 2) continue;   // two walls or more
            if (!fits(level, q)) continue;           // empty cell with a floor
            crevices.add(q.immutable());
        }
        crevices.sort(Comparator.comparingDouble(q -> q.distSqr(at)));
        for (BlockPos q : crevices) {
            if (good(level, c, q, paths)) { kind[0] = Spot.CREVICE; return q; }
            // Stops once good() has passed more than MAX_PATHS candidates to the reach check.
            if (paths[0] > MAX_PATHS) break; // bounded on large builds
        }
        // Last resort: ground points on rings 6, 9 and 12 blocks around the
        // seeker, within 4 blocks of his height.
        for (int r = 6; r <= 12; r += 3) {
            for (int k = 0; k < 8; k++) {
                // Eight directions 45 degrees apart on each of three rings: 24 candidates.
                double a = Math.toRadians(k * 45);
                BlockPos g = Story.ground(level, seeker.getX() + Math.cos(a) * r, seeker.getZ() + Math.sin(a) * r);
                if (Math.abs(g.getY() - at.getY()) <= 4 && good(level, c, g, paths)) {
                    kind[0] = Spot.COVER;
                    return g;
                }
            }
        }
        return null;
    }

    /** Seeker's eye for the current spot search. */
    private static Vec3 seekerEye;
    static boolean good(ServerLevel level, PodkidyshEntity c, BlockPos q, int[] paths) {
        // Once the budget is spent, every later candidate fails without counting.
        if (!fits(level, q) || paths[0] > MAX_PATHS) return false;
        // A cell with fewer than two walls is kept only when it is out of the seeker's line of
        // sight.
        if (occluders(level, q) < 2 && !hiddenFromSeeker(level, q)) return false;
        // Counts each candidate that reaches the lookup. reach is built once per search, so the
        // count only bounds the number of tries.
        paths[0]++;
        return reach != null && reach.contains(q.immutable());
    }

    /** True when a block stands between the seeker's eye and the cell. */
    static boolean hiddenFromSeeker(ServerLevel level, BlockPos q) {
        if (seekerEye == null) return false;
        Vec3 mid = Vec3.atBottomCenterOf(q).add(0, 0.5, 0);
        BlockHitResult hit = level.clip(new ClipContext(
            seekerEye, mid,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            CollisionContext.empty()));
        // A hit within 0.8 of the target is the cell's own surroundings and does not count as
        // cover.
        return hit.getType() == HitResult.Type.BLOCK
            && hit.getLocation().distanceTo(mid) > 0.8;
    }

    private static Set<BlockPos> reach;
    /**
     * Cells reachable on foot from the seeker's cell: horizontal steps with
     * at most one block up or down, each onto a passable cell with a floor;
     * the walk continues only where there is head room. Limited to
     * NEAR_SEEKER blocks out and 6000 visited cells.
     */
    static Set<BlockPos> walkable(ServerLevel level, BlockPos from) {
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        seen.add(from.immutable());
        q.add(from.immutable());
        Set<BlockPos> out = new HashSet<>();
        out.add(from.immutable());
        // The cap counts visited cells, including rejected ones, so a large build stops the walk
        // early.
        while (!q.isEmpty() && seen.size() < 6000) {
            BlockPos c = q.poll();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos n = c.relative(d).above(dy);
                    if (Math.abs(n.getX() - from.getX()) > NEAR_SEEKER
                        || Math.abs(n.getZ() - from.getZ()) > NEAR_SEEKER) continue;
                    // Marked seen before the checks below, so a rejected cell is never tested
                    // again from another side.
                    if (!seen.add(n.immutable())) continue;
                    if (!level.isLoaded(n) || !passable(level, n)) continue;
                    // needs a floor to stand on
                    if (level.getBlockState(n.below()).getCollisionShape(level, n.below()).isEmpty()) continue;
                    // Cells with a floor but no head room are still reachable end points. Only the
                    // walk does not go on from them.
                    out.add(n.immutable());
                    // Needs two free blocks: the cell and the one above.
                    if (passable(level, n.above())) q.add(n.immutable());
                }
            }
        }
        return out;
    }

    static boolean passable(ServerLevel level, BlockPos p) {
        BlockState st = level.getBlockState(p);
        // Any door counts as passable, open or closed.
        return st.getCollisionShape(level, p).isEmpty() || st.getBlock() instanceof DoorBlock;
    }

    /** How many horizontal neighbours are solid, a bed or a door. */
    static int occluders(ServerLevel level, BlockPos q) {
        int n = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos w = q.relative(d);
            BlockState st = level.getBlockState(w);
            // Beds and doors count as walls even though their shapes are not full blocks.
            if (st.isSolidRender()
                || st.getBlock() instanceof BedBlock
                || st.getBlock() instanceof DoorBlock) n++;
        }
        return n;
    }

    static boolean hazard(BlockState st) {
        return BlockFits.hazard(st);
    }

    /** Loaded, empty cell, no hazard in, under or above it, and a solid floor. */
    static boolean fits(ServerLevel level, BlockPos p) {
        if (!level.isLoaded(p)) return false;
        BlockState cell = level.getBlockState(p);
        BlockState floor = level.getBlockState(p.below());
        return cell.getCollisionShape(level, p).isEmpty()
            && !hazard(cell) && !hazard(floor) && !hazard(level.getBlockState(p.above()))
            && !floor.getCollisionShape(level, p.below()).isEmpty();
    }

    /** Forced start at stage 2. */
    static boolean now(MinecraftServer server, StorySession s) {
        PodkidyshEntity c = Story.creature(server, s);
        if (c == null || c.stage() != 2) return false;
        // Clearing both flags lets start() run even after the beat finished or while it is
        // running.
        s.flags.remove(DONE);
        s.flags.remove(ACTIVE);
        return start(server, s, Story.now(server), c, true);
    }
}
