package me.c356.weraisedamonster.story;

/**
 * Rules for orders: whom to address, when an order may be issued, and the penalty for failing it.
 *
 * <p>All rules are pure functions of plain numbers.
 */
public final class OrderRules {
    /** Orders no more than once per 60 seconds per addressee */
    public static final long MIN_GAP_TICKS = 1200;

    /** After a scene, do not order immediately. */
    public static final long AFTER_SCENE_TICKS = 900;

    /**
     * Which penalty applies is chosen by penalty() from the stage and the failure count.
     */
    public enum Penalty {
        PECK_HALF,
        EAT_SMALL_ANIMAL,
        PECK_ONE,
        SULK,
        TAKE_ANIMAL,
        CARRY_OFF
    }

    private OrderRules() {
    }

    /** The one ordered least recently; ties go to the nearest. */
    public static int pickAddressee(long[] lastOrderTick, double[] distanceToPlayer) {
        // Returns -1 for an empty array. distanceToPlayer must be at least as long as
        // lastOrderTick. On a full tie the lower index wins.
        int best = -1;
        for (int i = 0; i < lastOrderTick.length; i++) {
            if (best < 0) best = i;
            else if (lastOrderTick[i] < lastOrderTick[best]) best = i;
            else if (lastOrderTick[i] == lastOrderTick[best] && distanceToPlayer[i] < distanceToPlayer[best]) best = i;
        }
        return best;
    }

    /**
     * Example: now=2000 and lastForAddressee=900 give 1100 < 1200, so no order.
     */
    public static boolean mayIssue(long now, long lastForAddressee, long lastSceneEnd, boolean sceneRunning) {
        return !sceneRunning
                && now - lastForAddressee >= MIN_GAP_TICKS
                && now - lastSceneEnd >= AFTER_SCENE_TICKS;
    }

    /**
     * Stage 1 gives PECK_HALF for 0 or 1 failures and EAT_SMALL_ANIMAL from 2. Stage 4 and any
     * out-of-range stage give TAKE_ANIMAL until 3 failures, then CARRY_OFF.
     */
    public static Penalty penalty(int stage, int failuresOnThisStep) {
        return switch (stage) {
            case 1 -> failuresOnThisStep <= 1 ? Penalty.PECK_HALF : Penalty.EAT_SMALL_ANIMAL;
            case 2 -> Penalty.PECK_ONE;
            case 3 -> Penalty.SULK;
            default -> failuresOnThisStep >= 3 ? Penalty.CARRY_OFF : Penalty.TAKE_ANIMAL;
        };
    }

    /** Health after a peck, never below 1. */
    public static float peck(float maxHealth, float damagePerPeck) {
        // Based on max health, not current health. Example: 20 - 6 = 14, and 4 - 6 is floored to
        // 1.
        return Math.max(1f, maxHealth - damagePerPeck);
    }
}
