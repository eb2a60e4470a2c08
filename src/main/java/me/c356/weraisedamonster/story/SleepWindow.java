package me.c356.weraisedamonster.story;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The creature's nap in S4: it walks to a spot (hay near home, else outside a
 * door or window near a bed), lies down for a fixed time, and wakes early if a
 * parent makes enough noise nearby.
 */
public final class SleepWindow {
    private SleepWindow() {
    }

    static final String OWNER = "sleep";

    static final String AT = "s4_sleep_at";
    static final String PHASE = "s4_sleep_phase";
    static final String T0 = "s4_sleep_t0";
    static final String UNTIL = "s4_sleep_until";
    static final String NOISE = "s4_sleep_noise";
    static final String LAST_NOISE = "s4_sleep_last_noise";
    static final String HAY = "s4_sleep_hay";
    static final String SLEEPS = "s4_sleeps";
    static final String SLEEP_DAY = "s4_sleep_day";
    static final String SPOT = "s4_sleep_spot";
    static final String SNORE = "s4_sleep_snore";
    static final String LOOK = "s4_sleep_look";

    static final int GOING = 0;
    static final int ASLEEP = 1;
    static final int WAKING = 2;

    static final int FALLBACK_SECONDS = 240;
    static final int AFTER_MEAL_SECONDS = 8;
    static final double NEST_RADIUS = 2.5;
    static final double QUIET_NEAR = 32.0;

    /**
     * Last polled height and ground flag (1 or 0) per player UUID, used to spot jumps; cleared at
     * lieDown and end so a position from an earlier nap is never compared against a new one.
     */
    private static final Map<UUID, double[]> LAST = new HashMap<>();

    // -- schedule ---------------------------------------------------------

    static long T(double seconds) {
        return MonsterConfig.ticks(seconds);
    }

    static void schedule(StorySession s, long now) {
        s.setTimer(AT, now + T(FALLBACK_SECONDS));
    }

    /**
     * Full bellies make animals doze.  Pull the fallback nap forward so the
     * creature settles shortly after a meal.
     */
    static void afterMeal(MinecraftServer server, StorySession s, long now) {
        if (s.state == StoryState.S4 && !active(s)
                && SleepRules.maySleepAgain(sleepsToday(server, s))) {
            s.setTimer(AT, now + T(AFTER_MEAL_SECONDS));
            Story.probe("sleep_soon", "after a meal");
        }
    }

    public static boolean active(StorySession s) {
        // GOING, ASLEEP and WAKING are all 0 or above, so any phase counts as a running nap; end
        // clears PHASE to leave this state.
        return s.timer(PHASE) >= 0;
    }

    public static boolean asleep(StorySession s) {
        return s.timer(PHASE) == ASLEEP;
    }

    static int sleepsToday(MinecraftServer server, StorySession s) {
        return SleepRules.sleepsToday(s.timer(SLEEP_DAY), (int) s.timer(SLEEPS),
                StoryTime.dayIndex(Story.level(server)));
    }

    // -- main tick --------------------------------------------------------

    /**
     * While asleep, player movement is polled every 5 ticks; the phase logic
     * and the start check run every 20 ticks.
     */
    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (c == null) {
            return;
        }
        if (active(s)) {
            if (asleep(s) && now % 5 == 0) {
                pollMovement(server, s, now, c);
            }
            if (now % 20 == 0) {
                phaseTick(server, s, now, c);
            }
            return;
        }
        if (now % 20 == 0 && s.due(AT, now)
                && SleepRules.maySleepAgain(sleepsToday(server, s))
                && !CarryPlayer.active(s) && !FamilyCount.active(s)
                && !s.has("s4_eating") && !s.has("trap_sabotage")
                && !c.hasFlag(PodkidyshEntity.FLAG_HIDDEN) && Orders.current(s) == null
                && !Scares.running(s) && !ScaresLate.running(s)) {
            // The first nap waits for its beat slot; later naps only need the
            // beats to be free.
            boolean first = !Beats.done(s).contains(Beat.SLEEP);
            boolean go = first ? Beats.ready(server, s, now, Beat.SLEEP)
                    : Beats.free(server, s, now);
            if (!go) {
                return;
            }
            start(server, s, now, c);
            // The beat is marked only after start has left a running nap.
            if (first && active(s)) {
                Beats.began(s, Beat.SLEEP, now);
            }
        }
    }

    /**
     * /story sleep: put the creature down for a nap right now so it can be
     * watched and tested.  Cancels any current order and meal first.
     */
    static boolean now(MinecraftServer server, StorySession s) {
        PodkidyshEntity c = Story.creature(server, s);
        if (s.state != StoryState.S4 || c == null || active(s)
                || !SleepRules.maySleepAgain(sleepsToday(server, s))) {
            return false;
        }
        if (Orders.current(s) != null) {
            Orders.cancel(server, s);
        }
        Pet.cancelEating(server, s, c);
        long now = Story.now(server);
        start(server, s, now, c);
        return true;
    }

    // -- choosing the spot ------------------------------------------------

    /**
     * Hay near home first; else outside the opening nearest a bed (the
     * nearest parent's bed, else one near home), preferring windows over
     * doors; else beside a bed that stands outside the house; else where she
     * already is.
     */
    static void start(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        ServerLevel level = (ServerLevel) c.level();
        BlockPos spot = null;
        BlockPos lookAt = null;
        String where = "here";

        spot = hayNear(server, s, level, c);
        if (spot != null) {
            where = "hay";
        } else {
            BlockPos bed = null;
            ServerPlayer parent = CarryPlayer.nearestParent(server, s, c);
            if (parent != null) {
                bed = BedNest.beds(server, s, parent).stream().findFirst().orElse(null);
            }
            if (bed == null) {
                bed = Nights.bedNear(level, Story.home(server, s), 24);
            }
            // Windows are tried first (door=false), and doors only when no window is found.
            House.Opening way = bed != null
                    ? nearestOpening(server, Vec3.atCenterOf(bed), false) : null;
            if (way == null && bed != null) {
                way = nearestOpening(server, Vec3.atCenterOf(bed), true);
            }
            if (way != null && fits(level, c, way.outside())) {
                spot = way.outside();
                lookAt = way.wall();
                where = way.door() ? "door" : "window";
            } else if (bed != null && !House.inside(server, bed)) {
                spot = Nights.standNear(level, bed);
                if (spot != null && fits(level, c, spot)) {
                    lookAt = bed;
                    where = "bed outside";
                } else {
                    spot = null;
                }
            }
        }
        // The last fallback: she sleeps where she stands.
        if (spot == null) {
            spot = c.blockPosition();
        }
        // Removed when there is no look target, so a target from an earlier nap is never reused.
        if (lookAt != null) {
            s.place(LOOK, lookAt);
        } else {
            s.places.remove(LOOK);
        }
        s.place(SPOT, spot);
        s.setTimer(PHASE, GOING);
        s.setTimer(T0, now);
        s.clearTimer(AT);
        Tension.sceneStarted(s, now);
        c.clearAction();
        // The arrival callback reads the current time instead of the captured now. The walk gives
        // up after 1200 ticks, but phaseTick settles her in place after 400.
        c.goTo(OWNER, Vec3.atBottomCenterOf(spot), 1.0,
                x -> lieDown(server, s, Story.now(server), x), level.getGameTime() + 1200);
        Story.probe("sleep_go", "to=" + spot.toShortString() + " where=" + where);
    }

    /** Nearest hay block to home with room for her on top, outside the house. */
    static BlockPos hayNear(MinecraftServer server, StorySession s, ServerLevel level, PodkidyshEntity c) {
        BlockPos home = Story.home(server, s);
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -HAY_RADIUS; dx <= HAY_RADIUS; dx++) {
            for (int dz = -HAY_RADIUS; dz <= HAY_RADIUS; dz++) {
                // The scan covers 49 × 49 × 13 = 31,213 block reads per nap start.
                for (int dy = -6; dy <= 6; dy++) {
                    m.set(home.getX() + dx, home.getY() + dy, home.getZ() + dz);
                    if (!level.getBlockState(m).is(Blocks.HAY_BLOCK)) {
                        continue;
                    }
                    BlockPos top = m.above().immutable();
                    // Not near the trap, not inside the house.
                    if (s.trap != null && top.distSqr(s.trap) < 16) {
                        continue;
                    }
                    if (House.inside(server, top) || !fits(level, c, top)) {
                        continue;
                    }
                    // Closest by squared distance to home; on a tie the earlier block in scan
                    // order wins.
                    double d = top.distSqr(home);
                    if (d < bd) {
                        bd = d;
                        best = top;
                    }
                }
            }
        }
        return best;
    }

    static final int HAY_RADIUS = 24;

    static House.Opening nearestOpening(MinecraftServer server, Vec3 to, boolean door) {
        House.Opening best = null;
        double bd = Double.MAX_VALUE;
        for (House.Opening o : House.openings(server)) {
            if (o.door() != door) {
                continue;
            }
            double d = Vec3.atCenterOf(o.wall()).distanceToSqr(to);
            if (d < bd) {
                bd = d;
                best = o;
            }
        }
        return best;
    }

    /** Room for the creature's box there, clear of liquid and hazards. */
    static boolean fits(ServerLevel level, PodkidyshEntity c, BlockPos at) {
        AABB box = c.getDimensions(c.getPose())
                .makeBoundingBox(Vec3.atBottomCenterOf(at)).deflate(0.001);
        return level.noCollision(c, box)
                && !level.containsAnyLiquid(box)
                && !BlockFits.hazard(level.getBlockState(at))
                // A cliff edge is not a bed.
                && !level.getBlockState(at.below()).getCollisionShape(level, at.below()).isEmpty();
    }

    /** Settled on actual bedding: hay or wool underneath. */
    static boolean nestOk(ServerLevel level, PodkidyshEntity c, BlockPos nest) {
        BlockState under = level.getBlockState(nest.below());
        return (under.is(Blocks.HAY_BLOCK) || under.is(BlockTags.WOOL))
                && fits(level, c, nest);
    }

    /** Teleporting is allowed only if she fits there and no watcher sees either end. */
    static boolean mayMoveTo(MinecraftServer server, ServerLevel level, PodkidyshEntity c, BlockPos spot) {
        List<ServerPlayer> ps = Story.watchers(server);
        return fits(level, c, spot)
                && Sight.unseen(ps, c.getBoundingBox().inflate(0.3))
                && Sight.unseen(ps, c.getDimensions(c.getPose())
                        .makeBoundingBox(Vec3.atBottomCenterOf(spot)));
    }

    // -- the nap ----------------------------------------------------------

    static void lieDown(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // The go-callback also fires when sleep was aborted or redirected.
        if (s.timer(PHASE) != GOING) {
            return;
        }
        ServerLevel level = (ServerLevel) c.level();
        BlockPos spot = s.place(SPOT);
        // Within 0.3 blocks of the spot she counts as already there.
        if (spot != null && c.position().distanceTo(Vec3.atBottomCenterOf(spot)) > 0.3) {
            // Snap onto the spot if close, or if the move goes unseen.
            boolean near = c.position().distanceTo(Vec3.atBottomCenterOf(spot)) <= 1.6;
            // Reads as (near && fits) || mayMoveTo: a snap within 1.6 blocks needs only room,
            // while a longer jump must also go unseen by every watcher.
            if (near && fits(level, c, spot) || mayMoveTo(server, level, c, spot)) {
                Vec3 v = Vec3.atBottomCenterOf(spot);
                c.teleportTo(v.x, v.y, v.z);
            } else {
                // Unreachable spot: curl up where we actually are.
                s.place(SPOT, c.blockPosition());
            }
        }
        s.setTimer(PHASE, ASLEEP);
        s.setTimer(T0, now);
        s.setTimer(UNTIL, now + T(270));
        long until = s.timer(UNTIL);
        s.setTimer(NOISE, 0);
        s.clearTimer(LAST_NOISE);
        s.setTimer(HAY, 0);
        // The first snore comes 60 ticks after lying down, then every 50 ticks.
        s.setTimer(SNORE, now + 60);
        long day = StoryTime.dayIndex(level);
        // Counted before SLEEP_DAY moves to today, so SleepRules can handle a day change; the
        // stored count includes this nap.
        int n = sleepsToday(server, s) + 1;
        s.setTimer(SLEEPS, n);
        s.setTimer(SLEEP_DAY, day);
        c.getNavigation().stop();
        // The hold covers the full nap plus a 1200-tick margin, and end releases it explicitly.
        c.hold(OWNER, PodkidyshEntity.Mode.STAY, level.getGameTime() + (until - now) + 1200);
        // Keep her still in place while she sleeps.
        c.setNoGravity(true);
        c.setDeltaMovement(Vec3.ZERO);
        BlockPos look = s.place(LOOK);
        if (look != null) {
            CowWatch.face(c, Vec3.atCenterOf(look));
        }
        Care.oneShotThenLoop(server, c, "sleep_in", "sleep");
        ServerPlayer quietTo = CarryPlayer.nearestParent(server, s, c);
        if (quietTo != null && quietTo.distanceTo(c) <= 32) {
            // Ask the nearby parent to keep quiet for the length of the nap.
            Orders.issueWord(server, s, Orders.Kind.QUIET, quietTo,
                    Math.max(20, until - now) + 200, now);
        }
        LAST.clear();
        Story.probe("sleep_start", String.format(Locale.ROOT, "n=%d at=%s until=+%ds", n,
                BlockPos.containing(c.position()).toShortString(), (until - now) / 20));
    }

    static void phaseTick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        int phase = (int) s.timer(PHASE);
        ServerLevel level = (ServerLevel) c.level();

        if (phase == GOING) {
            if (s.has("trap_sabotage")) {
                end(server, s, c, "sabotage");
                return;
            }
            // Checked only on 20-tick boundaries, so settling begins within 20 ticks after the
            // 400-tick mark.
            if (now - s.timer(T0) > 400) {
                // Cannot walk there: settle in place rather than wait forever.
                BlockPos spot = s.place(SPOT);
                if (spot != null && mayMoveTo(server, level, c, spot)) {
                    Vec3 v = Vec3.atBottomCenterOf(spot);
                    c.teleportTo(v.x, v.y, v.z);
                } else {
                    s.place(SPOT, c.blockPosition());
                }
                lieDown(server, s, now, c);
            }
            return;
        }

        if (phase == WAKING) {
            // The waking window is 60 ticks from wakeUp.
            if (now - s.timer(T0) >= 60) {
                end(server, s, c, "awake");
            }
            return;
        }

        // If the block under her is gone, let her fall instead of floating.
        BlockPos under = BlockPos.containing(c.getX(), c.getY() - 0.2, c.getZ());
        if (c.isNoGravity() && level.getBlockState(under).getCollisionShape(level, under).isEmpty()) {
            c.setNoGravity(false);
            Story.probe("sleep_support_gone", under.toShortString());
        }
        if (c.action().isEmpty()) {
            Care.play(c, "sleep", true); // the clip is spent: hold the curl
        }
        if (s.due(SNORE, now)) {
            s.setTimer(SNORE, now + 50);
            ModSounds.at(level, Care.mouth(c), ModSounds.BREATH, 1.1f, 0.55f);
            Vec3 m = Care.mouth(c);
            level.sendParticles(ParticleTypes.POOF, m.x, m.y, m.z, 3, 0.08, 0.04, 0.08, 0.004);
        }
        if (s.due(UNTIL, now)) {
            wakeUp(server, s, now, c, null, "natural");
        }
    }

    // -- movement noise (polled) -----------------------------------------

    /**
     * Sprinting and jumping by players in her level count as noise.  The last
     * height and ground state per player are kept between polls.
     */
    static void pollMovement(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        for (ServerPlayer p : Story.online(server, s)) {
            if (p.level() != c.level() || p.isSpectator()) {
                continue;
            }
            double[] was = LAST.get(p.getUUID());
            boolean ground = p.onGround();
            double y = p.getY();
            // The baseline is stored before the sprint check, so a sprinting player still gets a
            // fresh height and ground state for the next jump test.
            LAST.put(p.getUUID(), new double[] {y, ground ? 1 : 0});
            if (p.isSprinting()) {
                noise(server, s, now, "sprint", p, p.position());
                continue;
            }
            // A jump: grounded at the last poll and now rising, not climbing or swimming.
            if (was != null && was[1] > 0 && !ground && y - was[0] > 0.15
                    && !p.onClimbable() && !p.isInWater() && !p.isSwimming()) {
                noise(server, s, now, "jump", p, p.position());
            }
        }
    }

    /** Everything that might disturb her: distance gates, then the reaction ladder. */
    static void noise(MinecraftServer server, StorySession s, long now, String kind,
            ServerPlayer p, Vec3 at) {
        if (!asleep(s)) {
            return;
        }
        PodkidyshEntity c = Story.creature(server, s);
        // A null player is allowed (sourceless explosions); a player must be in her level and a
        // parent.
        if (c == null || p != null && (p.level() != c.level() || !parent(s, p))) {
            return;
        }
        double dist = at.distanceTo(c.position());
        if (!SleepRules.isNoise(kind, dist)
                || !SleepRules.counts(now, s.timer(LAST_NOISE))) {
            return;
        }
        // A cleared NOISE is treated as zero before the increment.
        int n = (int) Math.max(0, s.timer(NOISE)) + 1;
        s.setTimer(NOISE, n);
        s.setTimer(LAST_NOISE, now);
        SleepRules.Reaction r = SleepRules.react(n, p != null);
        // NOISE has just been raised to n, so react sees the count including this noise;
        // LAST_NOISE stays set even when the count is rolled back below, so sourceless noise still
        // spends the rate limit.
        if (p == null && r != SleepRules.onNoise(n)) {
            // Without a player the noise does not advance the count.
            s.setTimer(NOISE, n - 1);
        }
        Story.probe("sleep_noise", String.format(Locale.ROOT, "%d %s kind=%s by=%s d=%.1f",
                n, r.name().toLowerCase(Locale.ROOT), kind,
                p != null ? p.getGameProfile().name() : "-", dist));
        switch (r) {
        case STIR -> Care.oneShotThenLoop(server, c, "sleep_stir", "sleep");
        case EYE -> {
            Care.oneShotThenLoop(server, c, "sleep_eye_open", "sleep");
            ServerPlayer to = p != null ? p : CarryPlayer.nearestParent(server, s, c);
            if (to != null) {
                Orders.issueWord(server, s, Orders.Kind.QUIET, to,
                        Math.max(20, s.timer(UNTIL) - now) + 200, now);
            }
        }
        case WAKE -> wakeUp(server, s, now, c, p, kind);
        default -> {
        }
        }
    }

    static boolean parent(StorySession s, ServerPlayer p) {
        // She does not wake for anyone else walking past her house.
        return Roles.huntable(s.participant(p.getUUID())) && !p.isSpectator();
    }

    // -- break and attack hooks -------------------------------------------

    /** Block breaks by players: only heard while she is asleep. */
    public static void onBreak(MinecraftServer server, ServerPlayer p, BlockPos pos, BlockState state) {
        StorySession s = StorySession.get(server);
        if (!asleep(s)) {
            return;
        }
        long now = Story.now(server);
        BlockPos spot = s.place(SPOT);
        if (state.is(Blocks.HAY_BLOCK) && spot != null
                && Vec3.atCenterOf(pos).distanceTo(Vec3.atBottomCenterOf(spot)) <= NEST_RADIUS
                && parent(s, p)) {
            // Hay taken from around her nest is counted; SleepRules decides
            // from the count whether it is noise yet.
            int hay = (int) Math.max(0, s.timer(HAY));
            s.setTimer(HAY, hay + 1);
            // Tested with the count from before this break: the first hay block checks hay=0 while
            // HAY becomes 1. Breaks that pass go on as ordinary "break" noise below.
            if (!SleepRules.hayIsNoise(hay)) {
                Story.probe("sleep_hay_free", p.getGameProfile().name() + " " + pos.toShortString());
                return;
            }
        }
        noise(server, s, now, "break", p, Vec3.atCenterOf(pos));
    }

    /** A player's attack on an entity is noise at the target's position. */
    public static void onAttack(MinecraftServer server, ServerPlayer p, Entity target) {
        StorySession s = StorySession.get(server);
        if (asleep(s)) {
            noise(server, s, Story.now(server), "attack", p, target.position());
        }
    }

    /**
     * Explosions in the story level are noise.  A server player as source is
     * credited; any other player source is ignored; non-player or missing
     * sources count as sourceless noise.
     */
    public static void onExplosion(ServerLevel level, Vec3 center, Entity source) {
        MinecraftServer server = level.getServer();
        StorySession s = StorySession.get(server);
        if (!asleep(s) || level != Story.level(server)) {
            return;
        }
        ServerPlayer p = source instanceof ServerPlayer sp ? sp : null;
        // A player source that is not a server player is dropped; only non-player or missing
        // sources become sourceless noise.
        if (source != null && p == null && source instanceof Player) {
            return;
        }
        noise(server, s, Story.now(server), "explosion", p, center);
    }

    // -- waking -----------------------------------------------------------

    static void wakeUp(MinecraftServer server, StorySession s, long now, PodkidyshEntity c,
            ServerPlayer by, String why) {
        s.setTimer(PHASE, WAKING);
        // T0 now marks the start of the waking window.
        s.setTimer(T0, now); // the waking window, reused
        s.clearTimer(UNTIL);
        // Freeze her for the wake clip now; the reaction lands when it ends.
        long len = Care.oneShot(server, c, "wake", null);
        // A natural wake completes the QUIET order instead of failing it and schedules no
        // reaction; phaseTick ends the nap once the 60-tick waking window is over.
        if ("natural".equals(why)) {
            if (Orders.active(s, Orders.Kind.QUIET)) {
                Orders.done(server, s, Orders.Kind.QUIET, now);
            }
            Story.probe("sleep_end", "natural");
            return;
        }
        if (Orders.active(s, Orders.Kind.QUIET)) {
            Orders.failScene(server, s, Orders.Kind.QUIET, now, "woke up");
        }
        ServerPlayer to = by != null ? by : Story.mama(server, s, c.position());
        Story.probe("sleep_wake", "by=" + (to != null ? to.getGameProfile().name() : "-") + " kind=" + why);
        // Runs len ticks later, so the creature and story state are checked again; if the 60-tick
        // WAKING window ran out first, the end below finds no nap and does nothing.
        Scheduler.after(server, len, () -> {
            if (!c.isAlive() || s.state != StoryState.S4) {
                return;
            }
            // Turn to whoever woke her and ask what they are doing.
            if (to != null && to.level() == c.level()) {
                c.getLookControl().setLookAt(to, 30.0F, 30.0F);
                CowWatch.face(c, to.position());
                Fx.say(c, "s4_what_doing", s.participant(to.getUUID()));
            }
            end(server, s, c, "woke up");
            if (!Trap.wakeSabotage(server, s, c, Story.now(server))) {
                Care.brief(server, c, "stare", 60);
            }
        });
    }

    // -- cleanup ----------------------------------------------------------

    /** /story sleep-end: end a nap out of band, through the normal cleanup. */
    public static void endForTest(MinecraftServer server) {
        StorySession s = StorySession.get(server);
        end(server, s, Story.creature(server, s), "test");
    }

    static void end(MinecraftServer server, StorySession s, PodkidyshEntity c, String why) {
        // Captured before the timers are cleared, because every later step keys on it; calling end
        // with no nap running only clears timers and LAST, and leaves the creature, orders and the
        // next AT alone.
        boolean was = active(s);
        // AT, SLEEPS, SLEEP_DAY and LOOK survive; the daily count has to outlast the nap.
        for (String k : new String[] {PHASE, T0, UNTIL, NOISE, LAST_NOISE, HAY, SNORE}) {
            s.clearTimer(k);
        }
        s.places.remove(SPOT);
        // Schedule the next nap if another is allowed today.
        if (was && s.state == StoryState.S4
                && SleepRules.maySleepAgain(sleepsToday(server, s))) {
            s.setTimer(AT, Story.now(server) + T(FALLBACK_SECONDS));
        }
        s.setDirty();
        LAST.clear();
        if (was && c != null) {
            c.setNoGravity(false);
        }
        if (was && c != null && c.isAlive() && OWNER.equals(c.sceneOwner())) {
            if (OWNER.equals(c.action()) || c.action().startsWith("sleep_")) {
                c.clearAction();
            }
            ServerPlayer m = Story.mama(server, s, c.position());
            // Control goes back to the nearest mama, or to the session favorite when none is
            // found.
            c.release(OWNER, m != null ? m.getUUID() : s.favorite);
        }
        if (was && Orders.active(s, Orders.Kind.QUIET)) {
            Orders.cancel(server, s);
        }
        if (was) {
            Story.probe("sleep_over", why);
        }
    }

    /** Ends a running nap, if any. */
    static void abort(MinecraftServer server, StorySession s, String why) {
        if (!active(s)) {
            return;
        }
        end(server, s, Story.creature(server, s), why);
    }

    /** Skips ahead: wakes her if asleep, lays her down if still walking. */
    static boolean hurry(MinecraftServer server, StorySession s, long now) {
        PodkidyshEntity c = Story.creature(server, s);
        if (c == null || !active(s)) {
            return false;
        }
        if (asleep(s)) {
            // Treated as natural, so the QUIET order completes instead of failing.
            wakeUp(server, s, now, c, null, "natural");
        } else if (s.timer(PHASE) == GOING) {
            lieDown(server, s, now, c);
        }
        // WAKING already ends by itself.
        return true;
    }

    /** /story fix: settle her back down, or close out an orphaned nap. */
    static void recover(MinecraftServer server, StorySession s, PodkidyshEntity c, List<String> fixed) {
        if (!active(s) || c == null) {
            return;
        }
        int phase = (int) s.timer(PHASE);
        if (phase == WAKING) {
            end(server, s, c, "restart");
            return;
        }
        long now = Story.now(server);
        BlockPos spot = s.place(SPOT);
        // Even when she is in the spot's block she is moved to its bottom centre.
        if (spot != null && (spot.equals(c.blockPosition())
                || mayMoveTo(server, (ServerLevel) c.level(), c, spot))) {
            Vec3 v = Vec3.atBottomCenterOf(spot);
            c.teleportTo(v.x, v.y, v.z);
        } else if (spot != null) {
            s.place(SPOT, c.blockPosition());
        }
        if (phase == GOING) {
            lieDown(server, s, now, c);
            fixed.add("lay down to sleep");
            return;
        }
        // ASLEEP: reset the noise count and put the hold back for the rest of the nap.
        s.setTimer(NOISE, 0);
        s.clearTimer(LAST_NOISE);
        c.hold(OWNER, PodkidyshEntity.Mode.STAY,
                c.level().getGameTime() + Math.max(0, s.timer(UNTIL) - now) + 1200);
        c.setNoGravity(true);
        Care.play(c, "sleep", true);
        fixed.add("asleep (noise reset)");
    }
}
