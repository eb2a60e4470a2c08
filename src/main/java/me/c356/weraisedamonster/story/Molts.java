package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.GlbPropEntity;
import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.registry.ModRegistries;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Molts: the creature announces itself, walks off to a hideout, hides,
 * sheds and comes back one stage older. */
public final class Molts {
    private Molts() {}
    static long T(double s) { return StoryDirector.T(s); }

    static final String DUE = "molt_due";
    static final String S2_DAY = "s2_day";
    static final String LEAVE = "molt_leave";
    static final String HIDE_DEADLINE = "molt_hide_deadline";
    static final String RETURN = "molt_return";
    /**
     * These keys take the stage number as a suffix, e.g. LEFT + 2 is "molt_left_2".
     */
    static final String LEFT = "molt_left_";
    static final String SHELL = "molt_shell_";
    static final String BACK = "molt_back_";
    /** Set once a stage's shed item was picked up and its prop removed. */
    static final String CLEARED = "molt_cleared_";
    /** The walk destination of a stage's molt. */
    static final String TARGET = "molt_target_";

    /**
     * Block distances of the hideout ring, not hidden seconds.
     */
    static final int HIDE_MIN = 20, HIDE_MAX = 35;
    static final double WALK_SPEED = 1.0;
    /** Distance from the nearest parent at which the creature counts as out
     * of reach. */
    static final double LOST = 12.0;
    /**
     * Ticks: a 24-tick glance every 100 ticks, toward players within 20 blocks.
     */
    static final long GLANCE_EVERY = 100, GLANCE_FOR = 24;
    static final double GLANCE_RANGE = 20.0;
    static final String GLANCE_NEXT = "molt_glance_next", GLANCE_UNTIL = "molt_glance_until";
    static final String TAG = "weraisedamonster_molt_";

    /**
     * Test seam: while set, check() never starts a molt.
     */
    public static volatile boolean testHold;

    /** How many of the best-ranked hideouts get a path check. */
    static final int REACH_CHECKS = 6;

    /** Hideout positions a walk could not reach — reset on start(), excluded
     * from the re-picks after a stalled walk. */
    static final Set<BlockPos> UNREACHED = new HashSet<>();
    /** The goal walk progress is measured against; a new goal restarts the
     * measurement. */
    private static BlockPos progressTo;
    private static double progressBest;
    private static long progressAt;
    static final double MOLT_HALF = 0.5, MOLT_HEIGHT = 0.8;

    static void check(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // Runs once every 20 ticks. testHold stops it entirely.
        if (now % 20 != 0 || testHold) return;
        ServerLevel level = Story.level(server);
        // Records the first check that sees the station visited. The timer stays -1 until then.
        if (s.has("station_visited") && s.timer("station_visited_at") < 0)
            s.setTimer("station_visited_at", now);
        long station = s.timer("station_visited_at");
        MoltTrigger.Input in = new MoltTrigger.Input(s.state, StoryTime.dayTime(level),
            StoryTime.dayIndex(level), now - s.stateTick, s.timer(S2_DAY),
            station < 0 ? -1 : now - station, s.has("knock_done"),
            NightTwo.hidingForOpen(s), MonsterConfig.get().pacingScale,
            MonsterConfig.get().s1MoltAfterBondSeconds, s.has("night2_open_done"),
            NightTwo.running(s));
        boolean go = s.due(DUE, now) || MoltTrigger.due(in)
            || (s.state == StoryState.S3 && MoltTrigger.s3FrozenDue(now - s.stateTick,
                in.knockBusy(), in.night2Running(), in.night2Running() || in.night2Resolved(),
                in.pacing(), MonsterConfig.get().nightFallbackSeconds));
        // A face held by night two is released the moment the molt starts.
        boolean windowStay = c != null && s.state == StoryState.S3
            && s.has("s3_face_stays") && "night2".equals(c.sceneOwner());
        // The molt does not start while flag 4 is set, while another scene or one-shot holds the
        // creature (unless night two's window face is being released), or while no parent is
        // online.
        if (!go || c == null || c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)
            || ((!windowStay && Care.inScene(s, c)) || (!windowStay && Care.oneShotPlaying(c, now)))
            || Story.onlineParents(server, s).isEmpty()) return;
        if (windowStay) {
            s.flags.remove("s3_face_stays");
            c.clearAction();
            c.setNoGravity(false);
            c.release("night2");
            Story.probe("window_stay_end", "molt");
        }
        // A forced due time skips the day-one gate.
        if (s.state == StoryState.S1 && !s.due(DUE, now)) {
            // Molt 1 waits until the day-one rules let it start.
            if (!DayOneRules.moltMayStart(BedNest.played(s) && DogDig.played(server, s),
                    StoryTime.dayTime(level), now - s.stateTick,
                    MoltTrigger.ticks(MonsterConfig.get().s1MoltAfterBondSeconds,
                        MonsterConfig.get().pacingScale),
                    MonsterConfig.get().pacingScale)) {
                if (s.once("molt1_waits_day1"))
                    Story.probe("molt1_waits", "bednest=" + BedNest.played(s) + " dogdig="
                        + DogDig.played(server, s));
                return;
            }
        }
        if (s.state == StoryState.S2 && !s.due(DUE, now)
                && !Scares.testPaused) {
            // Seconds, not ticks: for the first 1200 seconds of S2 the molt
            // waits for the must-play scenes still missing.
            if (now - s.stateTick < MoltTrigger.ticks(1200.0, MonsterConfig.get().pacingScale)) {
                List<String> missing = MustPlay.s2Missing(s);
                if (!missing.isEmpty()) {
                    if (s.once("molt2_waits_scenes")) Story.probe("molt2_waits", "scenes " + missing);
                    return;
                }
            }
        }
        if (!s.due(DUE, now) && (!Beats.stageReady(s) || !Beats.pauseOver(s, now))) {
            // Unfinished beats delay the molt, but never past its due time.
            if (s.once("molt_waits_beats_" + s.state.name()))
                Story.probe("molt_waits", "beats " + s.state + " tier="
                    + BeatRules.currentTier(Beats.stage(s), Beats.done(s)));
            return;
        }
        start(server, s, now, c);
    }

    static void start(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        StoryState molt = StoryFlow.moltOf(s.state);
        int stage = s.state.creatureStage();
        // One cuckoo per stage still ahead: stage 1 gives 3, stage 3 gives 1.
        int n = 4 - stage;
        ServerLevel level = Story.level(server);
        // Any earlier walk's unreachable spots and progress are forgotten.
        UNREACHED.clear();
        progressTo = null;
        BlockPos target = hideout(server, s, c);
        s.place(TARGET + stage, target);
        s.flags.remove(LEFT + stage);
        s.flags.remove(BACK + stage);
        // Timing for stage 1: n = 3, so lead = 3*32+10 = 106 ticks. The cuckoos fall at 0, 32 and
        // 64, and the last echo at 73. The line is said at 106, the walk starts at 146, and hiding
        // is forced at 146 plus at least 200.
        long lead = n * 32L + 10;
        s.setTimer(LEAVE, now + lead + 40);
        s.setTimer(HIDE_DEADLINE, now + lead + 40
            + Math.max(200L, T(MonsterConfig.get().unseenFallbackSeconds)));
        // A new molt starts with no return countdown.
        s.clearTimer(RETURN);
        StoryDirector.enter(server, s, molt, now);
        c.hold("molt", PodkidyshEntity.Mode.STAY);
        // The head position is taken once. Later calls and echoes sound at the starting spot.
        Vec3 head = c.position().add(0, c.getBbHeight(), 0);
        // One cuckoo per stage still to come: a call and, shortly after, its echo.
        for (int i = 0; i < n; i++) {
            long at = i * 32L;
            Scheduler.after(server, at, () -> {
                // Only the animation needs a live creature. The sound plays regardless.
                if (c.isAlive() && !c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) c.playAction("cuckoo", false);
                ModSounds.at(level, head, ModSounds.cuckoo(stage, true), 2.5F, 1.0F);
            });
            Scheduler.after(server, at + 9, () -> ModSounds.at(level, head,
                ModSounds.cuckoo(stage, false), 2.5F, 1.0F));
        }

        ServerPlayer mama = Story.mama(server, s, c.position());
        // Falls back to the favorite when no mama is found.
        Participant mp = s.participant(mama != null ? mama.getUUID() : s.favorite);
        Scheduler.after(server, lead, () -> {
            if (!c.isAlive()) return;
            Fx.say(c, switch (stage) { case 1 -> "s1_molt"; case 2 -> "s2_molt"; default -> "s3_molt"; }, mp);
        });
        Story.probe("molt_start", "stage=" + stage + " cuckoo=" + n
            + " target=" + target.toShortString());
        WeRaisedAMonsterMod.LOGGER.info("Story: molt {} starts, hideout {}",
            stage, target.toShortString());
    }

    static BlockPos hideout(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        return hideout(server, s, c, null);
    }

    static BlockPos hideout(MinecraftServer server, StorySession s, PodkidyshEntity c, Vec3 awayFrom) {
        return hideout(server, s, c, awayFrom, Set.of());
    }

    /** Picks a hideout 20 to 35 blocks from the creature, preferring cover,
     * spots nobody sees, spots behind mama and spots away from `awayFrom`. */
    static BlockPos hideout(MinecraftServer server, StorySession s, PodkidyshEntity c, Vec3 awayFrom, Set<BlockPos> excluded) {
        ServerLevel level = (ServerLevel) c.level();
        List<ServerPlayer> watchers = Story.watchers(server);
        ServerPlayer mama = Story.mama(server, s, c.position());
        Vec3 look = mama != null ? mama.getLookAngle().multiply(1, 0, 1) : Vec3.ZERO;
        if (look.lengthSqr() > 1.0E-6) look = look.normalize();
        int cx = c.getBlockX(), cz = c.getBlockZ();
        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        List<Map.Entry<BlockPos, Double>> ranked = new ArrayList<>();
        // Grid step 2 over the 20 to 35 block ring: about 650 candidates.
        for (int dx = -HIDE_MAX; dx <= HIDE_MAX; dx += 2) {
            for (int dz = -HIDE_MAX; dz <= HIDE_MAX; dz += 2) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d < HIDE_MIN || d > HIDE_MAX) continue;
                int x = cx + dx, z = cz + dz;
                // Unloaded chunks are skipped rather than loaded.
                if (!level.getChunkSource().hasChunk(x >> 4, z >> 4)) continue;
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // Spots more than 4 blocks above or below the creature are skipped.
                if (Math.abs(y - c.getBlockY()) > 4) continue;
                BlockPos p = new BlockPos(x, y, z);
                // Keep clear of excluded spots (hideouts a walk could not reach).
                boolean tabooed = false;
                // Excluded spots block a 6-block radius (squared distance < 36).
                for (BlockPos t : excluded) tabooed |= t.distSqr(p) < 36;
                if (tabooed) continue;
                BlockState ground = SiteFinder.surface(level, p.below());
                BlockState at = level.getBlockState(p);
                if (!ground.getFluidState().isEmpty() || !at.getFluidState().isEmpty()
                    || !SiteFinder.naturalGround(ground)) continue;
                boolean cover = cover(at) || cover(level.getBlockState(p.above()))
                    || nearTree(level, p);
                boolean unseen = !Sight.anyoneSees(watchers, Vec3.atCenterOf(p));
                // Cosine between mama's reversed horizontal look and the offset: +1 straight
                // behind her, -1 in front. It is 0 when there is no mama or she looks straight up
                // or down.
                double behindMama = -(look.x * dx + look.z * dz) / d;
                double away = 0;
                if (awayFrom != null) {
                    Vec3 from = c.position().subtract(awayFrom).multiply(1, 0, 1);
                    // Cosine between the creature's direction away from awayFrom and the offset:
                    // +1 directly away.
                    away = from.lengthSqr() < 1.0E-6 ? 0
                        : (from.x * dx + from.z * dz) / (from.length() * d);
                }
                // Cover and being unseen weigh most; a distance near 27
                // blocks is only a mild preference.
                double score = (cover ? 3 : 0) + (unseen ? 2 : 0)
                    + behindMama * 0.5 + away * 2.0
                    - Math.abs(d - 27.0) * 0.03;
                ranked.add(Map.entry(p, score));
                if (score > bestScore) { bestScore = score; best = p; }
            }
        }
        // Prefer the best-ranked hideout the creature can actually path to.
        ranked.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        // Only the top REACH_CHECKS get a path search, which bounds the cost. If none of them is
        // reachable, the highest score found above is kept.
        for (int i = 0; i < Math.min(REACH_CHECKS, ranked.size()); i++) {
            BlockPos p = ranked.get(i).getKey();
            Path path = c.getNavigation().createPath(p, 1);
            if (path != null && path.canReach()) { best = p; break; }
        }
        // Best is null only when no grid point passed the filters. This fallback ignores cover,
        // sight and the excluded spots.
        if (best == null) {
            // No candidate at all: the ground 12 blocks behind mama's look.
            Vec3 base = mama != null ? mama.position() : c.position();
            // With no usable look, the fallback goes 12 blocks toward negative z.
            Vec3 out = look.lengthSqr() > 1.0E-6 ? look.scale(-12) : new Vec3(0, 0, -12);
            best = Story.ground(level, base.x + out.x, base.z + out.z);
        }
        return best;
    }

    /** Whether logs or leaves are right next to the spot. */
    static boolean nearTree(ServerLevel level, BlockPos p) {
        // Checks the 3x3 columns around p at p's level and one above: 18 blocks.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            for (int dy = 0; dy <= 1; dy++) {
                BlockState st = level.getBlockState(p.offset(dx, dy, dz));
                if (st.is(BlockTags.LOGS) || st.is(BlockTags.LEAVES)) return true;
            }
        return false;
    }

    static boolean cover(BlockState st) {
        return st.is(BlockTags.FLOWERS) || st.is(BlockTags.LEAVES)
            || st.is(Blocks.SHORT_GRASS) || st.is(Blocks.TALL_GRASS)
            || st.is(Blocks.FERN) || st.is(Blocks.LARGE_FERN) || st.is(Blocks.BUSH)
            || st.is(Blocks.SWEET_BERRY_BUSH) || st.is(Blocks.SHORT_DRY_GRASS);
    }

    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (c == null) return;
        int stage = s.state.creatureStage();
        ServerLevel level = Story.level(server);
        List<ServerPlayer> watchers = Story.watchers(server);

        if (!s.has(LEFT + stage)) {
            // once() keeps the walk start to a single run. A missing target is picked again here.
            if (s.due(LEAVE, now) && s.once(LEFT + stage)) {
                left(s, stage);
                BlockPos to = s.place(TARGET + stage);
                if (to == null) {
                    to = hideout(server, s, c);
                    s.place(TARGET + stage, to);
                }
                c.clearAction();
                c.goTo("molt", Story.center(to), WALK_SPEED,
                    x -> x.hold("molt", PodkidyshEntity.Mode.STAY));
                // The first glance comes no sooner than GLANCE_EVERY ticks into the walk.
                s.setTimer(GLANCE_NEXT, now + GLANCE_EVERY);
                Story.probe("molt_walk", "stage=" + stage + " to=" + to.toShortString()
                    + String.format(Locale.ROOT, " d=%.1f", c.position().distanceTo(Story.center(to))));
            }
            return;
        }
        if (!c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) {
            walkAway(server, s, now, c, stage, watchers);
            return;
        }
        BlockPos at = s.place(StoryKeys.moltPlace(stage));
        if (at == null) {
            at = c.blockPosition();
            s.place(StoryKeys.moltPlace(stage), at);
        }
        // Every 50 ticks, with pitch from 0.8 to 1.2.
        if (now % 50 == 0) ModSounds.at(level, Story.center(at).add(0, 0.5, 0),
            ModSounds.MOLT, 0.9F, 0.8F + StoryDirector.RND.nextFloat() * 0.4F);
        dropIfUnseen(server, level, s, stage, at, watchers);
        // Ready once the hidden time is over and the shed is down (or the
        // unseen fallback has passed), and the time of day allows a return.
        long back = s.timer(RETURN);
        // A RETURN below zero means no countdown is set, so the creature is not ready. Without a
        // shed, the return waits one more unseen-fallback period past the countdown.
        boolean ready = back >= 0 && now >= back
            && (s.has(SHELL + stage) || now >= back + T(MonsterConfig.get().unseenFallbackSeconds))
            && mayReturn(s, now, stage, level);
        ServerPlayer mama = Story.mama(server, s, c.position());
        if (stage == 3) {
            // While the bed copy holds, stage 3 neither goes to the witness nor makes its normal
            // return.
            if (Nights.bedCopyHolds(server, s)) return;
            // Stage 3 comes back to the bed copy's witness first, ready or not.
            ServerPlayer witness = Story.player(server, s.ref("bed_copy_witness"));
            if (witness != null && witness.level() == level && !s.has(BACK + stage)
                    && comeBack(server, s, now, c, stage, witness, false)) {
                // The witness is cleared only after a successful return. A failed attempt is
                // retried on later ticks.
                s.ref("bed_copy_witness", null);
                return;
            }
        }
        if (ready && mama != null && mama.level() == level && !s.has(BACK + stage))
            comeBack(server, s, now, c, stage, mama, false);
    }


    /**
     * Finishes an interrupted molt after a restart: a creature still walking
     * is hidden at its hideout, the shed is dropped if it can be, and the
     * creature comes back at once when the return is allowed.
     */
    static String completeAfterRestart(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        int stage = s.state.creatureStage();
        ServerLevel level = Story.level(server);
        // left() runs only the first time LEFT is set for this stage.
        if (s.once(LEFT + stage)) left(s, stage);
        if (!c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) {
            BlockPos to = s.place(TARGET + stage);
            if (to == null) {
                to = hideout(server, s, c);
                s.place(TARGET + stage, to);
            }
            // A creature whose shed already dropped, or whose target is not loaded, hides where it
            // stands.
            if (!s.has(SHELL + stage) && level.isLoaded(to))
                c.teleportTo(to.getX() + 0.5, to.getY(), to.getZ() + 0.5);
            hide(server, s, now, c, stage, false);
        }
        BlockPos at = s.place(StoryKeys.moltPlace(stage));
        if (at != null) dropIfUnseen(server, level, s, stage, at, List.of());
        // This overrides the RETURN time that hide() just set, so the hidden time counts as
        // already over.
        s.setTimer(RETURN, now);
        ServerPlayer mama = Story.mama(server, s, c.position());
        if (mama != null && mama.level() == level && mayReturn(s, now, stage, level)
                && !s.has(BACK + stage)) return comeBack(server, s, now, c, stage, mama, true)
            ? "molt " + stage + " completed: back as stage " + (stage + 1)
            : "molt " + stage + " completed: hidden, returns when allowed";
        return "molt " + stage + " completed: hidden, returns when allowed";
    }

    /** Whether the creature may come back now — one rule for every caller. */
    static boolean mayReturn(StorySession s, long now, int stage, ServerLevel level) {
        return MoltTrigger.mayReturn(stage, StoryTime.dayTime(level), now - s.stateTick,
            MonsterConfig.get().pacingScale, MonsterConfig.get().morningFallbackSeconds);
    }

    static void walkAway(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, int stage, List<ServerPlayer> watchers) {
        boolean seen = !Sight.unseen(watchers, c.getBoundingBox());
        BlockPos to = s.place(TARGET + stage);
        Vec3 goal = to != null ? Story.center(to) : c.position();
        // Arrival compares only horizontal distance, at under 1.8 blocks.
        boolean arrived = c.position().distanceTo(new Vec3(goal.x, c.getY(), goal.z)) < 1.8;
        ServerPlayer near = Story.nearest(Story.online(server, s), c.position());
        // Counts as lost when no parent is online or the nearest one is 12 or more blocks away.
        boolean lost = near == null || near.distanceTo(c) >= LOST;
        // The creature hides unseen once it has arrived or nobody is within LOST. Past
        // HIDE_DEADLINE it hides even while watched, and `seen` is then logged.
        if ((!seen && (arrived || lost)) || s.due(HIDE_DEADLINE, now)) {
            // Hiding ends any glance in progress.
            s.clearTimer(GLANCE_UNTIL);
            hide(server, s, now, c, stage, seen);
            return;
        }
        if (now % 10 != 0) return;
        // While glancing, the no-progress clock is held back.
        if (s.timer(GLANCE_UNTIL) >= 0 && progressTo != null)
            progressAt = Math.min(now, progressAt + 10);
        // A walk that stops closing in on its hideout gives that hideout up
        // and picks another one away from the nearest player.
        if (!arrived && to != null && s.timer(GLANCE_UNTIL) < 0 && noProgress(c, to, now)) {
            UNREACHED.add(to);
            BlockPos next = hideout(server, s, c, near != null ? near.position() : null, UNREACHED);
            s.place(TARGET + stage, next);
            c.goTo("molt", Story.center(next), WALK_SPEED,
                x -> x.hold("molt", PodkidyshEntity.Mode.STAY));
            Story.probe("molt_walk", "stage=" + stage + " no progress to "
                + to.toShortString() + " -> " + next.toShortString());
            return;
        }
        // Reached only while watched, because an unseen arrival hides above.
        if (arrived) {
            // Arrived but still watched: move on to another hideout away
            // from the nearest player.
            BlockPos next = hideout(server, s, c, near != null ? near.position() : null);
            s.place(TARGET + stage, next);
            c.goTo("molt", Story.center(next), WALK_SPEED,
                x -> x.hold("molt", PodkidyshEntity.Mode.STAY));
            Story.probe("molt_walk", "stage=" + stage + " on (watched) to=" + next.toShortString());
            return;
        }
        if (s.timer(GLANCE_UNTIL) >= 0) {
            // glancing back at the nearest player
            if (now >= s.timer(GLANCE_UNTIL)) {
                s.clearTimer(GLANCE_UNTIL);
                c.goTo("molt", goal, WALK_SPEED, x -> x.hold("molt", PodkidyshEntity.Mode.STAY));
            } else if (near != null) c.getLookControl().setLookAt(near, 30f, 30f);
            return;
        }
        // A cleared GLANCE_NEXT reads below zero and lets a glance start at once. Glances last 24
        // ticks and start at most every 100 ticks.
        if (near != null && near.distanceTo(c) < GLANCE_RANGE && now >= s.timer(GLANCE_NEXT)) {
            s.setTimer(GLANCE_UNTIL, now + GLANCE_FOR);
            s.setTimer(GLANCE_NEXT, now + GLANCE_EVERY);
            c.hold("molt", PodkidyshEntity.Mode.STAY);
            c.getLookControl().setLookAt(near, 30f, 30f);
            Story.probe("molt_glance", "stage=" + stage
                + String.format(Locale.ROOT, " d=%.1f", near.distanceTo(c)));
            return;
        }
        // Renews the walk whenever something changed the mode away from GOTO.
        if (c.mode() != PodkidyshEntity.Mode.GOTO) c.goTo("molt", goal, WALK_SPEED,
            x -> x.hold("molt", PodkidyshEntity.Mode.STAY));
    }

    /**
     * Whether the creature has stopped closing in on `to`. The measurement
     * restarts whenever the goal changes or the creature gets more than a
     * block closer than its best so far; without that for `NO_PROGRESS`
     * ticks, the walk counts as stuck.
     */
    static final long NO_PROGRESS = 80;

    static boolean noProgress(PodkidyshEntity c, BlockPos to, long now) {
        // The goal is shifted by the creature's height above to's block, so height differences
        // barely count.
        double d = c.position().distanceTo(Story.center(to)
            .add(0, c.getY() - to.getY(), 0));
        // A new goal, a gain of more than one block on the best distance, or a clock that runs
        // backwards restarts the measurement and reports progress.
        if (!to.equals(progressTo) || d < progressBest - 1.0 || now < progressAt) {
            progressTo = to; progressBest = d; progressAt = now; return false;
        }
        // Progress is checked only every 10 ticks, so a stall is declared at the earliest 90 ticks
        // after the last restart. Example: best 10.0 means the creature must get below 9.0 to
        // restart.
        return now - progressAt > NO_PROGRESS;
    }

    static void left(StorySession s, int stage) {
        if (stage == 3 && s.once("night2_done"))
            Story.probe("night2_done", "");
    }

    /**
     * Starts stage 3's molt on the spot at `at`, with no walk: one cuckoo,
     * then straight into hiding.
     */
    static void startUnseen(MinecraftServer server, StorySession s, long now,
            PodkidyshEntity c, BlockPos at) {
        // Only S3. LEFT is set at once, so tick() never runs a walk for this molt.
        if (s.state != StoryState.S3) return;
        ServerLevel level = Story.level(server);
        int stage = 3;
        s.place(TARGET + stage, at);
        s.flags.remove(BACK + stage);
        // Any leave or hide countdown from a normal start would otherwise still fire.
        s.clearTimer(LEAVE);
        s.clearTimer(HIDE_DEADLINE);
        StoryDirector.enter(server, s, StoryFlow.moltOf(s.state), now);
        s.once(LEFT + stage);
        left(s, stage);
        c.teleportTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        Vec3 head = Story.center(at).add(0, 1.6, 0);
        ModSounds.at(level, head, ModSounds.cuckoo(stage, true), 2.5F, 1.0F);
        Scheduler.after(server, 9, () -> ModSounds.at(level, head,
            ModSounds.cuckoo(stage, false), 2.5F, 1.0F));
        hide(server, s, now, c, stage, false);
        Story.probe("molt_start", "stage=3 cuckoo=1 unseen target=" + at.toShortString());
    }

    static void hide(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, int stage, boolean watched) {
        ServerLevel level = (ServerLevel) c.level();
        BlockPos at = s.place(StoryKeys.moltPlace(stage));
        // A stored place is kept only once its shed has dropped. Otherwise the place moves to
        // where the creature hides now.
        if (at == null || !s.has(SHELL + stage)) {
            at = c.blockPosition();
            s.place(StoryKeys.moltPlace(stage), at);
        }
        c.clearAction();
        c.hold("molt", PodkidyshEntity.Mode.HIDDEN);
        MonsterConfig cfg = MonsterConfig.get();
        // Hidden time is a whole number of seconds from min to max inclusive. max(1, …) keeps
        // nextInt valid when max < min, and the time is then exactly min.
        int hidden = cfg.moltHiddenMinSeconds + StoryDirector.RND.nextInt(
            Math.max(1, cfg.moltHiddenMaxSeconds - cfg.moltHiddenMinSeconds + 1));
        s.setTimer(RETURN, now + T(hidden));
        ModSounds.at(level, c.position().add(0, 0.5, 0),
            ModSounds.FEATHERS, 1.0F, 0.8F);
        Story.probe("molt_hidden", "stage=" + stage + " seen=" + watched
            + " pos=" + at.toShortString());
        WeRaisedAMonsterMod.LOGGER.info("Story: molt {} hidden at {} (seen={})",
            stage, at.toShortString(), watched);
    }

    /** A dry block without collision and with solid support just below, at
     * or next to `at`, one block up or down at most. */
    static BlockPos floorAt(ServerLevel level, BlockPos at) {
        // Tries the spot and its four neighbours, level first, then one up, then one down. Support
        // below means a non-empty collision shape.
        int[][] around = {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        // Strictly collision-free first, then anything short of a full block.
        for (boolean strict : new boolean[] {true, false})
            for (int dy : new int[] {0, 1, -1})
                for (int[] d : around) {
                    BlockPos p = at.offset(d[0], dy, d[1]);
                    BlockState st = level.getBlockState(p);
                    boolean free = strict
                        ? st.getCollisionShape(level, p).isEmpty()
                        : !st.isCollisionShapeFullBlock(level, p);
                    if (free && st.getFluidState().isEmpty()
                        && !level.getBlockState(p.below())
                            .getCollisionShape(level, p.below()).isEmpty())
                        return p;
                }
        // Nothing found: the ground of that column.
        return Story.ground(level, at.getX() + 0.5, at.getZ() + 0.5);
    }

    static void dropIfUnseen(MinecraftServer server, ServerLevel level, StorySession s,
            int stage, BlockPos at, List<ServerPlayer> watchers) {
        // At most one shed per stage. Nothing is spawned until the block and the chunk's entities
        // are loaded.
        if (s.has(SHELL + stage) || !loaded(level, at)) return;
        BlockPos g = floorAt(level, at);
        Vec3 c = Story.center(g);
        if (!Sight.unseenSmall(watchers, c, 0.5, 0.8)) return;
        s.once(SHELL + stage);
        String asset = switch (stage) {
            case 1 -> "molt_s1_down";
            case 2 -> "molt_s2_husk";
            default -> "molt_s3_skin"; };
        GlbPropEntity prop = StoryDirector.prop(level, asset, c,
            StoryDirector.RND.nextFloat() * 360);
        // The tag on both the prop and the item is what tickPending searches for to notice the
        // pickup.
        if (prop != null) prop.addTag(TAG + stage);
        // The shed item is bound to mama, or to the favorite when she is away.
        ItemStack stack = new ItemStack(moltItem(stage));
        ServerPlayer mama = Story.mama(server, s, c);
        UUID owner = mama != null ? mama.getUUID() : s.favorite;
        // With neither mama nor a favorite, the item stays unbound.
        if (owner != null) stack.set(ModRegistries.BOUND_OWNER, owner);
        ItemEntity drop = Story.dropStoryItem(level, c.add(0, 0.25, 0), stack, Vec3.ZERO);
        // 10 ticks before the item can be picked up.
        drop.setPickUpDelay(10);
        drop.addTag(TAG + stage);
        Story.probe("molt_drop", "stage=" + stage + " pos=" + g.toShortString());
        WeRaisedAMonsterMod.LOGGER.info("Story: molt {} shed at {}",
            stage, g.toShortString());
    }

    /** Whether the molt position and the entities of its chunk are loaded. */
    static boolean loaded(ServerLevel level, BlockPos at) {
        // Entities must be loaded too, so tagged props and items can be found and spawned.
        return level.isLoaded(at) && level.areEntitiesLoaded(
            ChunkPos.pack(at));
    }

    /** The item a stage's molt drops. */
    static Item moltItem(int stage) {
        return switch (stage) {
            case 1 -> ModRegistries.MOLT_DOWN;
            case 2 -> ModRegistries.MOLT_HUSK;
            default -> ModRegistries.MOLT_SKIN; };
    }

    /**
     * Drops sheds still owed by creatures that are already back, and once a
     * shed's item is gone, removes its prop and marks the stage cleared.
     */
    static void tickPending(MinecraftServer server, StorySession s) {
        ServerLevel level = Story.level(server);
        for (int stage = 1; stage <= 3; stage++) {
            BlockPos at = s.place(StoryKeys.moltPlace(stage));
            if (at == null || s.has(CLEARED + stage) || !loaded(level, at)) continue;
            // Sheds still owed are dropped only after the creature is back.
            if (s.has(BACK + stage) && !s.has(SHELL + stage))
                dropIfUnseen(server, level, s, stage, at, Story.watchers(server));
            if (s.has(SHELL + stage)) {
                AABB box = new AABB(at).inflate(4);
                String tag = TAG + stage;
                // An item carried more than 4 blocks from the molt place counts as gone, just like
                // a picked-up one.
                if (!level.getEntitiesOfClass(ItemEntity.class, box,
                        e -> e.entityTags().contains(tag)).isEmpty()) continue;
                for (GlbPropEntity prop : level.getEntitiesOfClass(GlbPropEntity.class, box,
                    e -> e.entityTags().contains(tag))) prop.discard();
                s.once(CLEARED + stage);
            }
        }
    }

    static boolean comeBack(MinecraftServer server, StorySession s, long now, PodkidyshEntity c,
                            int stage, ServerPlayer mama, boolean anyway) {
        ServerLevel level = (ServerLevel) c.level();
        int next = stage + 1;
        // The new stage is in place while returnSpot runs. It is rolled back below when no spot is
        // found.
        c.setStage(next);
        Vec3 spot = returnSpot(server, level, c, mama, next);
        // Only completeAfterRestart forces the return. That path always ends with a spot, falling
        // back to mama's own position.
        if (spot == null && anyway) {
            // Forced return: outside the opening nearest mama when the house
            // rule holds and she is inside, otherwise behind her, and at
            // worst at her own position.
            boolean inside = House.ruleFor(next) && House.inside(server, mama);
            // Same order as returnSpot, without the sight checks.
            House.Opening o = inside
                ? House.nearestTo(server, mama.getEyePosition(), false) : null;
            spot = o != null ? Vec3.atBottomCenterOf(o.outside())
                : SiteFinder.standBehind(level, mama, c, 180.0, false);
            if (spot == null) spot = mama.position();
        }
        if (spot == null) {
            // No spot out of sight yet: stay hidden and try again later.
            c.setStage(stage);
            // Logged only on ticks divisible by 200, to keep the log quiet while it waits.
            if (now % 200 == 0) Story.probe("molt_back_waits", "stage="
                + next + " no spot out of sight");
            return false;
        }
        // The timers and the state change below run only on a successful return.
        s.once(BACK + stage);
        c.setFlag(PodkidyshEntity.FLAG_BLOOD, false);
        c.follow(mama.getUUID());
        c.teleportTo(spot.x, spot.y, spot.z);
        c.lookAt(EntityAnchorArgument.Anchor.EYES,
            mama.getEyePosition());
        c.playAction("teleport_in", false);
        ModSounds.at(level, c.position().add(0, c.getBbHeight() * 0.5, 0),
            ModSounds.TAG_JINGLE, 0.8F, 1.0F);
        Participant mp = s.participant(mama.getUUID());
        // The line comes 20 ticks after the return, only if the creature is still alive.
        Scheduler.after(server, 20, () -> {
            if (c.isAlive()) Fx.say(c, switch (next) {
                case 2 -> "s2_back";
                case 3 -> "s3_back";
                default -> "s4_back"; }, mp);
        });
        s.clearTimer(RETURN);
        s.clearTimer(HIDE_DEADLINE);
        s.clearTimer(LEAVE);
        StoryDirector.enter(server, s, StoryFlow.afterMolt(s.state), now);
        Story.probe("molt_back", "stage=" + next);
        WeRaisedAMonsterMod.LOGGER.info("Story: back from molt {} as stage {}", stage, next);
        return true;
    }

    /**
     * Where a molted creature may step back into the world unseen:
     * <ol>
     *   <li>behind mama when she is not inside under the house rule (never
     *       inside the house when the rule holds);</li>
     *   <li>outside the opening nearest mama when she is inside under the
     *       rule;</li>
     *   <li>its own position, when that is unseen and allowed.</li>
     * </ol>
     * Null means it waits hidden for now.
     */
    static Vec3 returnSpot(MinecraftServer server, ServerLevel level,
            PodkidyshEntity c, ServerPlayer mama, int next) {
        List<ServerPlayer> watchers = Story.watchers(server);
        boolean rule = House.ruleFor(next);
        boolean mamaIn = rule && House.inside(server, mama);
        if (!mamaIn) {
            Vec3 v = SiteFinder.standBehind(level, mama, c, 60.0, watchers);
            // Under the house rule, a spot behind mama that lies inside the house is rejected.
            if (v != null && (!rule || !House.inside(server, BlockPos.containing(v)))) return v;
        }
        if (mamaIn) {
            House.Opening o = House.nearestTo(server, mama.getEyePosition(), false);
            if (o != null) {
                Vec3 v = Vec3.atBottomCenterOf(o.outside());
                if (Sight.unseen(watchers, c.getDimensions(c.getPose()).makeBoundingBox(v))) return v;
            }
        }
        // The creature stays hidden when its own position is inside the house under the rule, or
        // is seen.
        if ((rule && House.inside(server, c.blockPosition()))
                || !Sight.unseen(watchers, c.getDimensions(c.getPose()).makeBoundingBox(c.position())))
            return null;
        return c.position();
    }

    /**
     * Operator shortcut: ends the molt's current wait — leaving, hiding or
     * returning.
     */
    static void hurry(StorySession s, long now, PodkidyshEntity c) {
        int stage = s.state.creatureStage();
        // Ends one wait per call, in order: leaving, then hiding, then returning.
        if (!s.has(LEFT + stage)) s.setTimer(LEAVE, now);
        else if (c != null && !c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) s.setTimer(HIDE_DEADLINE, now);
        else if (s.timer(RETURN) >= 0) s.setTimer(RETURN, now);
    }
}
