package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The station scene chain in S2: the keeper line, the cage and the graves.
 * Each step runs once its persisted due time has passed.
 */
public final class StationScenes {
    private StationScenes() {}

    // persisted bookkeeping
    static final String STEP = "station_step";          // int ordinal of the step to run
    static final String NEXT = "station_step_next";     // time when to run it
    static final String CLOSED = "station_cage_closed";
    static final String ESCAPED = "station_cage_escaped";
    static final String GAP = "station_cage_gap";
    static final String GRAVE = "station_grave_";       // station_grave_0..2
    /** How long to wait for the player to close the cage before moving on. */
    static final long PLAY_WAIT_SECONDS = 60L;
    /** How long after closing the cage she may be watched before the cage opens. */
    static final long CLOSED_SECONDS = 50L;
    static final String CLOSED_AT = "station_cage_closed_at";
    static final String GRAVES_WALK = "station_graves_walk";

    /**
     * Ordinals are persisted under STEP, so reordering or inserting constants changes what saved
     * sessions resume into.
     */
    public enum Step { KEEPER, TASTY, PLAY, WAIT_CLOSE, CLOSED, GRAVES, DONE }

    /**
     * An unset, negative or out-of-range stored value gives null, and tick then does nothing.
     */
    static Step step(StorySession s) {
        long v = s.timer(STEP);
        return v < 0 || v >= Step.values().length ? null : Step.values()[(int) v];
    }

    /**
     * The delay is added to now in the same units; the step runs on the first tick where due(NEXT)
     * holds.
     */
    static void go(StorySession s, Step step, long now, long delay) {
        s.setTimer(STEP, step.ordinal());
        s.setTimer(NEXT, now + delay);
        s.setDirty();
    }

    // === Entry points =======================================================

    static void begin(MinecraftServer server, StorySession s, long now) {
        go(s, Step.KEEPER, now, 30L);
    }

    static void tick(MinecraftServer server, StorySession s, long now,
                     PodkidyshEntity c, ServerPlayer mama) {
        Step step = step(s);
        // Nothing advances here, so a missing creature pauses the chain at its current step until
        // she is back.
        if (step == null || step == Step.DONE || c == null) {
            return;
        }
        ServerLevel level = Story.level(server);
        // mama is dereferenced unconditionally, so callers must pass a player.
        Participant mother = s.participant(mama.getUUID());
        BlockPos lectern = s.place("station_lectern");
        BlockPos cageMid = s.place("station_cage");
        switch (step) {
            case KEEPER -> {
                if (!s.due(NEXT, now)) {
                    return;
                }
                c.setFlag(PodkidyshEntity.FLAG_FACE, false);
                if (lectern != null) {
                    Fx.sayAt(level, Vec3.atCenterOf(lectern).add(0, 0.6, 0),
                            "s2_keeper", mother, null, 2, 0);
                    Vec3 stand = standNear(level, lectern);
                    if (stand != null) {
                        c.goTo("station", stand, 1.0,
                                pod -> pod.hold("station", PodkidyshEntity.Mode.STAY));
                    }
                }
                Story.probe("station_keeper", lectern == null ? "-" : lectern.toShortString());
                // The chain advances even without a lectern; only the line and the walk are
                // skipped.
                go(s, Step.TASTY, now, 70L);
            }
            case TASTY -> {
                if (!s.due(NEXT, now)) {
                    return;
                }
                if (lectern != null) {
                    c.getLookControl().setLookAt(Vec3.atCenterOf(lectern));
                }
                Care.oneShot(server, c, "head_tilt", null);
                Fx.say(c, "s2_tasty", mother);
                go(s, Step.PLAY, now, 70L);
            }
            case PLAY -> {
                if (!s.due(NEXT, now)) {
                    return;
                }
                // No cage or no front mark means no gap, and the cage part is skipped straight to
                // the graves.
                BlockPos gap = cageMid == null ? null : gap(s);
                if (gap == null) {
                    go(s, Step.GRAVES, now, 0L);
                    return;
                }
                // Persisting the gap lets onUseBlock, openGap and cageClosed find it on later
                // ticks.
                s.place(GAP, gap);
                Fx.say(c, "s2_cage_play", mother);
                Vec3 in = Vec3.atBottomCenterOf(cageMid);
                c.goTo("station", in, 1.0, pod -> {
                    // Stopped short of the cage centre: if no one is watching,
                    // she is put there directly.
                    if (pod.position().distanceTo(in) > 0.3
                            && pod.position().distanceTo(in) < 1.8) {
                        if (Sight.unseen(Story.watchers(server), pod.getBoundingBox().inflate(0.3))) {
                            pod.teleportTo(in.x, in.y, in.z);
                        } else {
                            // Watched: she slides the rest of the way in
                            // twelve steps, one per tick.
                            Vec3 from = pod.position();
                            // Step i runs i ticks later at fraction i/12, e.g. i=6 puts her
                            // halfway; each step is skipped once another scene owns her.
                            for (int i = 1; i <= 12; i++) {
                                double k = i / 12.0;
                                Scheduler.after(server, i, () -> {
                                    if (pod.isAlive() && "station".equals(pod.sceneOwner())) {
                                        Vec3 p = from.lerp(in, k);
                                        pod.setPos(p.x, p.y, p.z);
                                    }
                                });
                            }
                        }
                    }
                    // This runs at once, before a scheduled slide has finished.
                    pod.hold("station", PodkidyshEntity.Mode.STAY);
                    // She is in the cage, facing the gap.
                    float face = (float) Story.yawTo(in.x, in.z,
                            gap.getX() + 0.5, gap.getZ() + 0.5);
                    pod.setYRot(face);
                    pod.setYBodyRot(face);
                    pod.setYHeadRot(face);
                    pod.playAction("idle_look", true);
                });
                Story.probe("station_cage_play", "gap=" + gap.toShortString());
                // the chain now waits for the closing
                go(s, Step.WAIT_CLOSE, now, StoryDirector.T(PLAY_WAIT_SECONDS));
            }
            case WAIT_CLOSE -> {
                // Waiting on the player: using the gap closes the cage.
                if (s.has(CLOSED)) {
                    go(s, Step.CLOSED, now, 40L);
                    return;
                }
                // send her back into the cage if she went back to following
                if (cageMid != null && c.mode() == PodkidyshEntity.Mode.FOLLOW) {
                    c.goTo("station", Vec3.atBottomCenterOf(cageMid), 1.0,
                            pod -> pod.hold("station", PodkidyshEntity.Mode.STAY));
                }
                // The gap stays recorded, so the hiss phase and openGap still see it until finish.
                if (s.due(NEXT, now)) {
                    Story.probe("station_cage_not_closed", "");
                    go(s, Step.GRAVES, now, 0);
                }
            }
            case CLOSED -> {
                if (!s.due(NEXT, now)) {
                    return;
                }
                // Once she is out of sight she leaves the cage and turns up
                // behind the nearest parent.
                ServerPlayer near = Story.nearest(Story.onlineParents(server, s), c.position());
                // With no parent online the step stays due and is retried on the next tick.
                if (near == null) {
                    return;
                }
                List<ServerPlayer> parents = new ArrayList<>(Story.onlineParents(server, s));
                // Overdue only once CLOSED_AT is set; with CLOSED_SECONDS 50 that is 50 s after
                // closing, and the give-up below at 100 s.
                boolean overdue = s.timer(CLOSED_AT) >= 0
                        && now - s.timer(CLOSED_AT) >= StoryDirector.T(CLOSED_SECONDS);
                // After the wait, only the nearest parent's line of sight
                // counts, instead of every parent's view of her whole body.
                boolean unseen = overdue
                        ? !Sight.sees(near, c.position().add(0, c.getBbHeight() * 0.6, 0))
                        : Sight.unseen(parents, c.getBoundingBox());
                if (!unseen) {
                    // No escape happens on this path, so ESCAPED stays unset and the hiss phase
                    // never starts.
                    if (overdue && now - s.timer(CLOSED_AT) >= 2 * StoryDirector.T(CLOSED_SECONDS)) {
                        // Still watched after twice the wait: open the cage and
                        // move on, so the chain cannot stall here.
                        openGap(level, s);
                        Story.probe("station_cage_timeout", near.getGameProfile().name());
                        go(s, Step.GRAVES, now, 0);
                    }
                    return;
                }
                // She appears behind the player, opposite to where they look,
                // and faces them.
                Vec3 look = near.getLookAngle().multiply(1, 0, 1);
                // Looking straight up or down leaves almost no horizontal look, so +Z is used
                // instead.
                look = look.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : look.normalize();
                Vec3 behind = behind(level, near, look);
                TeleportAudit.scripted("cage_out behind " + near.getGameProfile().name());
                // She is moved out without touching the bars, so the cage may still read as
                // closed.
                c.teleportTo(behind.x, behind.y, behind.z);
                c.hold("station", PodkidyshEntity.Mode.STAY);
                float yaw = (float) Story.yawTo(c.getX(), c.getZ(), near.getX(), near.getZ());
                c.setYRot(yaw);
                c.setYBodyRot(yaw);
                c.setYHeadRot(yaw);
                c.clearAction();
                // ESCAPED enables the one-time hiss in onUseBlock.
                s.once(ESCAPED);
                Fx.say(c, "s2_cage_out", s.participant(near.getUUID()));
                // The breath plays half a block behind the player's eyes.
                ModSounds.at(level, near.getEyePosition().subtract(look.scale(0.5)), ModSounds.BREATH, 0.9f, 1.2f);
                Story.probe("station_cage_out", near.getGameProfile().name()
                        + " cage_closed=" + cageClosed(level, s));
                // The chain carries on by itself: next she goes to the graves.
                go(s, Step.GRAVES, now, 80L);
            }
            case GRAVES -> {
                if (!s.due(NEXT, now)) {
                    return;
                }
                // GRAVES_WALK is set on the first due pass; seeing it again at the 400 deadline
                // means the arrival callback has not finished the chain.
                if (s.has(GRAVES_WALK)) {
                    // She did not get there in time: close the station quietly.
                    finish(server, s, now, c, mama, "graves timeout");
                    return;
                }
                // Only the middle of the three graves is visited.
                BlockPos g = s.place(GRAVE + "1"); // the middle grave
                if (g == null) {
                    finish(server, s, now, c, mama, "no graves");
                    return;
                }
                Vec3 at = Vec3.atBottomCenterOf(g).add(0, 0, 0);
                Vec3 stand = standNear(level, g);
                c.goTo("station", stand != null ? stand : at, 1.1, pod -> {
                    pod.hold("station", PodkidyshEntity.Mode.STAY);
                    pod.getLookControl().setLookAt(at.x, at.y + 0.5, at.z);
                    Care.oneShot(server, pod, "head_tilt", null);
                    Fx.say(pod, "s2_graves", mother);
                    ModSounds.at(level, Care.mouth(pod), ModSounds.TRILL, 0.8f, 1.6f);
                    Story.probe("station_graves", g.toShortString());
                    // She stands at the graves for a moment, then the chain ends.
                    Scheduler.after(server, 50, () ->
                            finish(server, s, Story.now(server), pod, mama, "graves"));
                });
                s.once(GRAVES_WALK);
                // safety net
                s.setTimer(NEXT, now + 400L);
            }
            default -> { }
        }
    }

    static void finish(MinecraftServer server, StorySession s, long now,
                       PodkidyshEntity c, ServerPlayer mama, String why) {
        // Runs once per session; later calls return without touching anything.
        if (s.has("station_visited")) {
            return;
        }
        go(s, Step.DONE, now, 0);
        s.once("station_visited");
        s.setTimer("station_visited_at", now);
        // Dropping the gap makes onUseBlock pass from now on and stops openGap and cageClosed.
        s.places.remove(GAP);
        s.flags.remove(GRAVES_WALK);
        c.setFlag(PodkidyshEntity.FLAG_FACE, false);
        // She is released only while alive and still in S2.
        if (c.isAlive() && s.state == StoryState.S2) {
            c.releaseOrFollow("station", mama.getUUID());
        }
        Story.probe("station_visited", why);
    }

    // === The cage as a door ==================================================

    /** The gap block: next to the cage centre, one step toward the cage front
     *  along the dominant axis. */
    static BlockPos gap(StorySession s) {
        BlockPos cage = s.place("station_cage");
        BlockPos front = s.place("station_cage_front");
        if (cage == null || front == null) {
            return null;
        }
        int dx = Integer.signum(front.getX() - cage.getX());
        int dz = Integer.signum(front.getZ() - cage.getZ());
        if (Math.abs(front.getX() - cage.getX()) >= Math.abs(front.getZ() - cage.getZ())) {
            dz = 0;
        } else {
            dx = 0;
        }
        return cage.offset(dx, 0, dz);
    }

    /** Removes the bars from the gap, opening the cage. */
    static void openGap(ServerLevel level, StorySession s) {
        BlockPos gap = s.place(GAP);
        if (gap == null) {
            return;
        }
        // Only iron bars are removed, in the gap cell and the one above; other blocks stay. Flag 3
        // updates neighbours and clients.
        for (BlockPos q : new BlockPos[]{gap, gap.above()}) {
            if (level.getBlockState(q).is(Blocks.IRON_BARS)) {
                level.setBlock(q, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Only the lower gap cell is checked.
     */
    static boolean cageClosed(ServerLevel level, StorySession s) {
        BlockPos gap = s.place(GAP);
        return gap != null && level.getBlockState(gap).is(Blocks.IRON_BARS);
    }

    /**
     * Block use at the cage gap, two phases:
     * while she waits inside — close the cage;
     * after she got out — she hisses at the player, the first time only.
     */
    static InteractionResult onUseBlock(ServerPlayer p, BlockHitResult hit) {
        MinecraftServer server = p.level().getServer();
        StorySession s = StorySession.get(server);
        BlockPos gap = s.place(GAP);
        BlockPos hp = hit.getBlockPos();
        // The gap is used as a three-block column: a hit on the cell below or above it counts too.
        if (gap == null || s.participant(p.getUUID()) == null
                || !(hp.equals(gap) || hp.equals(gap.below()) || hp.equals(gap.above()))
                || p.level() != Story.level(server)) {
            return InteractionResult.PASS;
        }
        ServerLevel level = Story.level(server);
        PodkidyshEntity c = Story.creature(server, s);
        Step step = step(s);
        // Phase 1 — closing, only while she is inside the cage.
        if (step == Step.WAIT_CLOSE && !s.has(CLOSED) && c != null
                && c.position().distanceTo(Vec3.atBottomCenterOf(s.place("station_cage"))) < 1.6) {
            // A player standing in the gap would be sealed inside the iron.
            AABB cells = new AABB(gap).expandTowards(0, 1, 0);
            if (!level.getEntitiesOfClass(ServerPlayer.class, cells).isEmpty()) {
                return InteractionResult.PASS;
            }
            for (BlockPos q : new BlockPos[]{gap, gap.above()}) {
                // Only air cells are filled, so anything else standing in the gap is kept.
                if (level.getBlockState(q).isAir()) {
                    level.setBlock(q, Blocks.IRON_BARS.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
            s.setTimer(CLOSED_AT, Story.now(server));
            level.playSound(null, gap, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.0f, 1.1f);
            s.once(CLOSED);
            c.playAction("head_tilt", false);
            ModSounds.at(level, Care.mouth(c), ModSounds.TRILL, 1.0f, 1.5f);
            Story.probe("station_cage_closed", p.getGameProfile().name());
            // SUCCESS consumes the use; phase 2 returns PASS so the normal use still happens.
            return InteractionResult.SUCCESS;
        }
        // Phase 2 — hissing, first time only; the use itself still passes.
        if (s.has(ESCAPED) && c != null && (step == Step.CLOSED || step == Step.GRAVES)) {
            // once is true only the first time, so later uses stay silent.
            if (s.once("station_cage_hiss")) {
                c.getLookControl().setLookAt(p, 30, 30);
                Care.oneShot(server, c, "hiss", null);
                ModSounds.at(level, Care.mouth(c), ModSounds.GROWL, 0.9f, 1.6f);
                Story.probe("station_cage_hiss", p.getGameProfile().name());
            }
        }
        return InteractionResult.PASS;
    }

    // === Placement helpers =====================================================

    /**
     * A free standing cell around the player that their eyes can see,
     * preferring the side opposite to their look and a distance near 1.4;
     * the player's own position if none fits.
     */
    static Vec3 behind(ServerLevel level, ServerPlayer near, Vec3 look) {
        Vec3 best = null;
        double bestScore = -9;
        for (double r : new double[]{1.4, 1.1, 1.8, 2.2}) {
            for (int k = 0; k < 16; k++) {
                double a = k * Math.PI / 8;
                Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 p = near.position().add(d.scale(r));
                BlockPos f = BlockPos.containing(p.x, near.getY() + 0.1, p.z);
                // A cell needs free feet and head space, solid ground below, and must not be the
                // player's own cell.
                if (f.equals(near.blockPosition())
                        || !level.getBlockState(f).getCollisionShape(level, f).isEmpty()
                        || !level.getBlockState(f.above()).getCollisionShape(level, f.above()).isEmpty()
                        || level.getBlockState(f.below()).getCollisionShape(level, f.below()).isEmpty()) {
                    continue;
                }
                Vec3 at = Vec3.atBottomCenterOf(f);
                // The ray from the eyes to 0.8 above the cell must reach it unblocked.
                if (level.clip(new ClipContext(near.getEyePosition(), at.add(0, 0.8, 0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, near)).getType()
                        != HitResult.Type.MISS) {
                    continue;
                }
                // Directly behind at 1.4 scores 1.0, behind at 1.8 scores 0.88, sideways at 1.4
                // scores 0. Ties keep the earlier cell, and -9 is below any reachable score.
                double score = -(d.x * look.x + d.z * look.z) - Math.abs(r - 1.4) * 0.3;
                if (score > bestScore) {
                    bestScore = score;
                    best = at;
                }
            }
        }
        return best != null ? best : near.position();
    }

    /** A free cell on solid ground within 2 blocks of {@code at} for a creature to stand at. */
    static Vec3 standNear(ServerLevel level, BlockPos at) {
        // Only straight lines out from at are tried, radius 1 before 2, and a higher cell before a
        // lower one. The first fit wins.
        for (int r = 1; r <= 2; r++) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos q = at.relative(d, r);
                for (int dy = 1; dy >= -1; dy--) {
                    BlockPos f = q.above(dy);
                    if (level.getBlockState(f).getCollisionShape(level, f).isEmpty()
                            && level.getBlockState(f.above()).getCollisionShape(level, f.above()).isEmpty()
                            && !level.getBlockState(f.below()).getCollisionShape(level, f.below()).isEmpty()) {
                        return Vec3.atBottomCenterOf(f);
                    }
                }
            }
        }
        return null;
    }

    // === Graves ============================================================

    /**
     * Three graves in a row beside the station: behind it first, then to
     * either side, nearest rows first, only where the natural ground is level.
     */
    static void placeGraves(ServerLevel level, StorySession s, Direction facing) {
        // Box corners are preferred; house corners are the fallback.
        BlockPos a = s.place("station_box_a") != null ? s.place("station_box_a") : s.place("station_house_a");
        BlockPos b = s.place("station_box_b") != null ? s.place("station_box_b") : s.place("station_house_b");
        if (a == null || b == null) {
            return;
        }
        int minX = Math.min(a.getX(), b.getX());
        int maxX = Math.max(a.getX(), b.getX());
        int minZ = Math.min(a.getZ(), b.getZ());
        int maxZ = Math.max(a.getZ(), b.getZ());
        Direction back = facing.getOpposite();
        // The first side and offset, from 2 to 6, that yields a full row is used;
        // station_grave_0..2 are only written on success.
        for (Direction side : new Direction[]{back, facing.getClockWise(), facing.getCounterClockWise()}) {
            for (int off = 2; off <= 6; off++) {
                List<BlockPos> row = row(level, side, off, minX, maxX, minZ, maxZ);
                if (row != null) {
                    for (int i = 0; i < 3; i++) {
                        grave(level, row.get(i), i, side);
                        s.place(GRAVE + i, row.get(i));
                    }
                    Story.probe("graves_placed", row.get(1).toShortString() + " side=" + side.getName());
                    return;
                }
            }
        }
        Story.probe("graves_placed", "none (no level ground around the station)");
    }

    /** Three grave cells on the line {@code off} blocks out on {@code side},
     *  or null where the ground is not level, natural and free. */
    static List<BlockPos> row(ServerLevel level, Direction side, int off,
                              int minX, int maxX, int minZ, int maxZ) {
        // Integer division truncates toward zero, e.g. (-5 + -2) / 2 = -3.
        int cx = (minX + maxX) / 2;
        int cz = (minZ + maxZ) / 2;
        // E.g. side EAST, box x 0..4, z 0..6, off 2 gives x0 = 6, z0 = 3; along is SOUTH, so the
        // graves sit at z = 1, 3 and 5.
        int x0 = side == Direction.EAST ? maxX + off : side == Direction.WEST ? minX - off : cx;
        int z0 = side == Direction.SOUTH ? maxZ + off : side == Direction.NORTH ? minZ - off : cz;
        // graves two blocks apart along the row
        Direction along = side.getClockWise();
        List<BlockPos> out = new ArrayList<>();
        Integer y = null;
        for (int i = -1; i <= 1; i++) {
            int x = x0 + along.getStepX() * i * 2;
            int z = z0 + along.getStepZ() * i * 2;
            // A y of 0 is enough to ask whether the column's chunk is loaded.
            if (!level.isLoaded(new BlockPos(x, 0, z))) {
                return null; // skip unloaded chunks
            }
            int gy = Story.groundY(level, x, z);
            BlockPos top = new BlockPos(x, gy, z);
            BlockState ground = level.getBlockState(top.below());
            // the cell for the cross must be level and free as well
            BlockPos cross = top.relative(side);
            // the foot cell of the second slab, one step toward the station
            BlockPos foot = top.relative(side.getOpposite());
            // The grave cell, its cross cell one step out on side, and all three graves must share
            // one ground height; the foot cell one step in must be free over natural ground at that
            // height (it may lie under the station's roof overhang).
            if (!SiteFinder.naturalGround(ground) || !ground.getFluidState().isEmpty()
                    || !level.getBlockState(top).getFluidState().isEmpty()
                    || !free(level, top) || !free(level, top.above())
                    || Story.groundY(level, cross.getX(), cross.getZ()) != gy
                    || !SiteFinder.naturalGround(level.getBlockState(cross.below()))
                    || !free(level, cross) || !free(level, cross.above())
                    || !SiteFinder.naturalGround(level.getBlockState(foot.below()))
                    || !free(level, foot)
                    || (y != null && y != gy)) {
                return null;
            }
            y = gy;
            out.add(top);
        }
        // Any failure returns null, so a returned row always has exactly three cells.
        return out;
    }

    /** Passable for a slab: air, or a replaceable block without fluid. */
    static boolean free(ServerLevel level, BlockPos p) {
        BlockState st = level.getBlockState(p);
        return st.isAir() || (st.canBeReplaced() && st.getFluidState().isEmpty());
    }

    /**
     * Graves take mound blocks in turn by n % 3.
     */
    static final Block[] MOUND = {Blocks.COARSE_DIRT, Blocks.PODZOL, Blocks.ROOTED_DIRT};

    /** One grave: two mud-brick slabs on a dirt mound, a spruce fence with a
     *  standing sign on top facing back along the grave, and the sign text
     *  from the localization file. */
    static void grave(ServerLevel level, BlockPos top, int n, Direction away) {
        // Slab pair runs from top toward the station; the fence and sign are on the away side.
        // E.g. away EAST puts the foot west of top and the sign facing west.
        BlockPos foot = top.relative(away.getOpposite());
        for (BlockPos q : new BlockPos[]{top, foot}) {
            level.setBlock(q.below(), MOUND[n % MOUND.length].defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(q, Blocks.MUD_BRICK_SLAB.defaultBlockState(), Block.UPDATE_ALL);
        }
        BlockPos cross = top.relative(away);
        level.setBlock(cross, Blocks.SPRUCE_FENCE.defaultBlockState(), Block.UPDATE_ALL);
        BlockPos board = cross.above();
        level.setBlock(board,
                Blocks.SPRUCE_SIGN.defaultBlockState()
                        .setValue(StandingSignBlock.ROTATION, RotationSegment.convertToSegment(away.getOpposite())), Block.UPDATE_ALL);
        // n counts from 0, so grave 0 reads keys weraisedamonster.grave.1.1 to .3.
        String k = "weraisedamonster.grave." + (n + 1) + ".";
        Lore.signText(level, board, true, new String[]{k + "1", k + "2", k + "3"});
    }

    /** Builds one grave facing north, for tests. */
    public static void graveForTest(ServerLevel level, BlockPos top, int n) {
        grave(level, top, n, Direction.NORTH);
    }

    // === Debug ==============================================================

    static String describe(StorySession s) {
        Step st = step(s);
        return String.format(Locale.ROOT, "step=%s closed=%b escaped=%b",
                st == null ? "-" : st.name().toLowerCase(Locale.ROOT),
                s.has(CLOSED), s.has(ESCAPED));
    }
}
