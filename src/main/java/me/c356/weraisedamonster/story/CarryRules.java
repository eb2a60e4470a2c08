package me.c356.weraisedamonster.story;

/**
 * Pure rules for carrying.
 */
public final class CarryRules {
    public static final int MAX_HEIGHT = 12;
    public static final int MIN_RAISE = 2;
    public static final double MIN_WALK = 4.0;
    public static final double MAX_WALK = 8.0;
    public static final double WALK_SPEED = 0.4;
    public static final int PREFERRED_HEIGHT = 4;
    public static final float HEALTH_LEFT = 2.0f;
    public static final int FALL_MARGIN = 2;
    public static final int MAX_FAMILY = 4;

    private CarryRules() {}

    /**
     * A spot needs footing, air at feet and head, no fluid, and a height
     * between MIN_RAISE and MAX_HEIGHT above ground.
     */
    public static boolean safeSpot(boolean support, boolean feetAir, boolean headAir, boolean fluid,
                                   int aboveGround) {
        return support && feetAir && headAir
                && !fluid
                && aboveGround >= MIN_RAISE
                && aboveGround <= MAX_HEIGHT;
    }

    /**
     * Vanilla-shaped damage curve.
     */
    public static float fallDamage(int height) {
        // Heights of 3 or less deal no damage, and each block above that adds 1. For example,
        // height 7 gives 4.
        return Math.max(0, height - 3);
    }

    /** Worst case is the chosen height plus the fall margin. */
    public static boolean survivable(int height, float health) {
        // The fall is judged at FALL_MARGIN blocks higher and must leave HEALTH_LEFT. For example,
        // height 5 is judged as 7, which deals 4, so health must be at least 6.
        return fallDamage(height + FALL_MARGIN) <= health - HEALTH_LEFT;
    }

    public static boolean goodWalk(double blocks) {
        return blocks >= MIN_WALK && blocks <= MAX_WALK;
    }

    public static double walkSeconds(double blocks) {
        return blocks / WALK_SPEED;
    }

    /** Smoothstep of t over the release time. */
    public static double putBlend(double t, double release) {
        // A release of zero or less jumps straight to the full blend and avoids dividing by zero.
        // x is clamped to 0..1, so x = 0.5 gives 0.5.
        double x = release <= 0.0 ? 1.0 : Math.max(0.0, Math.min(1.0, t / release));
        return x * x * (3.0 - 2.0 * x);
    }

    public static int familyCount(int presentParents) {
        // Clamped to 0..MAX_FAMILY, so -1 gives 0 and 7 gives 4.
        return Math.max(0, Math.min(MAX_FAMILY, presentParents));
    }
}
