package me.c356.weraisedamonster.story;

/**
 * Pure state transitions and sleep rules of the story: functions of
 * {@link StoryState} only, no world and no session.
 */
public final class StoryFlow {
    private StoryFlow() {}

    /** The molt state that follows {@code stage}. */
    public static StoryState moltOf(StoryState stage) {
        // Only S1 to S3 molt; S4 and every non-stage state throw.
        return switch (stage) {
            case S1 -> StoryState.MOLT_1;
            case S2 -> StoryState.MOLT_2;
            case S3 -> StoryState.MOLT_3;
            default -> throw new IllegalArgumentException("no molt after " + stage);
        };
    }

    /** Where a finished molt leads; throws for a non-molt state. */
    public static StoryState afterMolt(StoryState molt) {
        return switch (molt) {
            case MOLT_1 -> StoryState.S2;
            case MOLT_2 -> StoryState.S3;
            case MOLT_3 -> StoryState.S4;
            default -> throw new IllegalArgumentException("not a molt: " + molt);
        };
    }

    // === The sleep decision ===============================================

    /** The line shown when sleep is refused in {@code state}. */
    public static String sleepLineKey(StoryState state) {
        return switch (state) {
            case S3, MOLT_3 -> "weraisedamonster.sleep.not_now_window";
            // These states share the night event hunt_over below.
            case S4, TRANSFORM, HUNT, RITUAL -> "weraisedamonster.sleep.not_now_close";
            default -> "weraisedamonster.sleep.not_now";
        };
    }

    /** The event that must be done before sleeping in {@code state}, or null. */
    public static String nightEventKey(StoryState state) {
        return switch (state) {
            case S1, S2, MOLT_1 -> "night1_done";
            case S3, MOLT_3 -> "night2_open_done";
            case S4, TRANSFORM, HUNT, RITUAL -> "hunt_over";
            // States without a night event give null, and sleepBlocked never blocks with a null
            // key.
            default -> null;
        };
    }

    /**
     * Is sleeping blocked right now? Only while the state's night event is
     * pending (in S4 only once the S4 day has been seen), and then only at
     * night or when it is dark.
     */
    public static boolean sleepBlocked(StoryState state, String armedKey, boolean eventFired,
                                       boolean day, boolean dark, boolean s4DaySeen) {
        // No armed event, or one already fired, leaves sleep to the normal rules.
        if (armedKey == null || eventFired) return false; // done — vanilla
        if (state == StoryState.S4 && !s4DaySeen) return false; // S4 day not seen yet
        // E.g. day and not dark lets the player sleep; night, or any time it is dark, blocks.
        return !day || dark;
    }
}
