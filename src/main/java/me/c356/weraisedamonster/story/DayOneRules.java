package me.c356.weraisedamonster.story;

/**
 * The first-day beat schedule, pure.
 */
public final class DayOneRules {
    /** Bed nest beat, seconds after the start. */
    public static final int BED_NEST_SECONDS = 300;
    /** Dog dig beat, seconds after the start. */
    public static final int DOG_DIG_SECONDS = 380;
    /** Smallest gap between the two beats. */
    public static final int MIN_GAP_SECONDS = 60;
    /** Margin kept free at the end of the available time. */
    public static final int END_MARGIN_SECONDS = 30;
    /** Extra wait after the fallback before the molt may start anyway. */
    public static final int WAIT_CAP_SECONDS = 90;
    /** Vanilla sunset in day-ticks. */
    public static final long SUNSET = 12_000L;
    private DayOneRules() {}

    static long ticks(double seconds, double pace) {
        return MoltTrigger.ticks(seconds, pace);
    }

    /**
     * Time available for the beats: the ticks left until sunset, capped by
     * the fallback; after sunset, the fallback itself.
     */
    public static long available(long dayTime, long fallbackTicks) {
        // After sunset only the fallback counts. For example, dayTime 11000 with a 3000 fallback
        // gives min(1000, 3000) = 1000.
        long toSunset = dayTime < SUNSET ? SUNSET - dayTime : 0;
        return toSunset > 0 ? Math.min(toSunset, fallbackTicks) : fallbackTicks;
    }

    /**
     * Beat offsets in ticks. If both do not fit before the end margin they
     * are compressed proportionally, keeping at least MIN_GAP between them
     * and before the first.
     */
    public static long[] beats(long availableTicks, double pace) {
        long bed = ticks(BED_NEST_SECONDS, pace);
        long dig = ticks(DOG_DIG_SECONDS, pace);
        long gap = ticks(MIN_GAP_SECONDS, pace);
        long end = availableTicks - ticks(END_MARGIN_SECONDS, pace);
        if (dig <= end) return new long[] { bed, dig };
        // Example in ticks: bed 6000, dig 7600, gap 1200, end 3800. k is 0.5, so d is 3800 and b
        // is 3000. The gap is 800, so b becomes 2600. If end is 0 or less, the result is gap and
        // twice gap, which can exceed the time available.
        double k = (double) Math.max(0, end) / dig;
        long d = Math.round(dig * k), b = Math.round(bed * k);
        if (d - b < gap) b = d - gap;
        if (b < gap) { b = gap; d = Math.max(d, b + gap); }
        return new long[] { b, d };
    }

    /**
     * The molt may start once the beats are done, during the night, or after
     * the fallback plus the wait cap.
     */
    public static boolean moltMayStart(boolean beatsDone, long dayTime,
                                       long ticksInState, long fallbackTicks,
                                       double pace) {
        if (beatsDone) return true;
        // dayTime is compared without wrapping, so values of 24000 and above never count as night.
        boolean afterSunset = dayTime >= 13_800L && dayTime < 22_800L;
        return afterSunset || ticksInState >= fallbackTicks + ticks(WAIT_CAP_SECONDS, pace);
    }
}
