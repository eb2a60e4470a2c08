package me.c356.weraisedamonster.story;

/**
 * When the molt happens in each story state, and when the creature may return from it.
 * Pure functions of the given input.
 */
public final class MoltTrigger {
    /**
     * Durations are in seconds before ticks() scaling; the other constants are dayTime ticks.
     * NIGHT_TWO_THIRDS = 13000 + 2/3 × (22800 − 13000) ≈ 19533.
     */
    static final int S1_MIN_SECONDS = 60;
    static final int STATION_DELAY_SECONDS = 30;
    static final long MIDDAY = 6000;
    static final int S2_AFTER_MIDDAY_SECONDS = 240;
    static final long SUNSET = 12000;
    static final long NIGHT_START = 13000;
    static final long NIGHT_END = 22800;
    static final long NIGHT_TWO_THIRDS = 19533;
    static final long LAST_CALL = 22400;
    static final long HARD_LIMIT = 23000;

    /**
     * @param state the story's current state
     * @param dayTime world daytime of this sample
     * @param dayIndex day counter
     * @param ticksInState story ticks since entering {@code state}
     * @param day2Index dayIndex of day 2, else -1
     * @param ticksSinceStation story ticks since the station visit, else -1
     * @param knockDone night-2 knock already complete
     * @param knockBusy the knock is in progress
     * @param pacing pacing factor applied to all timings
     * @param s1FallbackSeconds time after which the S1 molt is due regardless of daytime
     * @param night2Resolved night 2 has been resolved
     * @param night2Running night 2 is under way
     */
    public record Input(StoryState state, long dayTime, long dayIndex, long ticksInState, long day2Index,
            long ticksSinceStation, boolean knockDone, boolean knockBusy, double pacing, int s1FallbackSeconds,
            boolean night2Resolved, boolean night2Running) {
        /** Without night2Running (taken as false). */
        public Input(StoryState state, long dayTime, long dayIndex, long ticksInState, long day2Index,
                long ticksSinceStation, boolean knockDone, boolean knockBusy, double pacing,
                int s1FallbackSeconds, boolean night2Resolved) {
            this(state, dayTime, dayIndex, ticksInState, day2Index, ticksSinceStation, knockDone,
                    knockBusy, pacing, s1FallbackSeconds, night2Resolved, false);
        }

        /** Without night2Resolved and night2Running (both taken as false). */
        public Input(StoryState state, long dayTime, long dayIndex, long ticksInState, long day2Index,
                long ticksSinceStation, boolean knockDone, boolean knockBusy, double pacing,
                int s1FallbackSeconds) {
            this(state, dayTime, dayIndex, ticksInState, day2Index, ticksSinceStation, knockDone,
                    knockBusy, pacing, s1FallbackSeconds, false);
        }
    }

    private MoltTrigger() {}

    /** Seconds to base-clock ticks under the current pacing (never below one tick). */
    static long ticks(double seconds, double pacing) {
        // Example: 30 s at pacing 1.0 gives 600 ticks, and at 0.5 gives 300. A zero or tiny result
        // becomes 1.
        return Math.max(1L, Math.round(seconds * 20.0 * pacing));
    }

    public static boolean due(Input in) {
        return switch (in.state()) {
            // S1: due at the fallback, or after sunset once at least S1_MIN_SECONDS have passed.
            case S1 -> in.ticksInState() >= ticks(in.s1FallbackSeconds(), in.pacing())
                    || in.dayTime() >= SUNSET && in.ticksInState() >= ticks(S1_MIN_SECONDS, in.pacing());
            // S2: a ticksSinceStation of -1 means no visit. Otherwise it is due on any day after
            // day 2, or on day 2 from 6000 + 4800 = 10800 at pacing 1.
            case S2 -> (in.ticksSinceStation() >= 0
                    && in.ticksSinceStation() >= ticks(STATION_DELAY_SECONDS, in.pacing()))
                    || (in.day2Index() >= 0 && (in.dayIndex() > in.day2Index()
                    || in.dayIndex() == in.day2Index()
                    && in.dayTime() >= MIDDAY + ticks(S2_AFTER_MIDDAY_SECONDS, in.pacing())));
            // S3: never while the knock is busy. Once night 2 is resolved, it is due outside
            // 12000..19532.
            case S3 -> !in.knockBusy() && (in.knockDone()
                    || in.night2Resolved() && (in.dayTime() >= NIGHT_TWO_THIRDS || in.dayTime() < SUNSET)
                    // Night 2 still unresolved at the hard limit: due anyway.
                    || in.night2Running() && !in.night2Resolved() && in.dayTime() >= HARD_LIMIT);
            default -> false;
        };
    }

    /** Whether the creature may return now: always, except at stage 3 during the night. */
    public static boolean mayReturn(int stage, long dayTime) {
        // Blocked from 12000 (SUNSET) up to 22799. This is wider than night(), which starts at
        // 13000.
        return stage != 3 || dayTime < SUNSET || dayTime >= NIGHT_END;
    }

    public static boolean nightFallback(long ticksInState, double pacing, int nightFallbackSeconds) {
        return ticksInState >= ticks(nightFallbackSeconds, pacing);
    }

    /**
     * Once night 2 has started and no knock is in progress, due after two night-fallback spans
     * (three while night 2 is running).
     */
    public static boolean s3FrozenDue(long ticksInState, boolean knockBusy, boolean night2Running,
            boolean night2Started, double pacing, int nightFallbackSeconds) {
        // Example: a 60 s fallback at pacing 1 gives 2400 ticks, or 3600 while night 2 is running.
        return night2Started && !knockBusy
                && ticksInState >= (night2Running ? 3 : 2) * ticks(nightFallbackSeconds, pacing);
    }

    public static boolean mayReturn(int stage, long dayTime, long ticksInMolt, double pacing,
            int morningFallbackSeconds) {
        // The morning fallback overrides the night block once enough ticks have been spent in the
        // molt.
        return mayReturn(stage, dayTime) || ticksInMolt >= ticks(morningFallbackSeconds, pacing);
    }

    /** Ticks remaining before the S1 fallback is reached. */
    public static long s1FallbackLeft(long ticksInState, double pacing, int s1FallbackSeconds) {
        return Math.max(0L, ticks(s1FallbackSeconds, pacing) - ticksInState);
    }

    /** Whether dayTime lies in the night window. */
    static boolean night(long dayTime) {
        return dayTime >= NIGHT_START && dayTime < NIGHT_END;
    }

    /** The index of day 2: the next day if it is already past sunset, else today. */
    public static long day2Index(long dayIndex, long dayTime) {
        // Example: day 5 at 13000 gives 6; day 5 at 11000 gives 5.
        return dayIndex + (dayTime >= SUNSET ? 1 : 0);
    }

    /** As above once night 1 is done; before that, always the next day. */
    public static long day2Index(long dayIndex, long dayTime, boolean night1Done) {
        return night1Done ? day2Index(dayIndex, dayTime) : dayIndex + 1L;
    }
}
