package me.c356.weraisedamonster.story;

/**
 * Day-cycle arithmetic for the S3 day, kept free of Minecraft state.
 */
public final class S3DayRules {
    private S3DayRules() {}

    public static final long SUNSET = 12_000;
    public static final long MORNING = 23_300;
    /** Latest day time an order window may reach. */
    public static final long NIGHT2_LATEST = 16_000;
    /** Time in S3 after which night two may start even with the chain unfinished. */
    public static final int HARD_CAP_SECONDS = 2400;
    public static final int SHORT_GAP_SECONDS = 20;
    /** Length of the frozen day that order windows are fitted into. */
    public static final int FROZEN_NIGHT_SECONDS = 720;
    public static final int FIRST_LESSON_SECONDS = 30;
    public static final int GAP_SECONDS = 60;
    /** Ticks without a clock change after which the clock counts as stalled. */
    public static final long STALL_TICKS = 600L;
    public static final int MIN_ORDER_SECONDS = 45;
    public static final int MIN_TEACH_SECONDS = 60;
    public static final int MIN_GROOM_SECONDS = 45;
    public static final int MIN_COW_SECONDS = 150;

    /** Game ticks for the given seconds at the given pacing, at least one. */
    static long ticks(double seconds, double pacingScale) {
        // Example: 60 s at pacing 1.0 is 1200 ticks; at 0.5 it is 600; never below 1.
        return Math.max(1, Math.round(seconds * 20 * pacingScale));
    }

    public static boolean stalled(long gameTime, long clockChangedAt) {
        // A negative changed-at time means never sampled, which never counts as stalled.
        return clockChangedAt >= 0
                && gameTime - clockChangedAt >= STALL_TICKS;
    }

    public enum Step {
        LESSON_DOOR,
        GROOM,
        COW,
        LESSON_HIDE,
        DONE
    }

    public static Step next(int lessonsDone, boolean groomDone, boolean cowDone) {
        if (lessonsDone <= 0) return Step.LESSON_DOOR;
        if (!groomDone) return Step.GROOM;
        if (!cowDone) return Step.COW;
        // the hiding lesson is the second one
        return lessonsDone >= 2 ? Step.DONE : Step.LESSON_HIDE;
    }

    /** Order window fitted to the day: on a frozen day to what is left of the
     *  frozen night, in the morning unbounded, otherwise to the time left
     *  until NIGHT2_LATEST; never shorter than the minimum. */
    public static long orderTicks(long dayTime, long normalTicks, int minSeconds, boolean frozen,
                                  long ticksInS3, double pacingScale, double dayRate) {
        long left;
        if (frozen) {
            // At pacing 1.0 this is 14400 ticks minus the time spent in S3. It can go negative,
            // and then the minimum below wins.
            left = ticks(FROZEN_NIGHT_SECONDS, pacingScale) - ticksInS3;
        } else if (dayTime >= MORNING) {
            left = Long.MAX_VALUE;
        } else {
            // Example: day time 10000 at rate 2 leaves (16000 - 10000) / 2 = 3000 ticks. Past
            // 16000 this goes negative and the minimum wins.
            left = Math.round((NIGHT2_LATEST - dayTime) / Math.max(1.0, dayRate));
        }
        // Example: normal 2400, minimum 45 s (900 ticks), left 3000 gives 2400.
        return Math.max(ticks(minSeconds, pacingScale), Math.min(normalTicks, left));
    }

    /** Seconds between two orders: 20 s on a frozen day or from day time 9000
     *  until morning, 60 s otherwise. */
    public static int gapSeconds(long dayTime, boolean frozen) {
        // The short gap covers day times 9000 to 23299.
        return frozen || (dayTime >= 9000 && dayTime < MORNING)
                ? SHORT_GAP_SECONDS : GAP_SECONDS;
    }

    /** A missed order is only penalized when it had at least its normal window. */
    public static boolean penalizedOnMiss(long orderTicks, long normalTicks) {
        return orderTicks >= normalTicks;
    }

    /** Always false: the chain never closes on its own. */
    public static boolean chainClosed(long dayTime, boolean frozen,
                                      long ticksInS3, double pacingScale, double dayRate) {
        return false;
    }

    /** Whether night two may begin right now. */
    public static boolean nightTwoMayStart(long dayTime, boolean chainDone,
                                           boolean activeChainOrder, boolean frozen,
                                           long ticksInS3, double pacingScale) {
        if (activeChainOrder) return false;
        boolean willingness = chainDone || ticksInS3 >= ticks(HARD_CAP_SECONDS, pacingScale);
        // A frozen day ignores day time entirely.
        if (frozen) return willingness;
        return willingness && dayTime >= SUNSET && dayTime < MORNING;
    }

    /** Never before sunset; -1 while the chain is not done. */
    public static long nightTwoAt(long chainDoneGameTime) {
        // Example: done at 8000 gives 12000; done at 13000 gives 13000.
        return chainDoneGameTime < 0 ? -1 : Math.max(SUNSET, chainDoneGameTime);
    }

    /** Frozen-clock equivalent: when the chain finished, but never later than
     *  the hard cap. */
    public static long frozenNightTwoAfter(long chainDoneTicksInS3, double pacingScale) {
        long cap = ticks(HARD_CAP_SECONDS, pacingScale);
        if (chainDoneTicksInS3 < 0) return cap;
        return Math.min(cap, chainDoneTicksInS3);
    }

    /** Longest day chain: first-lesson delay, two lessons, grooming, cow and
     *  the gaps between them. */
    public static long longestChainTicks(int teachSeconds, int groomSeconds,
                                          int cowSeconds, double pacingScale) {
        // 30 s first-lesson delay plus three 60 s gaps (180). Example: 60/45/150 gives 525 s,
        // 10500 ticks at pacing 1.0.
        return ticks(30L + 2L * teachSeconds + groomSeconds + cowSeconds + 180L, pacingScale);
    }
}
