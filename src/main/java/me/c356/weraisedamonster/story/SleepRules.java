/*
 * Stateless rules for sleep: which events within range count as noise, how a noise level maps to a
 * reaction, how sleeps per day are counted and capped, and how far apart counted noises must be.
 */
package me.c356.weraisedamonster.story;

public final class SleepRules {

    public enum Reaction { NONE, STIR, EYE, WAKE }

    public static final double NOISE_RADIUS = 16.0D;
    public static final int MAX_SLEEPS_PER_DAY = 2;
    public static final int SLEEP_SECONDS = 270;
    public static final long NOISE_GAP_TICKS = 50L;

    private SleepRules() {}

    /**
     * Levels of 0 or below give NONE, 1 STIR, 2 EYE, and 3 or more WAKE.
     */
    public static Reaction onNoise(int noise) {
        if (noise <= 0) return Reaction.NONE;
        if (noise == 1) return Reaction.STIR;
        if (noise == 2) return Reaction.EYE;
        return Reaction.WAKE;
    }

    // Noise not made by a player never wakes fully, at most it opens an eye.
    public static Reaction react(int noise, boolean byPlayer) {
        Reaction reaction = onNoise(noise);
        // E.g. noise 3 not made by a player gives EYE instead of WAKE.
        if (!byPlayer && reaction == Reaction.WAKE) return Reaction.EYE;
        return reaction;
    }

    public static boolean isNoise(String kind, double distance) {
        // A null kind never counts; a distance of exactly 16 still does. Only the five kinds
        // listed count.
        if (kind == null || distance > NOISE_RADIUS) return false;
        return switch (kind) {
            case "sprint", "jump", "break", "attack", "explosion" -> true;
            default -> false;
        };
    }

    public static boolean maySleepAgain(int sleepsToday) {
        // With a cap of 2, counts 0 and 1 allow another sleep and 2 or more do not.
        return sleepsToday < MAX_SLEEPS_PER_DAY;
    }

    public static int sleepsToday(long countedDay, int count, long today) {
        // A count stored for an earlier day reads as 0, e.g. day 4 checked on day 5; negative
        // counts clamp to 0.
        return countedDay == today ? Math.max(0, count) : 0;
    }

    public static boolean hayIsNoise(int hayBrokenBefore) {
        // The first hay break is not noise; any break after at least one earlier one is.
        return hayBrokenBefore >= 1;
    }

    public static boolean counts(long now, long lastCounted) {
        // A negative last time means nothing counted yet; otherwise noises need 50 ticks between
        // them, e.g. after 100, tick 149 is skipped and 150 counts.
        return lastCounted < 0L || now - lastCounted >= NOISE_GAP_TICKS;
    }
}
