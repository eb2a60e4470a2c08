package me.c356.weraisedamonster.story;

import java.lang.ref.WeakReference;
import java.util.Set;

import me.c356.weraisedamonster.config.MonsterConfig;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.WorldClocks;

/**
 * Sets the overworld clock rate. Outside the story it runs at the test rate;
 * while a day or night beat is pending it slows and then stops near sunset or
 * dawn. A hold is released after HOLD_CAP ticks.
 */
public final class DayClock {
    /** Test multiplier applied on top of the story rate. */
    public static volatile float testRate = 1.0f;

    /** Longest hold in ticks before the clock is released. */
    static final long HOLD_CAP = 14_400L;

    /**
     * Last rate sent to the clock. setRate is called only when the wanted rate or the overworld
     * changes.
     */
    private static float applied = 1.0f;
    /** Overworld that last received the rate. */
    private static WeakReference<ServerLevel> appliedTo = new WeakReference<>(null);
    /** Whether the clock is currently held; read from other threads. */
    private static volatile boolean holding;
    private static long holdSince = -1L;

    private DayClock() {}

    public static boolean holding() { return holding; }

    static void tick(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        StorySession session = StorySession.get(server);
        float want = testRate;
        // Outside a bonded, active story, or while beats are switched off for testing, only the
        // test rate applies.
        boolean active = session.state.active() && session.state.bonded() && !Beats.testOff;
        boolean hold = false;
        if (active) {
            // A negative stage is treated as 0.
            int stage = Math.max(0, session.state.creatureStage());
            Set<Beat> done = Beats.done(session);
            boolean day = BeatRules.dayPending(stage, done);
            boolean night = BeatRules.nightPending(stage, done);
            long dayTime = StoryTime.dayTime(overworld);
            hold = DayClockRules.holding(dayTime, day, night);
            long nowTick = overworld.getGameTime();
            // Count the hold from the tick it begins.
            if (hold && holdSince < 0) {
                holdSince = nowTick;
                Story.probe("dayclock_hold", "start dayTime=" + dayTime
                        + (day ? " day" : " night") + " stage=" + stage);
            }
            if (!hold && holdSince >= 0) {
                Story.probe("dayclock_hold", "end dayTime=" + dayTime
                        + " after " + (nowTick - holdSince) / 20 + " s");
                holdSince = -1;
            }
            // After the cap the window is treated as not pending. holdSince is kept, so the
            // release lasts until the window ends by itself.
            if (hold && nowTick - holdSince > HOLD_CAP) {
                // Held too long: let the clock run at its normal rate.
                hold = false;
                day = false;
                night = false;
            }
            boolean nightDone = (stage == 2 && done.contains(Beat.NIGHT_DOG))
                    || (stage == 3 && done.contains(Beat.NIGHT_TWO));
            float hidden = DayClockRules.rate(dayTime,
                    MonsterConfig.get().dayLengthFactor, day, night, nightDone);
            want = hidden * testRate;
        } else {
            // Leaving the story resets the hold count.
            holdSince = -1;
        }
        holding = hold;
        // The floor equals DayClockRules.STOP, so even a test rate of 0 never stops the clock
        // fully.
        want = Math.max(0.001f, want);
        if (want != applied || appliedTo.get() != overworld) {
            applied = want;
            appliedTo = new WeakReference<>(overworld);
            float rate = want;
            overworld.registryAccess().get(WorldClocks.OVERWORLD)
                    .ifPresent(c -> overworld.clockManager().setRate(c, rate));
        }
    }
}
