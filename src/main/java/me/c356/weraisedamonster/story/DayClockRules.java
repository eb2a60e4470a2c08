package me.c356.weraisedamonster.story;

public final class DayClockRules {
    static final long DAY_SLOW = 10_500L;
    static final long DAY_STOP = 11_500L;
    static final long DAY_END = 12_000L;
    static final long NIGHT_SLOW = 21_800L;
    static final long NIGHT_STOP = 22_500L;
    static final long NIGHT_END = 23_000L;
    static final float SLOW = 0.1f;
    public static final float STOP = 0.001f;

    private DayClockRules() {}

    /**
     * Same as the five-argument form with nightDone false.
     */
    public static float rate(long dayTime, double factor, boolean dayPending,
                             boolean nightPending) {
        return rate(dayTime, factor, dayPending, nightPending, false);
    }

    public static float rate(long dayTime, double factor, boolean dayPending,
                             boolean nightPending, boolean nightDone) {
        // A factor below 1 counts as 1. Factor 2 gives a base of 0.5.
        float base = (float) (1.0 / Math.max(1.0, factor));
        long timeInDay = Math.floorMod(dayTime, 24_000L);
        // From 10500 the clock runs at a tenth of base, and from 11500 until sunset at 12000 it
        // stops. With factor 2 the slow rate is 0.05.
        if (dayPending && timeInDay >= DAY_SLOW && timeInDay < DAY_END) {
            return timeInDay >= DAY_STOP ? STOP : base * SLOW;
        }
        if (nightPending && timeInDay >= NIGHT_SLOW && timeInDay < NIGHT_END) {
            return timeInDay >= NIGHT_STOP ? STOP : base * SLOW;
        }
        // Once the night beat is done, the night runs at full speed.
        if (nightDone && timeInDay >= DAY_END) return 1.0f;
        return base;
    }

    /**
     * Whether the time of day lies in the slow/stop window of a pending day
     * or night beat.
     */
    public static boolean holding(long dayTime, boolean dayPending,
                                  boolean nightPending) {
        // floorMod keeps negative day times inside 0..23999.
        long local = Math.floorMod(dayTime, 24_000L);
        return (dayPending && local >= DAY_SLOW && local < DAY_END)
                || (nightPending && local >= NIGHT_SLOW && local < NIGHT_END);
    }
}
