package me.c356.weraisedamonster.story;

import java.util.List;

/** Pure finale rules: timing, geometry and reach checks. */
public final class FinaleRules {
    private FinaleRules() { }

    public static final long SUNSET = 12000L;

    /** Due at a sunset once a day has been seen, or when the fallback time has passed. */
    public static boolean transformDue(boolean sunset, boolean daySeen, long now, long fallbackAt) {
        // A negative fallbackAt turns the fallback off.
        return (sunset && daySeen) || (fallbackAt >= 0L && now >= fallbackAt);
    }

    /** True when entering during the day half of the cycle. */
    public static boolean daySeenOnEntry(long dayTime) {
        // floorMod keeps negative or multi-day clocks in 0..23999. Values 0..11999 count as day.
        return java.lang.Math.floorMod(dayTime, 24000L) < 12000L;
    }

    /** Game time of the fallback: time to the next sunset plus the paced
     *  fallback seconds. */
    public static long fallbackAt(long now, long dayTime, double pacing, int fallbackSeconds) {
        return fallbackAt(now, dayTime, pacing, fallbackSeconds, 1.0);
    }

    /** dayFactor stretches the wait until sunset; values below 1 count as 1. */
    public static long fallbackAt(long now, long dayTime, double pacing, int fallbackSeconds,
            double dayFactor) {
        // For example, dayTime 6000 with dayFactor 1 gives 6000 ticks to sunset. With 60 s at
        // pacing 1 this adds 1200, giving now + 7200.
        long toSunset = java.lang.Math.round(
                java.lang.Math.floorMod(12000 - dayTime, 24000L) * java.lang.Math.max(1.0, dayFactor));
        // The paced part is at least one tick, so a zero setting still lands after sunset.
        return now + toSunset + java.lang.Math.max(1L, java.lang.Math.round(fallbackSeconds * 20 * pacing));
    }

    /** Half the side of the square around the hay bale. */
    public static final double SQUARE_HALF = 2.5;

    public static boolean inside(int hayX, int hayZ, double x, double z) {
        // Centered on the block middle with inclusive edges, which makes a 5x5 block area.
        return java.lang.Math.abs(x - (hayX + 0.5)) <= SQUARE_HALF
                && java.lang.Math.abs(z - (hayZ + 0.5)) <= SQUARE_HALF;
    }

    /** Within ON_HAY_RADIUS of the bale's centre on x/z and standing near
     *  its top face (y = hay level + 1). */
    public static final double ON_HAY_RADIUS = 1.0;

    public static boolean onHay(int hayX, int hayY, int hayZ, double x, double y, double z) {
        double dy = y - (hayY + 1);
        // Allows 0.3 below the top face and up to 1.5 above it, to cover standing and jumping.
        return java.lang.Math.hypot(x - (hayX + 0.5), z - (hayZ + 0.5)) <= ON_HAY_RADIUS
                && dy >= -0.3 && dy <= 1.5;
    }

    /** Default horizontal reach past the hitbox edge. */
    public static final double REACH = 2.2;
    public static final double REACH_IN = 4.0;
    /** About 1.5 s. */
    public static final long REACH_IN_TICKS = 30L;

    public static boolean reach(double dx, double dy, double dz, double halfWidth, double height) {
        return reach(dx, dy, dz, halfWidth, height, REACH);
    }

    /** Reach measured to the hitbox edge, not its center. */
    public static boolean reach(double dx, double dy, double dz, double halfWidth, double height,
            double limit) {
        // Only the horizontal distance is reduced by halfWidth. Vertically, anything within
        // `height` either way counts.
        return java.lang.Math.hypot(dx, dz) - halfWidth <= limit
                && java.lang.Math.abs(dy) <= height;
    }

    /** True when (px,pz) lies within width of the segment a-b on the XZ
     *  plane, measured perpendicular to it. */
    public static boolean onPath(double ax, double az, double bx, double bz,
            double px, double pz, double width) {
        double vx = bx - ax;
        double vz = bz - az;
        double len2 = vx * vx + vz * vz;
        // A segment shorter than about 0.001 blocks has no direction and never matches.
        if (len2 < 1.0E-6) {
            return false;
        }
        double u = ((px - ax) * vx + (pz - az) * vz) / len2;
        // Points beyond either end are rejected, so the band has flat ends.
        if (u < 0.0 || u > 1.0) {
            return false;
        }
        double cx = ax + vx * u - px;
        double cz = az + vz * u - pz;
        return java.lang.Math.hypot(cx, cz) <= width;
    }

    public static final long DAWN_TIME = 23000L;

    /** Next clock value at DAWN_TIME, strictly after clock. */
    public static long dawnAt(long clock) {
        long day = java.lang.Math.floorMod(clock, 24000L);
        long add = java.lang.Math.floorMod(DAWN_TIME - day, 24000L);
        // Landing exactly on DAWN_TIME moves to the next day. For example, 23000 gives 47000, and
        // 1000 gives 23000.
        return clock + (add == 0 ? 24000L : add);
    }

    /** "dawn" or "fallback" once either is reached, dawn checked first.
     *  Null while the hunt is still on. */
    public static String huntOver(long clock, long dawnAt, long now, long fallbackAt) {
        // A negative dawnAt or fallbackAt disables that check.
        if (dawnAt >= 0L && clock >= dawnAt) {
            return "dawn";
        }
        if (fallbackAt >= 0L && now >= fallbackAt) {
            return "fallback";
        }
        return null;
    }

    /** Ticks left until the day wraps around at night; 0 during the day. */
    public static long ticksToMorning(long dayTime) {
        long t = java.lang.Math.floorMod(dayTime, 24000L);
        // For example, 18000 gives 6000 ticks.
        return t < 12000L ? 0L : 24000L - t;
    }

    public static final int DAWN_STEPS = 50;

    /** Step size over DAWN_STEPS steps, always >= 1 when total is positive. */
    public static long dawnStep(long total) {
        // Ceiling division: a total of 120 gives steps of 3.
        return total <= 0L ? 0L : java.lang.Math.max(1L, (total + DAWN_STEPS - 1) / DAWN_STEPS);
    }

    /** Eased share of total for step 1..DAWN_STEPS; the shares add up to total. */
    public static long dawnAdd(long total, int step) {
        if (total <= 0L || step < 1 || step > DAWN_STEPS) {
            return 0L;
        }
        // The differences telescope, so steps 1..50 sum to round(total) - 0 = total. Ease-out
        // front-loads the early steps.
        return java.lang.Math.round(total * dawnEase(step / (double) DAWN_STEPS))
                - java.lang.Math.round(total * dawnEase((step - 1) / (double) DAWN_STEPS));
    }

    /** 1 - (1 - p)^3, an ease-out curve. */
    static double dawnEase(double p) {
        double q = 1.0 - java.lang.Math.max(0.0, java.lang.Math.min(1.0, p));
        return 1.0 - q * q * q;
    }

    /** Speed factor to cover dist within the given seconds, clamped to [min, max]. */
    public static double approachSpeed(double dist, double seconds, double blocksPerSecond,
            double min, double max) {
        // The floors keep seconds and speed from dividing by zero. For example, 10 blocks in 5 s
        // at 4 blocks/s needs 0.5 before clamping.
        double need = java.lang.Math.max(0.0, dist) / java.lang.Math.max(0.1, seconds)
                / java.lang.Math.max(0.01, blocksPerSecond);
        return java.lang.Math.max(min, java.lang.Math.min(max, need));
    }

    /** True when every parent is eaten; false for an empty list. */
    public static boolean allEaten(List<Participant> parents) {
        if (parents.isEmpty()) {
            return false;
        }
        for (Participant p : parents) {
            if (!p.eaten) {
                return false;
            }
        }
        return true;
    }
}
