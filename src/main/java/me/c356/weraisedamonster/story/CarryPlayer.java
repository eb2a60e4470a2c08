package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.c356.weraisedamonster.animation.Pose;
import me.c356.weraisedamonster.animation.RigAsset;
import me.c356.weraisedamonster.assets.AssetIds;
import me.c356.weraisedamonster.assets.ServerRigs;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The stage-4 carry scene: she walks up to a parent, picks him up, carries him
 * to a spot (or out through a door when he is indoors), sets him down and walks
 * off.
 *
 * <p>The set-down spot is chosen by search and checked to be survivable on the
 * parent's health before it is used; when no spot is found she sets him down
 * near where she is.
 */
public final class CarryPlayer {
    private CarryPlayer() {
    }

    static final String OWNER = "carry";
    static final String TO = "s4_carry_to";
    static final String STEP = "s4_carry_step";
    static final String T0 = "s4_carry_t0";
    static final String SPOT = "s4_carry_spot";
    static final String STAND = "s4_carry_stand";
    static final String AT = "s4_carry_at";
    static final String DONE = "s4_carry_done";
    static final String WHY = "s4_carry_why";
    static final String SINCE = "s4_carry_since";
    static final String LAND = "s4_carry_land_";
    static final String TRIES = "s4_carry_tries";
    static final String INDOOR = "s4_carry_indoor";
    static final String GAPPED = "s4_carry_gapped";
    /** Unreachable attempts before the scene is given up. */
    static final int MAX_TRIES = 3;

    /** Delay after scheduling before the scene may start. */
    static final int SCENE_AFTER_SECONDS = 75;
    /** Ticks of approaching before she may close the gap from behind. */
    static final long APPROACH_TICKS = 160L;
    static final int SEARCH = 10;
    /** Ticks a parent stays protected after being set down. */
    static final long LANDING_TICKS = 40L;
    static final double BLEND_MAX_FLAT = 2.0;
    static final double BLEND_MAX = 4.5;
    /** Distance the set-down blend had to bridge when it began. */
    static double blendStart;
    static final String BLEND_CUT = "s4_carry_blend_cut";
    static final double MAX_REACH = 48.0;

    static long T(double seconds) {
        return MonsterConfig.ticks(seconds);
    }

    static void schedule(StorySession s, long now) {
        s.setTimer(AT, now + T(SCENE_AFTER_SECONDS));
        // Rescheduling clears both DONE and the retry count, so the scene can run again.
        s.flags.remove(DONE);
        s.clearTimer(TRIES);
    }

    enum Step { APPROACH, PICK, WALK, PUT, LEAVE }

    public static boolean active(StorySession s) {
        // A negative step timer means no carry is running.
        return s.timer(STEP) >= 0;
    }

    static Step step(StorySession s) {
        long k = s.timer(STEP);
        // The step lives in a timer as the enum ordinal. A negative or out-of-range value reads as
        // no step.
        return k < 0 || k >= Step.values().length ? null : Step.values()[(int) k];
    }

    static void setStep(StorySession s, Step st, long now) {
        s.setTimer(STEP, st.ordinal());
        s.setTimer(T0, now);
        s.setDirty();
    }

    /** While held, being set down, or just landed. */
    public static boolean protectedNow(StorySession s, ServerPlayer p) {
        if (p == null) {
            return false;
        }
        // Only one landed parent is tracked at a time. A second landing replaces the first, and
        // the first parent loses his protection early.
        if (p.getUUID().equals(landed) && p.level().getGameTime() < landedUntil) {
            return true;
        }
        return carrying(s, p.getUUID());
    }

    /** Held from the moment the pick-up begins until the set-down is done. */
    static boolean carrying(StorySession s, UUID id) {
        Step st = step(s);
        return id != null && id.equals(s.ref(TO)) && st != null
                && st != Step.APPROACH && st != Step.LEAVE;
    }

    /**
     * With no creature, any running carry is released so the parent is not left held.
     */
    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (c == null) {
            if (active(s)) {
                release(server, s, now, null, Story.player(server, s.ref(TO)), "no creature");
            }
            return;
        }
        if (active(s)) {
            stepTick(server, s, now, c);
            return;
        }
        // Checked once a second, on ticks divisible by 20.
        if (now % 20 != 0 || s.has(DONE) || !s.due(AT, now) || !free(server, s, c, now)) {
            return;
        }
        if (!Beats.ready(server, s, now, Beat.CARRY)) {
            return;
        }
        ServerPlayer p = nearestParent(server, s, c);
        if (p != null && start(server, s, now, c, p, "scene")) {
            Beats.began(s, Beat.CARRY, now);
        }
    }

    static boolean free(MinecraftServer server, StorySession s, PodkidyshEntity c, long now) {
        // Only when nothing else holds her: no order, no sleep window, no eating,
        // no trap sabotage, no family count, no flag 4, and she is following.
        return Orders.current(s) == null && !SleepWindow.active(s)
                && !s.has("s4_eating") && !s.has("trap_sabotage")
                && !FamilyCount.active(s) && !c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)
                && c.mode() == PodkidyshEntity.Mode.FOLLOW
                && !Care.storyAction(c, now);
    }

    static ServerPlayer nearestParent(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        List<ServerPlayer> ps = new ArrayList<>();
        for (ServerPlayer p : Orders.addressees(server, s)) {
            // Parents inside the house are skipped, so only parents outside can be picked.
            if (p.level() == c.level() && !House.inside(server, p)) {
                ps.add(p);
            }
        }
        return Story.nearest(ps, c.position());
    }

    /** Start now, without waiting for the schedule. */
    static boolean now(MinecraftServer server, StorySession s) {
        PodkidyshEntity c = Story.creature(server, s);
        if (s.state != StoryState.S4 || c == null || active(s)) {
            return false;
        }
        ServerPlayer p = nearestParent(server, s, c);
        return p != null && start(server, s, Story.now(server), c, p, "scene");
    }

    static boolean start(MinecraftServer server, StorySession s, long now,
            PodkidyshEntity c, ServerPlayer p, String why) {
        // Only a stage-4 creature in the same level as the parent can carry.
        if (c == null || p == null || c.level() != p.level() || active(s) || c.stage() != 4) {
            return false;
        }

        // A parent more than 48 blocks away does not start a scene.
        if (c.distanceTo(p) > 48) {
            return false;
        }
        ServerLevel level = (ServerLevel) c.level();
        // The target is set before the step, since carrying() matches on it.
        s.ref(TO, p.getUUID());
        s.flags.remove(GAPPED);
        s.text(WHY, why);
        s.places.remove(SPOT);
        s.places.remove(STAND);
        s.setTimer(SINCE, now);
        setStep(s, Step.APPROACH, now);
        // The shared walk state from any earlier carry is reset.
        path = List.of();
        walked = 0;
        Pet.cancelEating(server, s, c);
        c.clearAction();
        c.goTo(OWNER, p.position(), 1.3, r -> {
        }, level.getGameTime() + 2400);
        Tension.sceneStarted(s, now);
        Story.probe("carry_start", String.format(Locale.ROOT, "%s why=%s%s",
                p.getGameProfile().name(), why,
                level.canSeeSky(p.blockPosition().above()) ? "" : " indoors"));
        return true;
    }

    static void stepTick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        Step st = step(s);
        ServerPlayer p = Story.player(server, s.ref(TO));
        ServerLevel level = (ServerLevel) c.level();
        if (st == Step.LEAVE) {
            // LEAVE ends after 120 ticks (6 s), or earlier once she is no longer in GOTO mode,
            // which means her walk-off goal has ended.
            if (now - s.timer(T0) > 120 || c.mode() != PodkidyshEntity.Mode.GOTO) {
                finish(server, s, now, c);
            }
            return;
        }
        if (p == null || !p.isAlive() || p.level() != level || p.isSpectator()) {
            release(server, s, now, c, p, p == null ? "left"
                    : !p.isAlive() ? "death" : "dimension");
            return;
        }

        long since = now - s.timer(T0);
        switch (st) {
            case APPROACH -> {
                // Close enough to take hold: pick him up.
                if (c.distanceTo(p) <= 1.9) {
                    pickUp(server, s, now, c, p);
                    return;
                }
                // After approaching a while, she may close the gap once, behind
                // him, while nobody is watching her.
                if (since >= APPROACH_TICKS && since % 10 == 0 && !s.has(GAPPED)
                        && Sight.unseen(Story.watchers(server), c.getBoundingBox().inflate(.3))) {
                    Vec3 behind = SiteFinder.standBehind(level, p, c, 180, Story.watchers(server));
                    if (behind != null && level.noCollision(c, c.getDimensions(c.getPose())
                            .makeBoundingBox(behind).deflate(1.0e-3))) {
                        c.teleportTo(behind.x, behind.y, behind.z);
                        c.getNavigation().stop();
                        s.once(GAPPED);
                        Story.probe("carry_gap", "behind " + p.getGameProfile().name()
                                + " at " + BlockPos.containing(behind).toShortString());
                    }
                }
                // A parent she cannot reach is let go, not waited on forever.
                if (since > APPROACH_TICKS * 2) {
                    release(server, s, now, c, p, "unreachable");
                    return;
                }
                // Refresh the goal every half second; once she has been coming a
                // while and has not closed the gap, aim at open ground behind him.
                if (now % 10 == 0) {
                    // After she closes the gap, or before APPROACH_TICKS, she heads for him
                    // directly.
                    Vec3 goal = since >= APPROACH_TICKS && !s.has(GAPPED)
                            ? behindOutside(level, p) : null;
                    c.goTo(OWNER, goal != null ? goal : p.position(), 1.3, r -> {
                    }, level.getGameTime() + 2400);
                }
            }
            case PICK -> {
                // Face him, and once the lift is under way hold him at the socket.
                float t = since / 20f;
                CowWatch.face(c, p.position());
                if (t >= 0.456f) {
                    holdSafe(p, socket(c, "pick_up", Math.min(t, clipSeconds("pick_up"))), c.position());
                }
                if (t >= clipSeconds("pick_up")) {
                    startWalk(server, s, now, c, p);
                }
            }
            case WALK -> walk(server, s, now, c, p, since);
            case PUT -> put(server, s, now, c, p, since / 20f);
            default -> {
            }
        }
    }

    static void pickUp(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, ServerPlayer p) {

        if (p.isPassenger()) {
            p.stopRiding();
        }
        if (p.isSleeping()) {
            p.stopSleeping();
        }
        ServerLevel level = (ServerLevel) c.level();

        // Under a roof no spot is searched; she walks him outside instead.
        boolean indoors = !level.canSeeSky(BlockPos.containing(p.getEyePosition()).above());
        BlockPos[] spot = indoors ? null : findSpot(level, c, p);

        if (indoors) {
            s.once(INDOOR);
        }
        if (spot != null) {
            s.place(SPOT, spot[0]);
            s.place(STAND, spot[1]);
        }

        c.getNavigation().stop();
        // She stays put during the pick-up, with a 2400-tick (two-minute) limit.
        c.hold(OWNER, PodkidyshEntity.Mode.STAY, level.getGameTime() + 2400);
        CowWatch.face(c, p.position());
        c.playAction("pick_up", false);

        setStep(s, Step.PICK, now);

        Orders.issueWord(server, s, Orders.Kind.CARRY, p, 1800, now);
        Story.probe("carry_grab", p.getGameProfile().name()
                + " spot=" + (spot == null ? "-" : spot[0].toShortString()
                + " stand=" + spot[1].toShortString()) + (indoors ? " indoor" : ""));
    }

    /** The walk path, built once when the walk starts. */
    private static List<Vec3> path = List.of();
    /**
     * Distance covered along the path, in blocks.
     */
    private static double walked;

    /** Builds the walk path to the stand spot, or out through a door when indoors. */
    static void startWalk(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, ServerPlayer p) {
        if (s.has(INDOOR)) {
            // No spot indoors: walk him out through the nearest door if there is
            // one, otherwise put him down on the floor where he is.
            List<Vec3> out = throughDoor((ServerLevel) c.level(), c, null);
            if (out != null) {
                path = out;
                // Put down at the end of the path, outside the door.
                BlockPos ground = BlockPos.containing(path.getLast());
                s.place(SPOT, ground);
                s.place(STAND, ground);
                Story.probe("carry_through_door", "indoor, down outside at " + ground.toShortString());
            } else {
                // No door: down on the floor.
                path = List.of(c.position(), c.position());
                Vec3 floor = NightTwo.floorBelow(p, p.position(), 6);
                BlockPos ground = BlockPos.containing(floor != null ? floor : p.position());
                s.place(SPOT, ground);
                s.place(STAND, ground);
                Story.probe("carry_through_door", "no door: down on the floor");
                if (Story.testProbe != null)
                    Story.probe("carry_no_door_why", ExteriorDoors.explain(c, 12));
            }
            walked = 0;
            setStep(s, Step.WALK, now);
            c.playAction("carry_walk", true);
            Story.probe("carry_walk", String.format(Locale.ROOT, "%.1f blocks, %.0f s",
                    NightTwo.pathLength(path), CarryRules.walkSeconds(NightTwo.pathLength(path))));
            return;
        }
        BlockPos stand = s.place(STAND);
        Vec3 target;
        if (stand != null) {
            target = Vec3.atBottomCenterOf(stand);
        } else {
            // No spot: six blocks further away from home.
            Vec3 away = c.position().subtract(Vec3.atCenterOf(Story.home(server, s))).multiply(1, 0, 1);
            // With no horizontal offset from home, the direction falls back to +X so normalize()
            // is not called on a zero vector.
            away = away.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : away.normalize();
            target = Vec3.atBottomCenterOf(Story.ground((ServerLevel) c.level(),
                    c.getX() + away.x * 6, c.getZ() + away.z * 6));
        }
        path = NightTwo.route(c, target);
        // A route ending more than 1.5 blocks from the target counts as failed, and a path through
        // a door is tried instead.
        if (path.getLast().distanceTo(target) > 1.5) {
            List<Vec3> viaDoor = throughDoor((ServerLevel) c.level(), c, target);
            if (viaDoor != null) {
                path = viaDoor;
                // When the door path still ends short of the target, set him down
                // where it actually ends.
                if (path.getLast().distanceTo(target) > 1.5) {
                    BlockPos ground = BlockPos.containing(path.getLast());
                    s.place(SPOT, ground);
                    s.place(STAND, ground);
                }
                Story.probe("carry_through_door", BlockPos.containing(viaDoor.get(2)).toShortString());
            }
        }
        walked = 0;
        setStep(s, Step.WALK, now);
        c.playAction("carry_walk", true);
        Story.probe("carry_walk", String.format(Locale.ROOT, "%.1f blocks, %.0f s",
                NightTwo.pathLength(path), CarryRules.walkSeconds(NightTwo.pathLength(path))));
    }

    /** Open-sky ground five to ten blocks behind the parent, near his height, or null. */
    static Vec3 behindOutside(ServerLevel level, ServerPlayer p) {
        Vec3 back = p.getViewVector(1).multiply(1, 0, 1);
        if (back.lengthSqr() < 1.0e-4) {
            return null;
        }
        back = back.normalize();
        for (int r = 5; r <= 10; r++) {
            Vec3 b = p.position().subtract(back.scale(r));
            BlockPos g = Story.ground(level, b.x, b.z);
            if (Math.abs(g.getY() - p.getY()) <= 2 && level.canSeeSky(g)
                    && level.getFluidState(g).isEmpty()) {
                return Vec3.atBottomCenterOf(g);
            }
        }
        return null;
    }

    /**
     * A path through the nearest exterior door: to the inside threshold, through
     * the door and out, then either on to {@code target} or, with no target, to
     * the first ground outside (preferring open sky). Null when there is no door
     * or its sides cannot be found.
     */
    static List<Vec3> throughDoor(ServerLevel level, PodkidyshEntity c, Vec3 target) {
        BlockPos door = ExteriorDoors.nearest(c, 12);
        if (door == null) {
            return null;
        }
        BlockPos[] io = ExteriorDoors.sides(c, door);
        if (io == null) {
            return null;
        }
        BlockPos in = io[0];
        BlockPos out = io[1];
        // The door's outward direction is taken from the inside side toward the outside side.
        Direction outDir = Direction.getApproximateNearest(out.getX() - in.getX(), 0,
                out.getZ() - in.getZ());

        List<Vec3> pts = new ArrayList<>();
        pts.add(c.position());
        // To the inside threshold, then through the door and out.
        List<Vec3> toDoor = NightTwo.route(c, Vec3.atBottomCenterOf(in));
        for (int i = 1; i < toDoor.size(); i++) {
            pts.add(toDoor.get(i));
        }
        pts.add(Vec3.atBottomCenterOf(in));
        pts.add(Vec3.atBottomCenterOf(door));
        pts.add(Vec3.atBottomCenterOf(out));

        if (target == null) {
            // Up to three steps out: the first ground found, or the first one
            // under open sky.
            BlockPos put = null;
            int steps = 1;
            for (int k = 1; k <= 3; k++) {
                BlockPos q = out.relative(outDir, k);
                // Scanning stops at the first blocked column or headroom, so the put point never
                // lies past a wall.
                if (!ExteriorDoors.free(level, q) || !ExteriorDoors.free(level, q.above())) {
                    break;
                }
                BlockPos g = groundNear(level, q);
                if (g == null) {
                    // A column with no ground is skipped, but the scan goes on outward.
                    continue;
                }
                if (put == null) {
                    put = g;
                    steps = k;
                }
                // An open-sky ground wins even after an earlier roofed one was taken.
                if (level.canSeeSky(g.above())) {
                    put = g;
                    steps = k;
                    break;
                }
            }
            if (put == null) {
                // Nothing standable close: one step past the threshold.
                put = out.relative(outDir);
            }
            // The in-between steps come before the put point. For example, steps = 3 adds out+1
            // and out+2, then put.
            for (int k = 1; k < steps; k++) {
                pts.add(Vec3.atBottomCenterOf(out.relative(outDir, k)));
            }
            pts.add(Vec3.atBottomCenterOf(put));
            return pts;
        }
        // She does not fit at the outside threshold: one step past it and stop.
        Vec3 outFeet = Vec3.atBottomCenterOf(out);
        // When her own box does not fit on the outside threshold, the path ends one step past it
        // and the target is given up.
        if (!level.noCollision(c, c.getBoundingBox().move(outFeet.subtract(c.position())))) {
            pts.add(Vec3.atBottomCenterOf(out.relative(outDir)));
            return pts;
        }
        // Route the rest as if from outside the door, then put her back.
        Vec3 back = c.position();
        // Route from the outside threshold by moving her there for the search and straight back;
        // the route starts at her current position, so the order is setPos, route, setPos.
        c.setPos(outFeet);
        List<Vec3> rest = NightTwo.route(c, target);
        c.setPos(back);
        for (int i = 1; i < rest.size(); i++) {
            pts.add(rest.get(i));
        }
        return pts;
    }

    /** The first walkable block at or up to two below {@code q}, or null. */
    static BlockPos groundNear(ServerLevel level, BlockPos q) {
        // Checks q and up to two blocks under it. The free check applies only below q itself.
        for (int dy = 0; dy <= 2; dy++) {
            BlockPos g = q.below(dy);
            if (ExteriorDoors.walkable(level, g, 2)) {
                return g;
            }
            // Only go down through free blocks.
            if (dy > 0 && !ExteriorDoors.free(level, g)) {
                return null;
            }
        }
        return null;
    }

    /** Blocks of air from just under {@code feet} to the first thing solid or fluid. */
    static int dropUnder(ServerLevel level, Vec3 feet) {
        // The 0.01 nudge keeps feet that sit a hair under a block top in that block. For example,
        // feet at y = 64.0 over solid y = 63 give 0.
        BlockPos base = BlockPos.containing(feet.x, feet.y + 0.01, feet.z);
        // The count is capped at 64 blocks when nothing is found below.
        for (int d = 0; d < 64; d++) {
            BlockPos u = base.below(d + 1);
            if (!level.getBlockState(u).getCollisionShape(level, u).isEmpty()
                    || !level.getFluidState(u).isEmpty()) {
                return d;
            }
        }
        return 64;
    }

    static void walk(MinecraftServer server, StorySession s, long now,
                     PodkidyshEntity c, ServerPlayer p, long since) {
        ServerLevel level = (ServerLevel) c.level();
        if (path.size() < 2) {
            path = List.of(c.position(), c.position());
        }
        if (!"carry_walk".equals(c.action())) {
            c.playAction("carry_walk", true);
        }

        // Advance along the path a fixed distance each tick and place her there.
        walked += 0.02;
        double total = NightTwo.pathLength(path);
        Vec3 at = NightTwo.pointAt(path, Math.min(walked, total));
        Vec3 ahead = NightTwo.pointAt(path, Math.min(walked + 0.5, total));
        // Settle on the ground when it is within a block and a bit of the path.
        BlockPos g = Story.ground(level, at.x, at.z);
        // She snaps to ground within 1.2 blocks of the path height; past that the path height is
        // kept.
        double y = Math.abs(g.getY() - at.y) <= 1.2 ? g.getY() : at.y;
        c.setPos(at.x, y, at.z);
        c.setDeltaMovement(Vec3.ZERO);
        // Navigation is stopped every tick so the pathfinder does not move her away from the
        // placed point.
        c.getNavigation().stop();
        if (ahead.distanceTo(at) > 1.0e-3) {
            float yaw = (float) Story.yawTo(at.x, at.z, ahead.x, ahead.z);
            c.setYRot(yaw);
            c.setYBodyRot(yaw);
            c.setYHeadRot(yaw);
        }
        // Doors half a block ahead are opened before she reaches them.
        NightTwo.openOnWay(level, BlockPos.containing(ahead));

        // Hold him at the socket of the looping walk clip, phased by time.
        float t = (float) ((since / 20.0) % Math.max(0.05, clipSeconds("carry_walk")));
        holdSafe(p, socket(c, "carry_walk", t), c.position());

        if (since % 40 == 0) {
            Story.probe("carry_step", String.format(Locale.ROOT,
                    "%.2f of %.1f blocks, feet gap %.2f%s", walked, total,
                    p.position().distanceTo(socket(c, "carry_walk", t)),
                    narrow ? " narrow" : ""));
        }

        // A walk that runs too long ends where he is: the spot moves to the
        // floor under him.
        if (since > 800 && walked < total) {
            Vec3 here = NightTwo.floorBelow(p, p.position(), 6);
            if (here == null) {
                here = NightTwo.safeFeetNear(p, p.position());
            }
            if (here != null) {
                s.place(SPOT, BlockPos.containing(here));
                s.place(STAND, BlockPos.containing(here));
            }
            Story.probe("carry_walk_cap", "put down where she is");
        }
        // Either the end of the path or the time cap ends the walk; both go to PUT.
        if (walked >= total || since > 800) {
            setStep(s, Step.PUT, now);
            // Face where she will set him down.
            BlockPos spot = s.place(SPOT);
            if (spot != null) {
                CowWatch.face(c, Vec3.atBottomCenterOf(spot));
            }
            c.playAction("put_down", false);
        }
    }

    /**
     * The set-down: blends him from the socket to the destination during the
     * put-down clip, then places him safely, says her line and walks off.
     */
    static void put(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, ServerPlayer p,
                    float t) {
        BlockPos spot = s.place(SPOT);
        BlockPos stand0 = s.place(STAND);
        // A spot whose height over the stand is not survivable falls back to the stand.
        if (spot != null && stand0 != null && !CarryRules.survivable(spot.getY() - stand0.getY(), p.getHealth())) {
            s.place(SPOT, stand0);
            spot = stand0;
        }
        Vec3 sock = socket(c, "put_down", Math.min(t, clipSeconds("put_down")));
        // Where he goes: the spot, else the floor under the socket, else where he is.
        Vec3 floor = spot != null ? null : NightTwo.floorBelow(p, sock, 6);
        Vec3 dest = spot != null ? Vec3.atBottomCenterOf(spot)
                : floor != null ? floor : p.position();
        // t is ticks over 20, so this holds only on the first two ticks of PUT (t = 0 and 0.05).
        // The distance is kept for the log line.
        if (t < .06) {
            // Remember how far the blend has to bridge.
            blendStart = sock.distanceTo(dest);
        }
        // A blend that would cover too much ground, in total or sideways, is cut
        // short once: he is put down on the floor under him instead.
        double flat = Math.hypot(sock.x - dest.x, sock.z - dest.z);
        if (t < .06 && (flat > BLEND_MAX_FLAT
                || sock.distanceTo(dest) > BLEND_MAX)
                && s.once("s4_carry_blend_cut")) {
            Vec3 near = NightTwo.floorBelow(p, p.position(), 6);
            if (near != null) {
                s.place(SPOT, BlockPos.containing(near));
                s.place(STAND, BlockPos.containing(near));
                spot = BlockPos.containing(near);
                dest = near;
            }
            Story.probe("carry_put_near", String.format(Locale.ROOT,
                    "blend %.1f blocks (%.1f sideways) > %.1f (%.1f)", blendStart, flat,
                    BLEND_MAX, BLEND_MAX_FLAT));

        }
        // For the first 0.78 s he moves from the socket toward the destination by the fraction
        // putBlend gives. He is placed for good only after that.
        if (t < 0.78f) {
            double k = CarryRules.putBlend(t, 0.78f);
            holdSafe(p, sock.add(dest.subtract(sock).scale(k)), c.position());
            return;
        }
        // No clear line to the destination: somewhere safe near where he is.
        if (!NightTwo.clearLine(p, p.position(), dest)) {
            Vec3 here = NightTwo.safeFeetNear(p, p.position());
            dest = here != null ? here : p.position();
            spot = null;
        }
        // The drop under the destination must be survivable too.
        ServerLevel lv = (ServerLevel) c.level();
        // The drop is counted from the final destination. When it is too high, the fallback
        // searches near her rather than near him.
        if (!CarryRules.survivable(dropUnder(lv, dest), p.getHealth())) {
            Vec3 near = NightTwo.safeFeetNear(p, c.position(), true);
            Story.probe("carry_put_drop", String.format(Locale.ROOT,
                    "%d blocks under %s -> %s", dropUnder(lv, dest),
                    BlockPos.containing(dest).toShortString(),
                    near == null ? "his feet" : BlockPos.containing(near).toShortString()));
            dest = near != null ? near : c.position();
            spot = null;
        }
        putSafely(p, dest);
        // A spot equal to the stand is on the ground, so it is logged as ground.
        String where = spot != null && !spot.equals(stand0) ? describe((ServerLevel) c.level(), spot) : "ground";
        Story.probe("carry_put", String.format(Locale.ROOT, "%s on %s %s, %d above the ground, blend %.1f",
                p.getGameProfile().name(), where, BlockPos.containing(dest).toShortString(),
                spot == null ? 0 : spot.getY() - (s.place(STAND) != null
                        ? s.place(STAND).getY() : spot.getY()), blendStart));
        if (Orders.active(s, Orders.Kind.CARRY)) {
            Orders.cancel(server, s);
        }
        Fx.say(c, "s4_carry", s.participant(p.getUUID()));

        // Walk seven blocks away from where he was put down.
        ServerLevel level = (ServerLevel) c.level();
        Vec3 away = c.position().subtract(dest).multiply(1, 0, 1);
        // With a zero offset from the destination, she walks off along +X.
        away = away.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : away.normalize();
        Vec3 go = Vec3.atBottomCenterOf(Story.ground(level, c.getX() + away.x * 7, c.getZ() + away.z * 7));
        setStep(s, Step.LEAVE, now);
        // The target is cleared on entering LEAVE, so carrying() is false from here on. Only the
        // landing window keeps him protected.
        s.ref(TO, null);
        c.clearAction();
        c.goTo(OWNER, go, 1.0, r -> {
        }, level.getGameTime() + 400);
    }

    /** Where she is putting him down, for the record. */
    static String describe(ServerLevel level, BlockPos spot) {
        BlockState below = level.getBlockState(spot.below());
        // Leaves or logs under the spot log as a branch; anything else logs as a roof.
        return below.is(BlockTags.LEAVES) ? "branch"
                : below.is(BlockTags.LOGS) ? "branch" : "roof";
    }

    /** The parent is down and she has walked off; nothing holds her now. */
    static void finish(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // clear() runs first, and DONE is set afterwards so it stays set.
        clear(s);
        NightTwo.closeOpenedSoon(server);
        s.once(DONE);
        if (c != null) {
            c.clearAction();
            ServerPlayer m = Story.mama(server, s, c.position());
            c.releaseOrFollow(OWNER, m != null ? m.getUUID() : s.favorite);
        }
        Story.probe("carry_done", "");
    }

    static void clear(StorySession s) {
        s.clearTimer(STEP);
        s.clearTimer(T0);
        s.clearTimer(SINCE);
        s.ref(TO, null);
        s.places.remove(SPOT);
        s.places.remove(STAND);
        s.text(WHY, null);
        s.flags.remove(GAPPED);
        s.flags.remove(INDOOR);
        s.flags.remove(BLEND_CUT);
        path = List.of();
        walked = 0;
        s.setDirty();
    }

    static void release(MinecraftServer server, StorySession s, long now, PodkidyshEntity c,
                        ServerPlayer p, String why) {
        // A parent who left while held is set down when he next joins.
        UUID id = s.ref(TO);
        // The landing flag is keyed per parent UUID. onJoin() consumes it when he comes back.
        if (id != null && carrying(s, id) && (p == null || p.hasDisconnected() || "disconnect".equals(why))) {
            s.once(LAND + id);
        }

        // Read the scene reason before clear() below wipes it; after clear() it would always read
        // as no penalty.
        boolean penalty = "penalty".equals(s.text(WHY));
        // Work out whether he is held before clear() drops the target; carrying() is false for
        // everyone afterwards.
        boolean held = p != null && carrying(s, p.getUUID());
        if (held && p.isAlive()) {
            // The floor under him first, then the floor under her if the line to
            // her is clear, then where he is.
            Vec3 to = NightTwo.floorBelow(p, p.position(), 8);
            if (to == null && c != null && p.level() == c.level()
                    && NightTwo.clearLine(p, p.position(), c.position())) {
                to = NightTwo.floorBelow(p, c.position(), 4);
            }
            putSafely(p, to != null ? to : p.position());
        }
        NightTwo.closeOpenedSoon(server);
        if (Orders.active(s, Orders.Kind.CARRY)) {
            Orders.cancel(server, s);
        }
        clear(s);

        // An unreachable parent is retried later, up to MAX_TRIES times.
        if ("unreachable".equals(why) && !penalty) {
            // A negative reading counts as zero tries. Tries 1 and 2 reschedule, and the third
            // marks the scene done.
            int tries = (int) Math.max(0, s.timer(TRIES)) + 1;
            s.setTimer(TRIES, tries);
            if (tries >= MAX_TRIES) {
                s.once(DONE);
            } else {
                // The retry comes 45 to 60 seconds later, since nextInt(16) gives 0 to 15.
                s.setTimer(AT, now + T(45 + StoryDirector.RND.nextInt(16)));
            }
        } else if (!penalty) {
            s.once(DONE);
        }

        if (c != null) {
            c.clearAction();
            ServerPlayer m = Story.mama(server, s, c.position());
            c.releaseOrFollow(OWNER, m != null ? m.getUUID() : s.favorite);
        }
        Story.probe("carry_release", why + (p != null ? " " + p.getGameProfile().name() : ""));

        // A penalty carry that could not reach him takes an animal instead, or
        // failing that a peck.
        if (penalty && "unreachable".equals(why) && c != null && p != null
                && !Orders.Penalties.takeAnimal(server, s, c, p)) {
            Participant part = s.participant(p.getUUID());
            Orders.Penalties.peck(server, s, c, p, part, 2f, false, 4);
        }
    }

    public static void gone(MinecraftServer server, UUID id, String why) {
        StorySession s = StorySession.get(server);
        if (active(s) && id != null && id.equals(s.ref(TO))) {
            release(server, s, Story.now(server), Story.creature(server, s),
                    Story.player(server, id), why);
        }
    }

    /** Damage to the carried parent drops him a tick later. */
    public static void hurtWhileCarried(MinecraftServer server, ServerPlayer p) {
        StorySession s = StorySession.get(server);
        if (carrying(s, p.getUUID())) {
            // One tick later the carry may already have ended, so it is checked again before
            // releasing.
            Scheduler.after(server, 1, () -> {
                if (carrying(s, p.getUUID())) {
                    release(server, s, Story.now(server), Story.creature(server, s), p, "damage");
                }
            });
        }
    }

    /** Cancels a carry left running in a loaded session. */
    static void recover(MinecraftServer server, StorySession s, List<String> fixed) {
        if (!active(s)) {

            return;
        }
        UUID id = s.ref(TO);

        // A parent held at the time is set down when he is next here.
        if (id != null && carrying(s, id)) {
            s.once(LAND + id);
        }
        clear(s);
        s.once(DONE);
        fixed.add("carry cancelled");
        // If he is online at recovery, he is set down at once instead of on his next join.
        ServerPlayer p = id != null ? Story.player(server, id) : null;
        if (p != null) {
            onJoin(server, s, p);
        }

    }

    /** Sets down a parent who left while being carried. */
    public static void onJoin(MinecraftServer server, StorySession s, ServerPlayer p) {
        // remove() returns true only when the flag was present, so each landing is applied once.
        if (!s.flags.remove(LAND + p.getUUID())) {
            return;
        }
        s.setDirty();
        Vec3 floor = NightTwo.floorBelow(p, p.position(), 8);
        if (floor != null) {
            putSafely(p, floor);
        } else {
            // With no floor within eight blocks he is not moved; he only gets the landing
            // protection.
            landing(p);
        }

        Story.probe("carry_landed", p.getGameProfile().name() + " "
                + BlockPos.containing(p.position()).toShortString());
    }

    /** Teleports him through his connection, keeping his view rotation, and clears fall distance. */
    static void hold(ServerPlayer p, Vec3 feet) {
        // Position is absolute with zero motion; pitch and yaw are relative with zero delta, so
        // his view does not turn.
        p.connection.teleport(
                new net.minecraft.world.entity.PositionMoveRotation(feet, Vec3.ZERO, 0, 0),
                java.util.EnumSet.of(
                        net.minecraft.world.entity.Relative.X_ROT,
                        net.minecraft.world.entity.Relative.Y_ROT));
        p.resetFallDistance();
    }

    /** Whether the last {@link #holdSafe} could not hold him at the socket itself. */
    static boolean narrow;

    /**
     * Hold at the socket when he fits there and the way is clear; otherwise try
     * points toward her, then slightly up, then at her height, and if none works
     * leave him where he is.
     */
    static void holdSafe(ServerPlayer p, Vec3 feet, Vec3 center) {
        Vec3 from = p.position();
        // The socket is used only when he fits there and the line from where he is now is clear.
        // Otherwise narrow is set and shows in the walk log.
        narrow = !NightTwo.fitsPlayer(p, feet) || !NightTwo.clearLine(p, from, feet);
        if (!narrow) {
            hold(p, feet);
            return;
        }

        // Sideways toward her first.
        Vec3 flat = new Vec3(center.x, feet.y, center.z);
        for (double k : new double[]{.35, .7, 1.0}) {
            Vec3 q = feet.lerp(flat, k);
            if (NightTwo.fitsPlayer(p, q) && NightTwo.clearLine(p, from, q)) {
                hold(p, q);
                return;
            }
        }

        // Up a little.
        for (double up : new double[]{.3, .6}) {
            Vec3 q = feet.add(0, up, 0);
            if (NightTwo.fitsPlayer(p, q) && NightTwo.clearLine(p, from, q)) {
                hold(p, q);
                return;
            }
        }

        // At her feet height.
        for (double k : new double[]{.0, .5, 1.0}) {
            Vec3 q = feet.lerp(flat, k);
            q = new Vec3(q.x, center.y, q.z);
            if (NightTwo.fitsPlayer(p, q) && NightTwo.clearLine(p, from, q)) {
                hold(p, q);
                return;
            }
        }

        // When no point works he stays where he is. His fall distance is still reset, so the drops
        // between holds do not add up.
        p.resetFallDistance();
    }

    /** Protects a parent just set down for a short while. */
    public static void landing(ServerPlayer p) {
        landed = p.getUUID();
        landedUntil = p.level().getGameTime() + LANDING_TICKS;
    }

    /** Set down where wanted if he fits; otherwise at safe feet nearby. */
    static void putSafely(ServerPlayer p, Vec3 want) {
        // When he does not fit at the wanted point and nothing safe is found nearby, he is left
        // where he is, with fall distance reset.
        Vec3 safe = NightTwo.fitsPlayer(p, want) ? want : NightTwo.safeFeetNear(p, want, true);
        if (safe != null) {
            hold(p, safe);
        } else {
            p.resetFallDistance();
        }
        landing(p);
    }

    /** The parent last set down, and until when he stays protected. */
    private static UUID landed;
    private static long landedUntil;

    /** Length of a stage-4 clip in seconds. */
    static float clipSeconds(String clip) {
        return ServerRigs.clipSeconds(AssetIds.stage(4), clip, 1.2f);
    }

    /** The rig's carry socket at a clip time, in world space; a point ahead of her when the rig lacks it. */
    static Vec3 socket(PodkidyshEntity c, String clip, float t) {
        RigAsset rig = ServerRigs.rigOrNull(AssetIds.stage(4));
        int n = rig == null ? -1 : rig.findNode("socket_carry");
        if (n >= 0 && rig.clip(clip) != null) {
            Pose pose = new Pose(rig).sample(rig.clip(clip), t).computeGlobals();
            Vector3f local = pose.global(n).getTranslation(new Vector3f());
            // Local rig offsets turn about Y by the negated body yaw to match the world. The
            // result is offset from her feet, not her eyes.
            Vector3f world = new Matrix4f().rotateY((float) Math.toRadians(-c.yBodyRot))
                    .transformPosition(local);
            return c.position().add(world.x, world.y, world.z);
        }
        // Without the socket node or the clip, the hold point is one block ahead of her body
        // facing and 0.8 up.
        Vec3 look = Vec3.directionFromRotation(0, c.yBodyRot);
        return c.position().add(look.scale(1.0)).add(0.0, 0.8, 0.0);
    }

    /**
     * The best raised spot near the parent to set him on, with the ground she
     * stands on beside it, or null. Spots must be supported, clear, dry, free of
     * hazards and survivable; a walk of about six blocks and a low lift score best.
     */
    static BlockPos[] findSpot(ServerLevel level, PodkidyshEntity c, ServerPlayer p) {
        BlockPos at = p.blockPosition();
        BlockPos[] best = null;
        double bestScore = Double.MAX_VALUE;
        // The box is 21 by 15 by 21, about 6,600 positions, from two below his feet to twelve
        // above.
        for (BlockPos q : BlockPos.betweenClosed(at.offset(-10, -2, -10), at.offset(10, 12, 10))) {
            if (!level.isLoaded(q)) {
                continue;
            }
            BlockState below = level.getBlockState(q.below());
            // Leaves count as support even though they are not sturdy on top.
            boolean support = below.isFaceSturdy(level, q.below(), Direction.UP)
                    || below.is(BlockTags.LEAVES);
            if (!support || !air(level, q) || !air(level, q.above())) {
                continue;
            }
            BlockPos stand = standBeside(level, c, q);
            if (stand == null) {
                continue;
            }
            // Both the raise over her stand and the drop to the lowest ground
            // around the spot must be survivable.
            int raise = q.getY() - stand.getY();
            boolean fluid = !level.getFluidState(q).isEmpty()
                    || !level.getFluidState(q.below()).isEmpty()
                    || !level.getFluidState(q.above()).isEmpty();
            // The drop is measured to the lowest ground within three columns. A high spot beside a
            // cliff fails even when her stand is close below it.
            int drop = q.getY() - lowestGround(level, q, 3);
            if (!CarryRules.safeSpot(support, true, true, fluid, raise)
                    || !CarryRules.survivable(Math.max(raise, drop), p.getHealth())) {
                continue;
            }
            if (BlockFits.hazard(level.getBlockState(q)) || BlockFits.hazard(below)) {
                continue;
            }
            // A walk outside the good range is penalised rather than cut; lifts
            // over four blocks cost much more.
            double walk = Math.sqrt(stand.distSqr(at));
            // A lift of up to four blocks costs 2 per block, for example 3 blocks scores 6. Five
            // blocks jumps to 60 + 25 = 85.
            double height = (raise <= 4 ? raise * 2.0 : 60.0 + raise * 5);
            // A walk in the good range adds only its distance from six, for example 4 blocks adds
            // 2. Outside that range, for example at 12 blocks, it adds 100 + 60 + 6 = 166, so such
            // spots win only when nothing else qualifies.
            double score = (CarryRules.goodWalk(walk) ? 0 : 100.0 + Math.abs(walk - 6.0) * 10)
                    + height + Math.abs(walk - 6.0);
            if (score < bestScore) {
                bestScore = score;
                best = new BlockPos[] {q.immutable(), stand};
            }
        }
        return best;
    }

    /** The lowest ground within {@code r} blocks of the column under a spot. */
    static int lowestGround(ServerLevel level, BlockPos q, int r) {
        int low = q.getY();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // This checks 49 columns for r = 3. The result never exceeds the spot's own
                // height.
                low = Math.min(low, Story.ground(level, q.getX() + dx + 0.5, q.getZ() + dz + 0.5).getY());
            }
        }
        return low;
    }

    static boolean air(ServerLevel level, BlockPos q) {
        BlockState st = level.getBlockState(q);
        return st.getCollisionShape(level, q).isEmpty() && st.getFluidState().isEmpty()
                && !BlockFits.hazard(st);
    }

    /** Ground one or two blocks beside the spot, at least two below it, where she can stand. */
    static BlockPos standBeside(ServerLevel level, PodkidyshEntity c, BlockPos spot) {
        for (int r = 1; r <= 2; r++) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos col = spot.relative(d, r);
                BlockPos g = Story.ground(level, col.getX() + 0.5, col.getZ() + 0.5);
                // g.y < spot.y - 1 means the stand is at least two blocks lower, so every spot
                // found is a real lift.
                if (g.getY() < spot.getY() - 1 && c.canStandAt(level, g)) {
                    return g;
                }
            }
        }
        return null;
    }
}
