package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.animation.Pose;
import me.c356.weraisedamonster.animation.RigAsset;
import me.c356.weraisedamonster.assets.ServerRigs;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * S3 night two: she calls everyone home, drags the late ones home by hand, shows her face at the
 * window and then knocks, asking one player to open the door.
 */
public final class NightTwo {
    static final String HOME_AT = "s3_home_at";
    static final String HOME_STARTED = "s3_home_started";
    static final String HOME_DONE = "s3_home_done";
    /** The player she is carrying home, by UUID. */
    static final String DRAG = "s3_drag";
    /** When the current drag (approach, then carry) started. */
    static final String DRAG_SINCE = "s3_drag_since";
    static final String FACE_STARTED = "s3_face_started";
    /** One "she sees your face" line per parent. */
    static final String FACE_SAID = "s3_face_said_";
    static final String FACE_SPOT = "s3_face_spot";
    static final String OPEN_AT = "s3_open_at";
    static final String OPEN_STARTED = "s3_open_started";
    static final String OPEN_DOOR = "s3_open_door";
    static final String OPEN_SPOT = "s3_open_spot";
    static final String OPEN_NEXT = "s3_open_next";
    static final String OPEN_TO = "s3_open_to";
    static final String OPENED = "s3_opened";
    static final String STAYS = "s3_face_stays";
    static final String BREATH_NEXT = "s3_face_breath";
    /** Set by openNow and hurry; lets the tick skip its gates. */
    static final String FORCE = "s3_night2_force";

    static final int HOME_SECONDS = 90;
    static final int OPEN_SECONDS = 40;
    static final double HOME_RADIUS = 24.0;
    /** How close a parent must be to her to get the face line. */
    static final double FACE_NEAR = 8.0;
    static final int FACE_SECONDS = 30;
    static final int BREATH_SECONDS = 20;

    static final String OWNER = "night2";

    /** Set once she has the dragged player in hand. */
    static final String DRAG_GRAB = "s3_drag_grab";

    /** Per-player prefix: this parent is not dragged again. */
    static final String DRAG_SKIP = "s3_drag_skip_";

    /** Farther than this, or in another level, she does not go for the player. */
    static final double DRAG_MAX = 48.0;

    /** How long she tries to reach the player before teleporting behind them or giving up. */
    static final long DRAG_APPROACH_TICKS = 300L;

    /** Her walk home to whoever she is carrying. Transient and rebuildable; guarded by pathFor. */
    private static List<Vec3> path = List.of();
    /**
     * Blocks covered along path so far.
     */
    private static double walked;
    /**
     * The player the current path was built for; null when there is no route. These statics hold a
     * single carry for the whole server.
     */
    private static UUID pathFor;

    /** Day index when the home call went out; a later day means morning came. */
    static final String NIGHT2_DAY = "s3_night2_day";

    private NightTwo() {}

    static void scheduleHome(StorySession s, long now, long after) {
        // A negative timer means unset, so only the first schedule counts.
        if (s.timer(HOME_AT) < 0) {
            s.setTimer(HOME_AT, now + after);
        }
    }

    public static boolean dragging(StorySession s) {
        return s.ref(DRAG) != null;
    }

    // ── the loop ────────────────────────────────────────────────────────────────────────

    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (c == null) return;
        // A day index past the one stored at the call means morning came mid-night. This check
        // runs before the drag branch, so a carry in progress is ended too.
        if (running(s) && s.timer(NIGHT2_DAY) >= 0
                && StoryTime.dayIndex(Story.level(server)) > s.timer(NIGHT2_DAY)) {
            morningResolve(server, s, now, c);
            return;
        }
        // A drag in progress runs every tick.
        if (dragging(s)) {
            tickDrag(server, s, now, c);
            return;
        }
        // Everything below runs once a second; only the carry runs every tick.
        if (now % 20 != 0) return;
        ServerLevel level = Story.level(server);
        boolean force = s.has(FORCE);

        // The calling: everyone home at sunset.
        if (!s.has(HOME_STARTED)) {
            // Sunset needs the skin cry to be done and HOME_AT to be due. FORCE skips both.
            boolean sunset = s.has("s3_skin_cry_done") && s.due(HOME_AT, now);
            if ((force || sunset) && !c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) {
                callHome(server, s, now, c);
            }
            return;
        }
        if (!s.has(HOME_DONE)) {
            if (Orders.active(s, Orders.Kind.HOME)) {
                // The call succeeds only if everyone counts as home while the order is still
                // active.
                if (notHome(server, s).isEmpty()) {
                    Orders.done(server, s, Orders.Kind.HOME, now);
                    s.once(HOME_DONE);
                    Story.probe("home_done", "everyone home");
                }
            } else {
                // The order ran out: whoever is still out gets dragged home.
                List<ServerPlayer> late = notHome(server, s);
                // An empty late list still closes the call, without marking it failed, so no drags
                // follow.
                if (!late.isEmpty()) {
                    s.once("s3_home_failed");
                    Story.probe("home_lost", "late=" + late.size());
                }
                s.once(HOME_DONE);
            }
            return;
        }

        List<ServerPlayer> late = dragQueue(server, s);
        // LATE_OPEN is day time 21500. From then on drags stop and the face is skipped.
        boolean lateNight = StoryTime.dayTime(level) >= LATE_OPEN;
        // Before late night, drag the late players home one at a time.
        if (!late.isEmpty() && s.has("s3_home_failed") && !s.has(FACE_STARTED) && !lateNight) {
            // Drags follow only a failed call, one player per pass. Each finished or skipped drag
            // adds a DRAG_SKIP flag, which shrinks dragQueue.
            startDrag(server, s, now, c, late.getFirst());
            return;
        }
        // Too late for the face: go straight to the open.
        if (!s.has(FACE_STARTED) && lateNight && !c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) {
            // With OPEN_AT set to now, the knocking starts on the next pass.
            s.once(FACE_STARTED);
            s.setTimer(OPEN_AT, now);
            Story.probe("night2_late", "face skipped, OPEN now dayTime="
                    + StoryTime.dayTime(level) + " not home=" + late.size());
            return;
        }
        // Her face at the window once it is night.
        if (!s.has(FACE_STARTED)) {
            if ((force || S3Day.night(server, s))
                    && (!c.hasFlag(PodkidyshEntity.FLAG_HIDDEN) || waitingAtWindow(s))) {
                faceAtWindow(server, s, now, c);
            }
            return;
        }
        faceTick(server, s, now, c);
        // The knocking starts once the face has been shown long enough.
        if (!s.has(OPEN_STARTED)) {
            // startOpen may leave OPEN_STARTED unset and push OPEN_AT 100 ticks on; the retry
            // comes back through here.
            if (s.due(OPEN_AT, now)) startOpen(server, s, now, c);
            return;
        }
        // The OPEN order running, or gone without a result.
        if (Orders.active(s, Orders.Kind.OPEN)) {
            openTick(server, s, now, c);
        } else if (!s.has(OPENED) && !s.has("night2_open_done")) {
            openLost(server, s, now, c);
        }
    }

    // ── morning ────────────────────────────────────────────────────────────────────────

    /**
     * Morning came with the night unfinished: stop the drag and the open, let her go, and close
     * the night without a penalty.
     */
    static void morningResolve(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (dragging(s)) {
            endDrag(server, s, now, c, Story.player(server, s.ref(DRAG)), "morning");
        }
        if (Orders.active(s, Orders.Kind.OPEN)) {
            Orders.cancel(server, s);
        }
        s.once(HOME_DONE);
        s.once(FACE_STARTED);
        s.once(OPEN_STARTED);
        // She is let go only if this scene owns her or flag 4 is set. When release returns false
        // and Story.mama found a player, she follows that player.
        if (c != null && (OWNER.equals(c.sceneOwner()) || c.hasFlag(PodkidyshEntity.FLAG_HIDDEN))) {
            c.setFlag(PodkidyshEntity.FLAG_HIDDEN, false);
            ServerPlayer m = Story.mama(server, s, c.position());
            if (!c.release(OWNER, m != null ? m.getUUID() : s.favorite) && m != null) {
                c.follow(m.getUUID());
            }
        }
        Story.probe("night2_morning", "past midnight: not opened, no penalty");
        resolved(server, s, now, "morning");
    }

    /** The OPEN order ended without the door being opened: let her go and close the night. */
    static void openLost(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (c != null && (OWNER.equals(c.sceneOwner()) || c.hasFlag(PodkidyshEntity.FLAG_HIDDEN))) {
            c.setFlag(PodkidyshEntity.FLAG_HIDDEN, false);
            ServerPlayer m = Story.mama(server, s, c.position());
            if (!c.release(OWNER, m != null ? m.getUUID() : s.favorite) && m != null) {
                c.follow(m.getUUID());
            }
        }
        Story.probe("open_lost", "the order is gone without a result: no penalty");
        resolved(server, s, now, "lost");
    }

    /** True while the door is being asked for, or while she waits at the window for a watcher. */
    public static boolean hidingForOpen(StorySession s) {
        // && binds tighter than ||, so this is true while the OPEN order is active and unresolved,
        // or while she waits at the window.
        return s.has(OPEN_STARTED) && !s.has(OPENED) && !s.has("night2_open_done")
                && Orders.active(s, Orders.Kind.OPEN)
                || waitingAtWindow(s);
    }

    /** Waiting at the window for a parent to come near the glass. */
    static boolean waitingAtWindow(StorySession s) {
        // Begins once SLAM_WAIT is set and ends with the slam or the face.
        return s.timer(SLAM_WAIT) >= 0 && !s.has(SLAM_DONE) && !s.has(FACE_STARTED);
    }

    // ── home ───────────────────────────────────────────────────────────────────────────

    static void callHome(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // A null result means the order was not issued. HOME_STARTED stays unset and the call is
        // tried again next second.
        ServerPlayer to = Orders.issueTicks(server, s, Orders.Kind.HOME, null,
                MonsterConfig.ticks(HOME_SECONDS), now, true);
        if (to == null) return;
        s.once(HOME_STARTED);
        // The day index of the call, which tick compares against to detect morning.
        s.setTimer(NIGHT2_DAY, StoryTime.dayIndex(Story.level(server)));
        Fx.say(c, "s3_home", s.participant(to.getUUID()));
        Story.probe("home_call", to.getGameProfile().name()
                + " late=" + notHome(server, s).size());
    }

    static List<ServerPlayer> notHome(MinecraftServer server, StorySession s) {
        ServerLevel level = Story.level(server);
        Vec3 home = Vec3.atCenterOf(Story.home(server, s));
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : Story.onlineParents(server, s)) {
            if (!p.isAlive() || p.isSpectator()) continue; // dead and spectating players are not counted
            // Home means the same level, plus LessonRules.home on the distance to the home centre
            // and whether the sky is visible above the head.
            boolean in = p.level() == level && LessonRules.home(
                    p.position().distanceTo(home),
                    level.canSeeSky(p.blockPosition().above()), HOME_RADIUS);
            if (!in) out.add(p);
        }
        return out;
    }

    /** The players still out who have not been dragged or skipped yet. */
    static List<ServerPlayer> dragQueue(MinecraftServer server, StorySession s) {
        List<ServerPlayer> late = notHome(server, s);
        // Players already dragged or skipped are left out.
        late.removeIf(p -> s.has(DRAG_SKIP + p.getUUID()));
        return late;
    }

    /** Marks the home call as failed and finished. */
    static void homeFailed(MinecraftServer server, StorySession s, long now,
                           PodkidyshEntity c, ServerPlayer p) {
        s.once("s3_home_failed");
        s.once(HOME_DONE);
        Story.probe("home_failed", "late=" + notHome(server, s).size());
    }

    // ── the carrying ───────────────────────────────────────────────────────────────────

    /** Sends her to fetch the player, or skips them when they are out of reach. */
    static void startDrag(MinecraftServer server, StorySession s, long now,
                          PodkidyshEntity c, ServerPlayer p) {
        ServerLevel level = (ServerLevel) c.level();
        // In another level or more than 48 blocks away, the player is skipped at once with no
        // approach.
        if (p.level() != level || c.distanceTo(p) > DRAG_MAX) {
            s.once(DRAG_SKIP + p.getUUID());
            Story.probe("drag_skip", p.getGameProfile().name()
                    + String.format(Locale.ROOT, " too far (%.0f blocks)", c.distanceTo(p)));
            return;
        }
        s.ref(DRAG, p.getUUID());
        s.setTimer(DRAG_SINCE, now);
        // Clears what an earlier drag left behind: the grab flag, the one-blackout flag, a pending
        // skip and the old route.
        s.flags.remove(DRAG_GRAB);
        s.flags.remove(DRAG_SKIPPED);
        skipDue = -1;
        path = List.of();
        walked = 0;
        pathFor = null;
        // The navigation deadline runs 40 ticks past the approach window, so the 300-tick check in
        // tickDrag decides the outcome first.
        c.goTo(OWNER, p.position(), 1.4,
                x -> { }, level.getGameTime() + DRAG_APPROACH_TICKS + 40);
        Story.probe("drag_approach", p.getGameProfile().name()
                + String.format(Locale.ROOT, " %.1f blocks", c.distanceTo(p)));
    }

    /** She has the player: hold still, grab, and plan the walk home. */
    static void grab(MinecraftServer server, StorySession s, long now,
                     PodkidyshEntity c, ServerPlayer p) {
        ServerLevel level = (ServerLevel) c.level();
        // A mounted or sleeping player is freed first so the per-tick teleports can move them.
        if (p.isPassenger()) p.stopRiding();
        if (p.isSleeping()) p.stopSleeping();
        s.once(DRAG_GRAB);
        // DRAG_SINCE restarts at the grab, so since in tickDrag counts carry time from here.
        s.setTimer(DRAG_SINCE, now);
        c.getNavigation().stop();
        c.hold(OWNER, PodkidyshEntity.Mode.STAY, level.getGameTime() + 6000);
        CowWatch.face(c, p.position());
        c.playAction("grab", false);
        path = homePath(server, s, c);
        walked = 0;
        pathFor = p.getUUID();
        Fx.say(c, "s3_home", s.participant(p.getUUID()));
        Story.probe("drag_start", p.getGameProfile().name()
                + String.format(Locale.ROOT, " %.1f blocks to home, %d nodes", pathLength(path), path.size()));
    }

    /** The route home: to a spot beside a bed near home, or else to the home floor. */
    static List<Vec3> homePath(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        ServerLevel level = (ServerLevel) c.level();
        BlockPos home = Story.home(server, s);
        BlockPos bed = Nights.bedNear(level, home, (int) HOME_RADIUS);
        BlockPos target = bed != null ? Nights.standNear(level, bed) : null;
        if (target != null && !LessonRules.home(Vec3.atBottomCenterOf(target).distanceTo(
                Vec3.atCenterOf(home)), level.canSeeSky(target.above()), HOME_RADIUS)) {
            target = null; // the bed spot must itself count as home
        }
        if (target == null) target = Molts.floorAt(level, home);
        return route(c, Vec3.atBottomCenterOf(target));
    }

    /** Her navigator's path to the target as points, starting at her own position. */
    static List<Vec3> route(PodkidyshEntity c, Vec3 target) {
        List<Vec3> out = new ArrayList<>();
        out.add(c.position());
        // Door opening is on only while the path is built, so the route may cross closed doors;
        // openOnWay opens them during the walk.
        c.setOpensDoorsQuiet(true);
        Path p = c.getNavigation().createPath(BlockPos.containing(target), 0);
        c.setOpensDoorsQuiet(false);
        if (p != null) {
            for (int i = 0; i < p.getNodeCount(); i++) {
                out.add(Vec3.atBottomCenterOf(p.getNodePos(i)));
            }
        }
        // A path ending just short of the target gets the target itself as the last point.
        double gap = out.getLast().distanceTo(target);
        // out holds at least her own position, so getLast is defined. A gap over 1.5 blocks is
        // left as it is, and the walk ends short of the target.
        if (gap <= 1.5 && gap > 0.3) out.add(target);
        return out;
    }

    /**
     * Whether the player's box fits at these feet: no collision, no liquid, and no hazard in the
     * blocks at the feet, above them or under them.
     */
    static boolean fitsPlayer(ServerPlayer p, Vec3 feet) {
        // Uses the player's own box shifted to the candidate feet, so its size follows the
        // player's current pose.
        AABB box = p.getBoundingBox().move(feet.x - p.getX(), feet.y - p.getY(), feet.z - p.getZ());
        if (!p.level().noCollision(p, box) || p.level().containsAnyLiquid(box)) return false;
        net.minecraft.core.BlockPos f = net.minecraft.core.BlockPos.containing(feet);
        return !BlockFits.hazard(p.level().getBlockState(f))
                && !BlockFits.hazard(p.level().getBlockState(f.above()))
                && !BlockFits.hazard(p.level().getBlockState(f.below()));
    }

    /** Whether a line at body height between the two feet positions hits no block. */
    static boolean clearLine(ServerPlayer p, Vec3 from, Vec3 to) {
        // Points closer than 0.01 blocks count as a clear line.
        if (from.distanceToSqr(to) < 1.0E-4) return true;
        // The ray runs 0.9 above both feet positions, ignores fluids and stops at collision
        // shapes.
        net.minecraft.world.phys.BlockHitResult hit = p.level().clip(new net.minecraft.world.level.ClipContext(
                from.add(0, 0.9, 0), to.add(0, 0.9, 0),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, p));
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /**
     * Solid ground under this point, searched at most {@code maxDown} blocks down; moved to a safe
     * spot nearby when the player does not fit there. Null when nothing is found.
     */
    static Vec3 floorBelow(ServerPlayer p, Vec3 from, int maxDown) {
        ServerLevel level = p.level();
        // The 0.01 lift makes feet resting exactly on a block top start in the cell above that
        // block.
        net.minecraft.core.BlockPos base = net.minecraft.core.BlockPos.containing(
                from.x, from.y + 0.01, from.z);
        for (int dy = 0; dy <= maxDown; dy++) {
            net.minecraft.core.BlockPos q = base.below(dy);
            net.minecraft.core.BlockPos under = q.below();
            if (!level.getBlockState(under).getCollisionShape(level, under).isEmpty()) {
                // Feet never go below the cell's own floor; only a shape taller than one block
                // raises them. A fence at y 63 with a top at 1.5 gives 64.5 instead of 64.
                Vec3 v = new Vec3(from.x, Math.max(q.getY(),
                        level.getBlockState(under).getCollisionShape(level, under)
                                .max(net.minecraft.core.Direction.Axis.Y) + under.getY()), from.z);
                // A spot that does not fit is swapped for a nearby one, which may be null.
                return fitsPlayer(p, v) ? v : safeFeetNear(p, v);
            }
        }
        return null;
    }

    /** A nearby spot on sturdy ground where the player fits, or null when nothing near fits. */
    static net.minecraft.world.phys.Vec3 safeFeetNear(ServerPlayer p, net.minecraft.world.phys.Vec3 want) {
        return safeFeetNear(p, want, false);
    }

    /** {@code clear} also requires a clear line from {@code want} to the spot. */
    static net.minecraft.world.phys.Vec3 safeFeetNear(ServerPlayer p,
                                                      net.minecraft.world.phys.Vec3 want, boolean clear) {
        ServerLevel level = p.level();
        net.minecraft.core.BlockPos base = net.minecraft.core.BlockPos.containing(want);
        // Rings up to two blocks out, each checked down to two blocks below.
        for (int r = 0; r <= 2; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the border of each square is taken, so every cell is tried once,
                    // nearest ring first.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    // Each column is tried at the same level first, then one and two blocks lower.
                    for (int dy = 0; dy >= -2; dy--) {
                        net.minecraft.core.BlockPos q = base.offset(dx, dy, dz);
                        // At the centre the exact requested point is tried first, so a request
                        // that fits comes back unchanged; other cells use their bottom centre.
                        net.minecraft.world.phys.Vec3 v = (r == 0 && dy == 0) ? want
                                : net.minecraft.world.phys.Vec3.atBottomCenterOf(q);
                        if (level.getBlockState(q.below()).isFaceSturdy(level, q.below(),
                                net.minecraft.core.Direction.UP)
                                && fitsPlayer(p, v)
                                && (!clear || clearLine(p, want, v))) return v;
                    }
                }
            }
        }
        return null;
    }

    /** Opens closed doors and gates at the cell and the blocks above and below it, remembering them. */
    static void openOnWay(ServerLevel level, net.minecraft.core.BlockPos cell) {
        for (net.minecraft.core.BlockPos d : new net.minecraft.core.BlockPos[]{
                cell, cell.above(), cell.below()}) {
            net.minecraft.world.level.block.state.BlockState st = level.getBlockState(d);
            if (Nights.openableDoor(st) && !Nights.isOpen(level, d)) {
                Nights.setOpen(level, d, true);
                openedOnWay.add(d.immutable());
            } else if (st.getBlock() instanceof net.minecraft.world.level.block.FenceGateBlock
                    && !st.getValue(net.minecraft.world.level.block.FenceGateBlock.OPEN)) {
                level.setBlock(d, st.setValue(
                        net.minecraft.world.level.block.FenceGateBlock.OPEN, true),
                        10);
                openedOnWay.add(d.immutable());
            }
        }
    }

    /** The doors and gates she opened along the way, to be shut behind her. */
    private static Set<net.minecraft.core.BlockPos> openedOnWay = new HashSet<>();

    /** A batch of doors to close, retried a limited number of times while someone stands in them. */
    private static final class Closing {
        final Set<net.minecraft.core.BlockPos> doors;
        int left = CLOSE_TRIES;

        Closing(Set<net.minecraft.core.BlockPos> doors) {
            this.doors = doors;
        }
    }

    static final int CLOSE_TRIES = 10;
    private static final List<Closing> CLOSING = new ArrayList<>();
    /** One retry loop at a time. */
    private static boolean closing;

    /** The last hand position did not fit the player and a fallback spot was used. */
    static boolean narrow;

    /** Least distance left to home before a blackout skip is tried. */
    static final double SKIP_MIN = 12.0;
    /** Distance left to home after the skip. */
    static final double SKIP_LEFT = 12.0;
    static final double SKIP_SAVE_MIN = 4.0;

    static final float SKIP_FADE_SECONDS = 1.5F;
    static final String DRAG_SKIPPED = "s3_drag_skipped";

    static void closeOpenedSoon(MinecraftServer server) {
        if (!openedOnWay.isEmpty()) {
            // The batch takes over the current set and a fresh set replaces it, so doors opened on
            // a later drag go into a new batch with its own tries.
            CLOSING.add(new Closing(openedOnWay));
            openedOnWay = new HashSet<>();
        }
        // The closing flag keeps one scheduled loop. A call while a loop is pending only queues
        // its batch, and the running loop picks it up on its next pass.
        if (!closing && !CLOSING.isEmpty()) {
            closing = true;
            ServerLevel level = Story.level(server);
            Scheduler.after(server, 30L, () -> retryClose(server, level));
        }
    }

    private static void retryClose(MinecraftServer server, ServerLevel level) {
        boolean again = false;
        try {
            Iterator<Closing> it = CLOSING.iterator();
            while (it.hasNext()) {
                Closing batch = it.next();
                closeOpened(level, batch.doors);
                // A batch stays while doors remain in it and tries are left. With CLOSE_TRIES at
                // 10 that makes ten attempts: the first 30 ticks after the drag and the rest 20
                // ticks apart, the last near tick 210.
                if (!batch.doors.isEmpty() && --batch.left > 0) continue;
                it.remove();
            }
            if (!CLOSING.isEmpty()) {
                Scheduler.after(server, 20L, () -> retryClose(server, level));
                again = true;
            }
        } catch (RuntimeException e) {
            WeRaisedAMonsterMod.LOGGER.warn("Closing the doors he opened on the way failed", e);
            // A failure drops every pending batch, leaving those doors as they are, and the loop
            // stops.
            CLOSING.clear();
        } finally {
            // Cleared only when nothing was rescheduled, so the next closeOpenedSoon can start a
            // new loop.
            if (!again) closing = false;
        }
    }

    /**
     * Drops every remembered door without closing it, and lets a later call start a fresh loop.
     */
    public static void forgetDoors() {
        openedOnWay = new HashSet<>();
        CLOSING.clear();
        closing = false;
    }

    /** A door a player used is theirs again: she does not close it. */
    static void playerUsed(BlockPos pos) {
        // Checks the cell and the blocks above and below it, the same cells openOnWay checks, so
        // using either half of a door releases the whole door.
        for (BlockPos q : new BlockPos[]{pos, pos.above(), pos.below()}) {
            openedOnWay.remove(q);
            for (Closing batch : CLOSING) {
                batch.doors.remove(q);
            }
        }
    }

    /** Closes the doors nobody stands in; unloaded ones are dropped, occupied ones kept for later. */
    static void closeOpened(ServerLevel level, Set<BlockPos> doors) {
        Iterator<BlockPos> it = doors.iterator();
        while (it.hasNext()) {
            BlockPos d = it.next();
            // Unloaded cells are dropped rather than checked.
            if (!level.isLoaded(d)) {
                it.remove();
                continue;
            }
            // Anyone in or touching the cell keeps the door open for a later try; the small
            // inflate catches an entity right at its edge.
            if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(d).inflate(0.1)).isEmpty()) continue;
            BlockState st = level.getBlockState(d);
            if (Nights.openableDoor(st)) {
                Nights.setOpen(level, d, false);
            } else if (st.getBlock() instanceof FenceGateBlock) {
                level.setBlock(d, st.setValue(FenceGateBlock.OPEN, false), 10);
            }
            it.remove();
        }
    }

    static double pathLength(List<Vec3> pts) {
        double d = 0;
        for (int i = 1; i < pts.size(); i++) {
            d += pts.get(i - 1).distanceTo(pts.get(i));
        }
        return d;
    }

    static void tickDrag(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        ServerPlayer p = Story.player(server, s.ref(DRAG));
        ServerLevel level = (ServerLevel) c.level();
        if (p == null || !p.isAlive() || p.level() != level) {
            endDrag(server, s, now, c, p, "lost");
            return;
        }
        long since = now - s.timer(DRAG_SINCE);
        if (!s.has(DRAG_GRAB)) {
            // Approach: reach the player, or after the deadline appear behind them unseen.
            if (c.distanceTo(p) <= 2.0) {
                // Within 2 blocks she takes hold.
                grab(server, s, now, c, p);
            } else if (since > DRAG_APPROACH_TICKS) {
                if (Sight.unseen(Story.watchers(server), c.getBoundingBox().inflate(0.3))
                        && Hunt.teleportBehind(level, c, p, 1.4)) {
                    // After 300 ticks she may appear behind the player only while her own box is
                    // unseen by every watcher. Otherwise the player is marked skipped and the drag
                    // ends.
                    grab(server, s, now, c, p);
                } else {
                    s.once(DRAG_SKIP + p.getUUID());
                    endDrag(server, s, now, c, p, "unreachable");
                }
            } else if (since % 10 == 0) {
                // Every 10 ticks the walk target is refreshed to where the player is now.
                c.goTo(OWNER, p.position(), 1.4,
                        x -> { }, level.getGameTime() + DRAG_APPROACH_TICKS + 40);
            }
            return;
        }
        // Rebuilt when the route belongs to another player or has fewer than two points, for
        // example after these static fields were reset while the session still holds a drag.
        if (!p.getUUID().equals(pathFor) || path.size() < 2) {
            path = homePath(server, s, c);
            walked = 0;
            pathFor = p.getUUID();
        }
        // The first 20 ticks after the grab play the grab clip in place. since counts from the
        // grab because grab resets DRAG_SINCE.
        long grabTicks = 20L;
        if (since < grabTicks) {
            holdHand(c, p, 0.0F, "grab", since / 20.0F);
            return;
        }
        if (!"drag_walk".equals(c.action())) c.playAction("drag_walk", true);
        double total = pathLength(path);
        // A blackout is fading in: she stands still with the player in hand until skipDue, then
        // jumps once.
        if (skipDue >= 0) {
            if (now >= skipDue) {
                skipDue = -1;
                skipNow(server, s, c, p, total);
            }
            holdHand(c, p, 0.0F, "drag_walk", 0.0F);
            return;
        }
        // A long walk left and nobody watching: black out and skip most of it.
        if (total - walked > Math.max(SKIP_MIN, 16.0) && !s.has(DRAG_SKIPPED) && skipUnseen(server, s, p, c,
                pointAt(path, Math.max(walked, total - SKIP_LEFT)),
                pointAt(path, Math.max(0.0, Math.max(walked, total - SKIP_LEFT) - 1.4)))) {
            // Reached only with more than max(SKIP_MIN, 16) = 16 blocks left, and only once per
            // drag because DRAG_SKIPPED is set here. Example: 40 blocks of path with 5 walked
            // leaves 35, so she would land at 28 blocks (12 short of the end) with the player 1.4
            // blocks behind her. Both boxes, now and at the landing, must be unseen.
            s.once(DRAG_SKIPPED);
            Fx.screen(List.of(p), "blackout_slow", 0.6F, SKIP_FADE_SECONDS);
            // A fade of 1.5 s times 20 is 30 ticks, so the jump happens once the screen is dark.
            skipDue = now + Math.round(SKIP_FADE_SECONDS * 20);
            Story.probe("drag_blackout",
                    String.format(Locale.ROOT, "start %.1f blocks left", total - walked));
            return;
        }
        // Fixed carry pace: 0.01833335 blocks per tick is about 0.37 blocks a second, so a
        // 30-block route takes roughly 82 seconds of walking.
        walked += 0.01833335;
        Vec3 at = pointAt(path, Math.min(walked, total));
        Vec3 ahead = pointAt(path, Math.min(walked + 0.5, total));
        BlockPos g = Story.ground(level, at.x, at.z);
        // Snaps to the ground only when it lies within 1.2 blocks of the path height. A ground
        // column far above or below, such as a roof or a drop, is ignored and the path height is
        // kept.
        double y = Math.abs(g.getY() - at.y) <= 1.2 ? g.getY() : at.y;
        c.setPos(at.x, y, at.z);
        // She is placed by hand every tick, so motion and navigation are cleared to keep them from
        // pulling her elsewhere.
        c.setDeltaMovement(Vec3.ZERO);
        c.getNavigation().stop();
        // At the end of the path ahead equals at and no yaw can be taken, so the last facing is
        // kept.
        if (ahead.distanceTo(at) > 0.001) {
            float yaw = (float) Story.yawTo(at.x, at.z, ahead.x, ahead.z);
            c.setYRot(yaw);
            c.setYBodyRot(yaw);
            c.setYHeadRot(yaw);
        }
        // Doors half a block ahead are opened before she reaches them. Each one is remembered and
        // shut behind her after the drag.
        openOnWay(level, BlockPos.containing(ahead));
        // Loops the walk clip by its length in seconds. The 0.05 floor keeps the modulo away from
        // a zero length.
        float t = (float) ((since - grabTicks) / 20.0
                % Math.max(0.05, ServerRigs.clipSeconds("podkidysh_s3", "drag_walk", 1.0F)));
        holdHand(c, p, t, "drag_walk", t);
        if (since % 40 == 0) {
            Story.probe("drag_step", String.format(Locale.ROOT, "%.2f of %.1f blocks, hand %.2f%s",
                    walked, total, handGap(c, p, t), narrow ? " narrow" : ""));
        }
        // total is recomputed from the path each tick, so the drag ends on the first tick that
        // walked reaches it.
        if (walked >= total) endDrag(server, s, now, c, p, "home");
    }

    /** The point at distance {@code d} along the path. */
    static Vec3 pointAt(List<Vec3> pts, double d) {
        // Example: for points (0,0,0), (3,0,0), (3,0,4) and d = 5, the first segment uses up 3 and
        // k = 2/4 on the second, giving (3,0,2).
        for (int i = 1; i < pts.size(); i++) {
            double seg = pts.get(i - 1).distanceTo(pts.get(i));
            if (d <= seg || i == pts.size() - 1) {
                // Past the end the last segment is clamped at k = 1, so any larger distance gives
                // the last point. A zero-length segment gives its end point. The callers shown
                // keep d at zero or above.
                double k = seg < 1e-6 ? 1.0 : Math.min(1.0, d / seg);
                return pts.get(i - 1).add(pts.get(i).subtract(pts.get(i - 1)).scale(k));
            }
            d -= seg;
        }
        // Reached only with fewer than two points: a single point is returned as is, and an empty
        // list throws.
        return pts.getLast();
    }

    /** World position of her right hand socket in the given clip at time {@code t}. */
    static Vec3 hand(PodkidyshEntity c, String clip, float t) {
        RigAsset rig = ServerRigs.rigOrNull("podkidysh_s3");
        int n = rig == null ? -1 : rig.findNode("socket_hand_r");
        // Without the rig, the socket or the clip, the hand is taken as one block above her feet.
        if (n < 0 || rig.clip(clip) == null) return c.position().add(0, 1.0, 0);
        Pose pose = new Pose(rig).sample(rig.clip(clip), t).computeGlobals();
        Vector3f local = pose.global(n).getTranslation(new Vector3f());
        float w = (float) MonsterConfig.get().s3WidthScale;
        // Rig space is scaled on x and z by the width setting and then turned by her body yaw;
        // height is not scaled.
        Vector3f world = new Matrix4f().rotateY((float) Math.toRadians(-c.yBodyRot)).scale(w, 1.0F, w)
                .transformPosition(local);
        return c.position().add(world.x, world.y, world.z);
    }

    /** Puts the player where her hand holds them, falling back to a spot that fits or back on the path. */
    static void holdHand(PodkidyshEntity c, ServerPlayer p, float t, String clip, float clipT) {
        Vec3 h = hand(c, clip, clipT);
        double r = Math.toRadians(c.yBodyRot);
        Vec3 left = new Vec3(Math.cos(r), 0, Math.sin(r));
        // Feet sit 0.72 below her hand and 0.37 back along the sideways vector. handGap applies
        // the same offsets the other way to report how far the player's hand is from hers.
        Vec3 feet = h.subtract(0, 0.72, 0).subtract(left.scale(0.37));
        Vec3 from = p.position();
        // narrow is a static that only the drag_step probe reads.
        narrow = !fitsPlayer(p, feet) || !clearLine(p, from, feet);
        if (narrow) {
            Vec3 inner = h.subtract(0, 0.72, 0);
            feet = null;
            if (fitsPlayer(p, inner) && clearLine(p, from, inner)) {
                feet = inner;
            } else if (path.size() >= 2) {
                // Fallback: a point 0.7, 1.0 or 1.4 blocks behind her on the path, whichever comes
                // first that fits and can be reached in a straight line.
                for (double back : new double[]{0.7, 1.0, 1.4}) {
                    Vec3 b = pointAt(path, Math.max(0, walked - back));
                    if (b != null && fitsPlayer(p, b) && clearLine(p, from, b)) {
                        feet = b;
                        break;
                    }
                }
            }
        }
        // When nothing fits, the player stays where they are this tick.
        if (feet != null) {
            // Relative rotation flags with zero rotation keep the player's own view. The position
            // is absolute and the velocity zero.
            p.connection.teleport(new PositionMoveRotation(feet, Vec3.ZERO, 0.0F, 0.0F),
                    EnumSet.of(Relative.X_ROT, Relative.Y_ROT));
        }
        // Reset every tick so the many small moves do not build up fall damage.
        p.resetFallDistance();
    }

    static double handGap(PodkidyshEntity c, ServerPlayer p, float t) {
        Vec3 h = hand(c, "drag_walk", t);
        double r = Math.toRadians(c.yBodyRot);
        Vec3 left = new Vec3(Math.cos(r), 0, Math.sin(r));
        Vec3 playerHand = p.position().add(0, 0.72, 0).add(left.scale(0.37));
        return playerHand.distanceTo(h);
    }

    static void endDrag(MinecraftServer server, StorySession s, long now, PodkidyshEntity c,
                        ServerPlayer p, String why) {
        UUID led = s.ref(DRAG);
        // Only after a grab: a player left where they do not fit is moved to a nearby spot that
        // does. If none is found they stay put.
        if (p != null && p.isAlive() && s.has(DRAG_GRAB) && !fitsPlayer(p, p.position())) {
            Vec3 safe = safeFeetNear(p, p.position());
            if (safe != null) {
                p.connection.teleport(new PositionMoveRotation(safe, Vec3.ZERO, 0.0F, 0.0F),
                        EnumSet.of(Relative.X_ROT, Relative.Y_ROT));
            }
        }
        // The push into the house happens only for a carry that reached home, when the house rule
        // applies at her stage and the player is still outside.
        if (p != null && p.isAlive() && s.has(DRAG_GRAB) && "home".equals(why)
                && House.ruleFor(c.stage()) && !House.inside(server, p)) {
            shoveIn(server, c, p);
        }
        if (p != null && s.has(DRAG_GRAB)) CarryPlayer.landing(p);
        s.flags.remove(DRAG_GRAB);
        s.flags.remove(DRAG_SKIPPED);
        skipDue = -1;
        s.ref(DRAG, null);
        closeOpenedSoon(server);
        path = List.of();
        walked = 0;
        pathFor = null;
        c.clearAction();
        // The player, or the stored UUID when the player is gone, is marked skipped so dragQueue
        // does not pick them again.
        if (p != null || led != null) {
            s.once(DRAG_SKIP + (p != null ? p.getUUID() : led));
        }
        Story.probe("drag_done", (p == null ? "-" : p.getGameProfile().name()) + " " + why);
        // After a carry that reached home she stays held while others are still queued, so the
        // next drag follows at once. Any other ending lets her go.
        if (dragQueue(server, s).isEmpty() || !"home".equals(why)) {
            c.release(OWNER, s.favorite);
        }
    }

    /** Pushes the player through the nearest opening into the house. */
    static void shoveIn(MinecraftServer server, PodkidyshEntity c, ServerPlayer p) {
        House.Opening o = House.nearestTo(server, c.position(), true);
        if (o == null) return;
        ServerLevel level = (ServerLevel) c.level();
        Nights.setOpen(level, o.wall(), true);
        // deeper is one block in from the inside cell. The tries go one in, then two in, then the
        // inside cell itself, taking the first that lies in the house and fits.
        BlockPos deeper = o.inside().relative(o.out().getOpposite());
        for (BlockPos q : new BlockPos[]{deeper, deeper.relative(o.out().getOpposite()), o.inside()}) {
            Vec3 feet = Vec3.atBottomCenterOf(q);
            if (House.inside(server, q) && fitsPlayer(p, feet)) {
                CowWatch.face(c, feet);
                Care.brief(server, c, "hit", 12L);
                p.connection.teleport(new PositionMoveRotation(feet, Vec3.ZERO, 0.0F, 0.0F),
                        EnumSet.of(Relative.X_ROT, Relative.Y_ROT));
                ModSounds.at(level, feet, ModSounds.THUD, 0.8F, 1.1F);
                Story.probe("drag_shove", p.getGameProfile().name() + " in at " + q.toShortString());
                return;
            }
        }
    }

    /** When the pending blackout skip happens; -1 when none. */
    static long skipDue = -1;

    /** Day time from which the face is skipped and the door is asked for at once. */
    static final long LATE_OPEN = 21500L;

    static final double SLAM_GLASS = 0.4;

    static final long SLAM_HOLD_TICKS = 40L;

    /** Delay from the slam clip's start to the impact sounds and particles. */
    static final long SLAM_IMPACT_TICKS = 6L;

    /** How near the glass a parent must be for the slam during the first wait. */
    static final double SLAM_NEAR = 3.5;
    /** How near the glass a parent must be for the slam after that. */
    static final double SLAM_FAR = 10.0;
    /** The window slam happened, or was skipped. */
    static final String SLAM_DONE = "night2_slam_done";
    /** When she started waiting at the window for a parent near the glass. */
    static final String SLAM_WAIT = "night2_slam_wait";

    /** Cancels a pending blackout skip. */
    public static void forgetSkip(StorySession s) {
        skipDue = -1;
        if (s != null) s.flags.remove(DRAG_SKIPPED);
    }

    static void skipNow(MinecraftServer server, StorySession s, PodkidyshEntity c,
                        ServerPlayer p, double total) {
        // Uses the same landing distance as the check in tickDrag: 12 blocks short of the end, and
        // never behind what she has already walked.
        double to = Math.max(walked, total - SKIP_LEFT);
        Vec3 at = pointAt(path, to);
        Vec3 her = null;
        // The player goes 1.0 blocks behind her on the path if that fits, then 0.7, then 1.4, and
        // otherwise to the nearest safe spot.
        for (double back : new double[]{1.0, 0.7, 1.4}) {
            Vec3 b = pointAt(path, Math.max(0, to - back));
            if (fitsPlayer(p, b)) { her = b; break; }
        }
        if (her == null) her = safeFeetNear(p, pointAt(path, Math.max(0, to - 1.0)));
        // Sight is checked again with the real landing spots, because 30 ticks have passed since
        // the first check.
        if (her == null || !skipUnseen(server, s, p, c, at, her)) {
            // No place for the player, or the skip would be seen: cancel the blackout.
            Fx.screen(List.of(p), "blackout_clear", 0, 0);
            Story.probe("drag_blackout", her == null
                    ? "cancelled: no place for her on the path" : "cancelled: seen at the skip");
            return;
        }
        walked = to;
        c.teleportTo(at.x, at.y, at.z);
        p.connection.teleport(new net.minecraft.world.entity.PositionMoveRotation(her,
                net.minecraft.world.phys.Vec3.ZERO, 0, 0),
                java.util.EnumSet.of(net.minecraft.world.entity.Relative.X_ROT,
                        net.minecraft.world.entity.Relative.Y_ROT));
        p.resetFallDistance();
        Story.probe("drag_blackout", String.format(Locale.ROOT,
                "skipped to %.1f of %.1f blocks, her %.1f behind",
                walked, total, her.distanceTo(at)));
    }

    /** True when no other player sees either the current or the new positions of the two of them. */
    static boolean skipUnseen(MinecraftServer server, StorySession s, ServerPlayer led,
                              PodkidyshEntity c, Vec3 to, Vec3 herTo) {
        java.util.List<ServerPlayer> others = new ArrayList<>();
        for (ServerPlayer o : led.level().players()) {
            // The carried player and spectators are not counted as watchers here.
            if (!o.getUUID().equals(led.getUUID()) && !o.isSpectator()) others.add(o);
        }
        // The current boxes get a 0.3 margin and the landing boxes a full block, so a near miss at
        // the landing counts as seen.
        AABB here = c.getBoundingBox().minmax(led.getBoundingBox()).inflate(0.3);
        AABB there = c.getDimensions(c.getPose()).makeBoundingBox(to)
                .minmax(led.getDimensions(led.getPose()).makeBoundingBox(herTo)).inflate(1.0);
        return Sight.unseen(others, here) && Sight.unseen(others, there);
    }

    static boolean running(StorySession s) {
        return s.has(HOME_STARTED) && !s.has("night2_open_done");
    }

    /** True for the player she is dragging. */
    public static boolean protectedNow(StorySession s, UUID player) {
        return player != null && player.equals(s.ref(DRAG));
    }

    // ── the window ─────────────────────────────────────────────────────────────────────

    /**
     * Places her outside the home window (or the door) to be seen. With glass in the window she
     * first waits for a parent near it and slams against it.
     */
    static void faceAtWindow(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        ServerLevel level = (ServerLevel) c.level();
        Vec3 spot = null;
        Vec3 look = null;
        BlockPos window = s.place("home_window");
        if (window != null) {
            // The side of the window that is under open sky.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // A side is passed over only when it is roofed and the opposite side is open. The
                // spot found must itself be under open sky.
                BlockPos o = window.relative(d);
                if (!level.canSeeSky(o.above())
                        && level.canSeeSky(window.relative(d.getOpposite()).above())) continue;
                Vec3 v = HomeWindow.outsideOf(level, window, d);
                if (v != null && level.canSeeSky(BlockPos.containing(v).above())) {
                    spot = v; look = Vec3.atCenterOf(window); break;
                }
            }
        }
        if (spot == null) {
            // A door instead: she stands outside it.
            BlockPos door = Nights.doorNear(level, Story.home(server, s), 16.0);
            ServerPlayer mama = Story.player(server, s.favorite);
            if (door != null && mama != null) {
                BlockPos out = Nights.outside(level, door, mama);
                spot = Vec3.atBottomCenterOf(out);
                look = Vec3.atCenterOf(door.above());
            }
        }
        if (spot == null) {
            // No window and no door: skip the face.
            s.once(FACE_STARTED);
            s.setTimer(OPEN_AT, now);
            return;
        }

        // Without glass there is nothing to slam. FORCE skips the slam wait entirely.
        if (window != null && !s.has(SLAM_DONE) && !s.has(FORCE)
                && !HomeWindow.glass(level.getBlockState(window))) {
            s.once(SLAM_DONE); // no glass: nothing to slam
            Story.probe("window_slam", "skipped: no glass at " + window.toShortString());
        }

        if (window != null && !s.has(SLAM_DONE) && !s.has(FORCE)) {
            if (s.timer(SLAM_WAIT) < 0) s.setTimer(SLAM_WAIT, now);
            Vec3 glass = Vec3.atCenterOf(window);
            long waited = now - s.timer(SLAM_WAIT);
            // At first only a parent close to the glass; after a while one farther off too.
            double reach = waited < 600L ? SLAM_NEAR : SLAM_FAR;
            // For the first 600 ticks (30 s) only a parent within 3.5 blocks of the glass triggers
            // the slam; after that, 10 blocks.
            ServerPlayer near = null;
            for (ServerPlayer p : Story.onlineParents(server, s)) {
                if (p.level() == level && p.getEyePosition().distanceTo(glass) < reach
                        && Sight.sees(p, glass)) { near = p; break; }
            }
            if (near != null) {
                slam(server, s, now, c, spot, look, window, near);
                return;
            }
            // While waiting she hides, if nobody sees her.
            if (waited < 600L) {
                // During the first 30 s she hides if unseen and the face waits. After that she may
                // appear at the spot without a slam, though a parent coming near still triggers
                // one until she does.
                if (!c.hasFlag(PodkidyshEntity.FLAG_HIDDEN) && Sight.unseen(
                        Story.watchers(server), c.getBoundingBox())) {
                    c.hold(OWNER, PodkidyshEntity.Mode.HIDDEN, level.getGameTime() + 12_000);
                }
                return;
            }
        }

        // She appears at the spot only unseen, unless forced or waiting too long.
        boolean stuck = s.timer(SLAM_WAIT) >= 0
                && now - s.timer(SLAM_WAIT) >= 1800L;
        // After 1800 ticks (90 s) of waiting she appears even when watched.
        if (!Sight.unseen(Story.watchers(server), c.getDimensions(c.getPose()).makeBoundingBox(spot))
                && !s.has(FORCE) && !stuck) return;

        s.once(FACE_STARTED);
        s.place(FACE_SPOT, BlockPos.containing(spot));
        // The knocking is due FACE_SECONDS after she shows up.
        s.setTimer(OPEN_AT, now + MonsterConfig.ticks(FACE_SECONDS));
        c.hold(OWNER, PodkidyshEntity.Mode.STAY, level.getGameTime() + 12_000);
        c.teleportTo(spot.x, spot.y, spot.z);
        c.getNavigation().stop();
        CowWatch.face(c, look);
        c.playAction(faceClip(c, window), true);
        Story.probe("window_face", (window != null ? "window " + window.toShortString() : "door")
                + " spot=" + BlockPos.containing(spot).toShortString());
    }

    /** Half the thickness of the window block: thin for bars and panes, half a block otherwise. */
    static double glassHalf(ServerLevel level, BlockPos window) {
        BlockState st = level.getBlockState(window);
        return st.getBlock() instanceof IronBarsBlock ? 0.0625 : 0.5;
    }

    static void slam(MinecraftServer server, StorySession s, long now, PodkidyshEntity c,
                     Vec3 spot, Vec3 look, BlockPos window, ServerPlayer near) {
        ServerLevel level = (ServerLevel) c.level();
        s.once(SLAM_DONE);
        s.once(FACE_STARTED);
        // Stand right against the outside of the glass.
        Vec3 glass = Vec3.atCenterOf(window);
        Vec3 out = spot.subtract(glass).multiply(1, 0, 1);
        Direction side = Direction.getApproximateNearest(out.x, 0, out.z);
        net.minecraft.world.phys.Vec3 n = new net.minecraft.world.phys.Vec3(
                side.getStepX(), 0, side.getStepZ());
        double half = glassHalf(level, window);
        // The outward direction is snapped to the nearest horizontal axis, and she stands 0.4 past
        // the glass face. For a pane centred at x 10.5 facing east that is 10.5 + 0.0625 + 0.4 =
        // 10.9625; for a full block it is 11.4.
        spot = new Vec3(glass.x + n.x * (half + 0.4), spot.y, glass.z + n.z * (half + 0.4));
        s.place(FACE_SPOT, BlockPos.containing(spot));
        s.setTimer(OPEN_AT, now + MonsterConfig.ticks(FACE_SECONDS));
        c.hold(OWNER, PodkidyshEntity.Mode.STAY, level.getGameTime() + 12_000);
        TeleportAudit.scripted("window_slam");
        c.teleportTo(spot.x, spot.y, spot.z);
        c.getNavigation().stop();
        // Face the glass at her own height.
        CowWatch.face(c, glass.add(0, spot.y - glass.y, 0));
        c.playAction("window_slam", false);

        // The impact: sounds, a shake for the parent who saw it, particles and gore.
        Vec3 outside = glass.add(n.scale(0.55));
        // The particles and gore come out 0.55 from the centre, just outside a full block's face.
        Scheduler.after(server, SLAM_IMPACT_TICKS, () -> {
            ModSounds.at(level, glass, ModSounds.THUD, 2.5F, 0.7F);
            ModSounds.at(level, glass, ModSounds.SMASH, 1.2F, 1.6F);
            ModSounds.to(near, ModSounds.STING, 1.5F, 1.0F);
            Fx.screen(List.of(near), "shake", 0.5F, 0.9F);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                    level.getBlockState(window)), glass.x, glass.y, glass.z,
                    24, 0.3, 0.3, 0.3, 0.1);
            Gore.burst(level, outside, 10);
        });
        // The slam witness gets the face line here, so faceTick does not repeat it.
        s.once(FACE_SAID + near.getUUID());
        Scheduler.after(server, 26, () -> Fx.say(c, "s3_window_face", s.participant(near.getUUID())));
        // After the slam clip she slides down the glass, leaving a smear, then goes back to the face.
        long slamTicks = Care.clipTicks(c, c.action()) + 40L;
        float faceOut = (float) Math.toDegrees(Math.atan2(-n.x, n.z));
        // The smear sits 0.005 past the glass face and 0.1 below its centre.
        Vec3 smearAt = new Vec3(glass.x + n.x * (half + 0.005), glass.y - 0.1,
                glass.z + n.z * (half + 0.005));
        Scheduler.after(server, slamTicks, () -> {
            // These callbacks run later, so they do nothing once she is dead, the face was reset,
            // or the knocking has begun.
            if (!c.isAlive() || !s.has(FACE_STARTED) || s.has(OPEN_STARTED)) return;
            long slide = Care.clipTicks(c, "slide_down");
            c.playAction("slide_down", false);
            // Smears only if the glass is still there at that moment.
            if (HomeWindow.glass(level.getBlockState(window))) {
                Gore.smear(level, smearAt, faceOut, 0.95F, 12_000L);
            }
            Scheduler.after(server, slide, () -> {
                if (c.isAlive() && !s.has(OPEN_STARTED)) c.playAction(faceClip(c, window), true);
            });
        });
        Story.probe("window_slam", near.getGameProfile().name() + " window "
                + window.toShortString());
    }

    /** Sneak when her eyes are above the window, otherwise stare. */
    static String faceClip(PodkidyshEntity c, BlockPos window) {
        // Sneak applies when her eyes are more than one block above the window's bottom.
        return window != null && c.getEyeY() > window.getY() + 1.0
                ? "sneak" : "stare";
    }

    /** Voices the first sight of her to each near parent, and breathes while she stays. */
    static void faceTick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) return;
        // Her eyes are taken at 80 percent of her height.
        Vec3 eye = c.position().add(0, c.getBbHeight() * 0.8, 0);
        for (ServerPlayer p : Story.onlineParents(server, s)) {
            if (p.level() != c.level() || p.distanceTo(c) > FACE_NEAR) continue;
            if (s.has(FACE_SAID + p.getUUID())) continue;
            // Each parent within 8 blocks gets the line once, and only when they see her eye
            // through glass.
            if (HousePractice.seesThroughGlass(p, eye)) {
                s.once(FACE_SAID + p.getUUID());
                c.getLookControl().setLookAt(p, 30.0F, 30.0F);
                Fx.say(c, "s3_window_face", s.participant(p.getUUID()));
                Story.probe("window_face_seen", p.getGameProfile().name());
            }
        }
        // Breathing starts only after openFailed sets STAYS, and repeats every BREATH_SECONDS.
        if (s.has(STAYS) && s.due(BREATH_NEXT, now)) {
            s.setTimer(BREATH_NEXT, now + MonsterConfig.ticks(BREATH_SECONDS));
            ModSounds.at((ServerLevel) c.level(), eye, ModSounds.BREATH, 1.2F, 0.9F);
            Story.probe("window_breath", "");
        }
    }

    // ── the opening ────────────────────────────────────────────────────────────────────

    static void startOpen(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        ServerLevel level = (ServerLevel) c.level();
        BlockPos door = Nights.doorNear(level, Story.home(server, s), 16.0);
        // With no door near home, the night ends here.
        if (door == null) {
            s.once(OPEN_STARTED);
            resolved(server, s, now, "no door");
            return;
        }
        // One player is asked: the one nearest the door among those at home, else among all.
        List<ServerPlayer> can = Orders.addressees(server, s);
        can.removeIf(p -> p.level() != level);
        List<ServerPlayer> away = notHome(server, s);
        List<ServerPlayer> atHome = new ArrayList<>(can);
        // Compared by UUID, because notHome builds new lists.
        atHome.removeIf(p -> away.stream().anyMatch(a -> a.getUUID().equals(p.getUUID())));
        // Players at home are preferred; if there are none, anyone addressable in her level.
        List<ServerPlayer> pool = atHome.isEmpty() ? can : atHome;
        Vec3 doorAt = Vec3.atCenterOf(door);
        ServerPlayer to = pool.isEmpty() ? null : Story.nearest(pool, doorAt);
        if (to == null) {
            // With nobody to ask, OPEN_STARTED stays unset, so tick retries after 100 ticks (5 s).
            s.setTimer(OPEN_AT, now + 100);
            Story.probe("open_wait", "nobody to call");
            return;
        }
        if (Orders.issueTicks(server, s, Orders.Kind.OPEN, to,
                MonsterConfig.ticks(OPEN_SECONDS), now, true) == null) {
            s.setTimer(OPEN_AT, now + 100);
            Story.probe("open_wait", "order not issued");
            return;
        }
        s.once(OPEN_STARTED);
        s.place(OPEN_DOOR, door);
        s.ref(OPEN_TO, to.getUUID());
        // She waits outside the shut door.
        BlockPos out = Nights.outside(level, door, to);
        s.place(OPEN_SPOT, out);
        // The door is shut here, so openTick treats any later open state as the answer.
        Nights.setOpen(level, door, false);
        c.clearAction();
        toDoor(server, c, out, door);
        // The first knocks come 30 ticks after the call.
        s.setTimer(OPEN_NEXT, now + 30);
        Story.probe("open_call", "to=" + to.getGameProfile().name()
                + " door=" + door.toShortString());
    }

    /**
     * Gets her to the spot outside the door: held there when already near, teleported when unseen,
     * otherwise walked.
     */
    static void toDoor(MinecraftServer server, PodkidyshEntity c, BlockPos out, BlockPos door) {
        Vec3 o = Vec3.atBottomCenterOf(out);
        List<ServerPlayer> ps = Story.watchers(server);
        long until = Story.level(server).getGameTime() + 6000;
        boolean near = c.position().distanceTo(o) < 1.2;
        boolean hidden = c.hasFlag(PodkidyshEntity.FLAG_HIDDEN);
        boolean unseen = Sight.unseen(ps, c.getDimensions(c.getPose()).makeBoundingBox(o))
                && (hidden || Sight.unseen(ps, c.getBoundingBox()));
        if (near || unseen) {
            c.hold(OWNER, PodkidyshEntity.Mode.STAY, until);
            if (!near) c.teleportTo(o.x, o.y, o.z);
            CowWatch.face(c, Vec3.atCenterOf(door));
            Story.probe("open_door_spot", near ? "already" : "hop");
        } else {
            c.goTo(OWNER, o, 1.0, x -> {
                x.hold(OWNER, PodkidyshEntity.Mode.STAY, until);
                CowWatch.face(x, Vec3.atCenterOf(door));
            }, until);
            Story.probe("open_door_spot", "walk");
        }
    }

    /**
     * A used block is no longer hers to close; while the door is asked for, remembers who opened it.
     */
    static void onUseBlock(ServerPlayer p, BlockHitResult hit) {
        playerUsed(hit.getBlockPos());
        MinecraftServer server = p.level().getServer();
        StorySession s = StorySession.get(server);
        BlockPos door = s.place(OPEN_DOOR);
        if (door == null || !Orders.active(s, Orders.Kind.OPEN)) return;
        BlockPos pos = hit.getBlockPos();
        // Either half of the two-block door counts. Each use overwrites OPENER, so a later use by
        // a player who is not huntable clears it.
        if (pos.equals(door) || pos.equals(door.above())) {
            // Only a huntable player is remembered as the one to bite.
            s.ref(OPENER,
                    Roles.huntable(s.participant(p.getUUID())) ? p.getUUID() : null);
        }
    }

    /** The player who opened the door, to be bitten. */
    static final String OPENER = "s3_open_opener";

    static void openTick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        ServerLevel level = (ServerLevel) c.level();
        BlockPos door = s.place(OPEN_DOOR);
        // The open state decides, whoever opened the door. With no stored opener, nobody is
        // bitten.
        if (door != null && Nights.isOpen(level, door)) {
            ServerPlayer opener = Story.player(server, s.ref(OPENER));
            // Cleared before the delayed bite, which keeps its own reference to the opener.
            s.ref(OPENER, null);
            Orders.done(server, s, Orders.Kind.OPEN, now);
            s.once(OPENED);
            Story.probe("open_opened", opener == null ? "-" : opener.getGameProfile().name());
            if (opener != null) {
                c.hold(OWNER, PodkidyshEntity.Mode.STAY);
                Scheduler.after(server, 20L, () -> {
                    Nights.bite(server, s, Story.now(server), c, opener);
                    c.release(OWNER, null);
                });
            }
            // The night closes 100 ticks after the door opens.
            Scheduler.after(server, 100L, () -> {
                s.once("knock_done");
                resolved(server, s, Story.now(server), "opened");
            });
            return;
        }
        if (!s.due(OPEN_NEXT, now)) return;
        // Knocks repeat at least 60 ticks apart, or at the configured ticks for 8 seconds when
        // that is longer.
        s.setTimer(OPEN_NEXT, now + Math.max(60L, MonsterConfig.ticks(8.0)));
        BlockPos out = s.place(OPEN_SPOT);
        Vec3 at = door != null ? Vec3.atCenterOf(door).add(0, 0.5, 0) : Vec3.atCenterOf(out);
        // Three knocks.
        for (int i = 0; i < 3; i++) {
            // Three knocks, at 0, 9 and 18 ticks.
            Scheduler.after(server, i * 9L,
                    () -> ModSounds.at(level, at, ModSounds.KNOCK,
                            1.5F, 0.9F + StoryDirector.RND.nextFloat() * 0.15F));
        }
        // The knock animation plays only when she stands within 1.5 blocks of her spot and the
        // clip exists.
        if (out != null && c.position().distanceTo(Vec3.atBottomCenterOf(out)) < 1.5
                && Care.hasClip(c, "knock")) {
            Care.oneShot(server, c, "knock", null);
        }
        ServerPlayer to = Story.player(server, s.ref(OPEN_TO));
        if (to != null) {
            Participant part = s.participant(to.getUUID());
            Scheduler.after(server, 30, () -> Fx.say(c, "s3_open_own", part));
        }
    }

    /** The door was not opened: she goes back to her spot at the window and stays there, breathing. */
    static void openFailed(MinecraftServer server, StorySession s, long now, PodkidyshEntity c,
                           ServerPlayer p) {
        s.once(STAYS);
        s.once("night2_why");
        s.setTimer(BREATH_NEXT, now + MonsterConfig.ticks(BREATH_SECONDS));
        BlockPos spot = s.place(FACE_SPOT);
        if (c != null) {
            c.hold(OWNER, PodkidyshEntity.Mode.STAY);
            BlockPos window = s.place("home_window");
            if (spot != null) {
                Vec3 v = Vec3.atBottomCenterOf(spot);
                List<ServerPlayer> watchers = Story.watchers(server);
                // Seen, or the spot is seen: walk there instead of teleporting.
                if (!Sight.unseen(watchers, c.getBoundingBox())
                        || !Sight.unseen(watchers, c.getDimensions(c.getPose()).makeBoundingBox(v))) {
                    c.goTo(OWNER, v, 1.0, x -> {
                        x.hold(OWNER, PodkidyshEntity.Mode.STAY);
                        if (window != null) CowWatch.face(x, Vec3.atCenterOf(window));
                        x.playAction(faceClip(x, window), true);
                    });
                    resolved(server, s, now, "not opened");
                    return;
                }
                c.teleportTo(v.x, v.y, v.z);
                if (window != null) CowWatch.face(c, Vec3.atCenterOf(window));
            }
            c.playAction(faceClip(c, window), true);
        }
        resolved(server, s, now, "not opened");
    }

    // ── resolution ─────────────────────────────────────────────────────────────────────

    /** Ends the night, once: clears the force flag and schedules the molt when the day is frozen. */
    static void resolved(MinecraftServer server, StorySession s, long now, String why) {
        // Only the first call goes past this point; later ones return here.
        if (!s.once("night2_open_done")) return;
        s.flags.remove(FORCE);
        if (S3Day.frozen(Story.level(server))) {
            // The molt is timed 60 s out only while the day is frozen and testing has not paused
            // it.
            if (!S3Day.testPaused) s.setTimer("molt_due", now + MonsterConfig.ticks(60));
        }
        Story.probe("open_done", why);
    }

    /** Skips everything before the open, so the door is asked for right away. */
    static boolean openNow(StorySession s, long now) {
        // Refused outside S3, and once the open has begun or the night has ended.
        if (s.state != StoryState.S3 || s.has(OPEN_STARTED) || s.has("night2_open_done")) return false;
        s.once(FORCE);
        // Every earlier gate is set, so the next pass goes straight to startOpen.
        s.once("s3_skin_cry_done");
        s.once(HOME_STARTED);
        s.once(HOME_DONE);
        s.once(FACE_STARTED);
        s.setTimer(OPEN_AT, now);
        return true;
    }

    /** Moves the night along without undoing anything already done. */
    static boolean hurry(StorySession s, long now) {
        if (s.state != StoryState.S3) return false;
        // This is the same key as FORCE.
        s.once("s3_night2_force");
        s.once("s3_skin_cry_done");
        // Brings the open forward only between the face and the knocking; earlier steps just lose
        // their gates through FORCE.
        if (s.has(FACE_STARTED) && !s.has(OPEN_STARTED)) s.setTimer(OPEN_AT, now);
        return true;
    }
}
