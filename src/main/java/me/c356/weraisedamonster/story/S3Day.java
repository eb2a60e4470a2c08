package me.c356.weraisedamonster.story;

import java.util.Locale;
import java.util.Optional;

import me.c356.weraisedamonster.config.MonsterConfig;

import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.ClockState;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * S3 day choreography on the live world clock; the arithmetic lives in
 * S3DayRules.
 */
public final class S3Day {

    /** Test switch: keeps night two from starting. */
    public static volatile boolean testPaused;

    /**
     * This divides the ticks left until NIGHT2_LATEST in orderTicks; values below 1 count as 1.
     */
    public static volatile double dayRate = 1.0;

    /** Next step of the S3 day chain. */
    static S3DayRules.Step step(StorySession s) {
        // The lessons timer holds a lesson count here; negative (unset) is clamped to 0.
        return S3DayRules.next((int) Math.max(0, s.timer("s3_lessons_done")),
                s.has("s3_groom_done"), s.has("s3_cow_done"));
    }

    static boolean chainDone(StorySession s) {
        return step(s) == S3DayRules.Step.DONE;
    }

    /** The day counts as frozen when time does not advance, the clock is
     *  paused or has stalled, unless DayClock is holding it. */
    public static boolean frozen(ServerLevel level) {
        // While DayClock is holding, the day is never frozen, whatever the clock does.
        return !DayClock.holding()
                && (!(boolean) level.getGameRules().get(GameRules.ADVANCE_TIME)
                || clockPaused || S3DayRules.stalled(level.getGameTime(), clockChangedAt));
    }

    private static volatile boolean clockPaused;
    /**
     * -1 means no change has been sampled yet, and stalled is then false.
     */
    private static volatile long clockChangedAt = -1L;
    /**
     * Long.MIN_VALUE makes the first sample always count as a clock change.
     */
    private static long lastClock = Long.MIN_VALUE;

    /** Gap between two orders, refreshed by sampleClock. */
    private static long gapTicks = MonsterConfig.ticks(60);

    static long gapTicks() { return gapTicks; }

    /** Samples the overworld clock: refreshes the order gap, remembers when the
     *  clock last moved and whether it is paused. */
    public static void sampleClock(ServerLevel level) {
        // frozen reads the paused and changed-at values from the previous sample, because they are
        // updated below.
        gapTicks = MonsterConfig.ticks(S3DayRules.gapSeconds(
                StoryTime.dayTime(level), frozen(level)));
        long clock = level.getOverworldClockTime();
        if (clock != lastClock) {
            lastClock = clock;
            clockChangedAt = level.getGameTime();
        }
        boolean p = false;
        Optional<Holder.Reference<WorldClock>> clockEntry =
                level.registryAccess().get(WorldClocks.OVERWORLD);
        if (clockEntry.isPresent()) {
            ClockState state = level.clockManager().packState().clocks().get(clockEntry.get());
            // A missing clock state counts as running.
            p = state != null && state.paused();
        }
        clockPaused = p;
    }

    /** Resets the sampled clock state. */
    public static void forgetClock() {
        clockPaused = false;
        clockChangedAt = -1L;
        lastClock = Long.MIN_VALUE;
    }

    /** Orders that belong to the S3 day chain. */
    static boolean chainOrder(Orders.Kind kind) {
        return kind == Orders.Kind.TEACH || kind == Orders.Kind.GROOM
                || kind == Orders.Kind.COW || kind == Orders.Kind.WATCH;
    }

    /** Marks an order issued with a shortened window. */
    static void issued(StorySession s, long orderTicks, long normalTicks) {
        if (!S3DayRules.penalizedOnMiss(orderTicks, normalTicks)) {
            // Marks the session once the window is shorter than normal; line 551 then means a miss
            // is not penalized.
            s.once("order_short");
        }
    }

    /** Window for an S3 order: the normal one on a running day, fitted to the
     *  day otherwise, and none once night two or the skin beat has begun. */
    static long orderTicks(MinecraftServer server, StorySession s, long now, long normalTicks,
                           int minimumSeconds) {
        if (!s.has("s3_night2_started") && !s.has("s3_skin_cry")
                && !s.has("s3_skin_cry_done")) {
            ServerLevel level = Story.level(server);
            // Unless Beats.testOff is set, a running day keeps the normal window; with it set, the
            // window is fitted even on a running day.
            if (!Beats.testOff && !frozen(level)) return normalTicks;
            long ticks = S3DayRules.orderTicks(StoryTime.dayTime(level), normalTicks,
                    minimumSeconds, frozen(level), now - s.stateTick,
                    MonsterConfig.get().pacingScale, dayRate);
            if (ticks <= 0 && S3DayRules.chainClosed(StoryTime.dayTime(level),
                    frozen(level), now - s.stateTick,
                    MonsterConfig.get().pacingScale, dayRate)
                    && s.once(CLOSED_NOTED)) {
                Story.probe("s3_chain_closed", "step="
                        + step(s).name().toLowerCase(Locale.ROOT)
                        + " dayTime=" + StoryTime.dayTime(level));
            }
            return ticks;
        }
        // Once night two or the skin beat has begun, chain orders get no window.
        return 0L;
    }

    /** One probe per S3 run: the day chain closed. */
    static final String CLOSED_NOTED = "s3_chain_closed_noted";

    static final String WAIT_NOTED = "s3_night2_wait_noted";

    /** Night two may begin once no chain order is open and the chain is done
     *  or the hard cap has passed, at night unless the day is frozen. */
    static boolean nightTwoMayStart(MinecraftServer server, StorySession s, long now) {
        if (testPaused) return false;
        ServerLevel level = Story.level(server);
        boolean done = chainDone(s);
        boolean ok = S3DayRules.nightTwoMayStart(StoryTime.dayTime(level), done,
                chainOrder(Orders.current(s)), frozen(level), now - s.stateTick,
                MonsterConfig.get().pacingScale);
        // Note once when sunset comes with the chain unfinished.
        if (!ok && !done && StoryTime.isSunset(level) && s.once(WAIT_NOTED)) {
            Story.probe("night2_waits", "chain step="
                    + step(s).name().toLowerCase(Locale.ROOT)
                    + " dayTime=" + StoryTime.dayTime(level));
        }
        return ok;
    }

    /** Night by the world clock, or on a frozen day once the skin beat runs. */
    static boolean night(MinecraftServer server, StorySession s) {
        ServerLevel level = Story.level(server);
        // A frozen day never reaches night by the clock, so the skin beat stands in for it.
        return StoryTime.isNight(level) || (frozen(level) && s.has("s3_skin_cry"));
    }
}
