package me.c356.weraisedamonster.story;

import java.util.Set;

/**
 * What the creature eats at each stage, and how long it stays full. Pure rules on item ids.
 */
public final class FoodRules {
    private FoodRules() {}

    /** How the creature takes an offered item. */
    public enum Taste {
        /** Not food: it will not touch it. */
        NO,
        /** Food it turns its head away from. */
        REFUSES,
        /** Food it eats. */
        EATS,
        /** Food it is greedy for: raw meat. */
        LOVES
    }

    /** Raw meat, as it drops from the animals a parent kills. */
    public static final Set<String> RAW_MEAT = Set.of(
            "minecraft:beef", "minecraft:porkchop", "minecraft:chicken",
            "minecraft:mutton", "minecraft:rabbit");

    /** Cooked meat: eaten at every stage, but never loved. */
    static final Set<String> COOKED_MEAT = Set.of(
            "minecraft:cooked_beef", "minecraft:cooked_porkchop", "minecraft:cooked_chicken",
            "minecraft:cooked_mutton", "minecraft:cooked_rabbit", "minecraft:rabbit_stew");

    /**
     * Raw meat is loved at every stage. The chick eats any food it is given; from stage 2 on the
     * plain food of the breakfast purge ({@link Pantry#BREAKFAST}) is refused. Anything else is
     * not food.
     */
    public static Taste taste(int stage, String itemId) {
        if (RAW_MEAT.contains(itemId)) return Taste.LOVES;
        boolean cooked = COOKED_MEAT.contains(itemId);
        if (!cooked && !Pantry.BREAKFAST.contains(itemId)) return Taste.NO;
        return cooked || stage <= 1 ? Taste.EATS : Taste.REFUSES;
    }

    /**
     * Ticks until the next hunger: uniform between the two bounds in seconds, at 20 ticks a
     * second and scaled by the pace, never below 1. For example, 300 to 420 s with roll 0.5 and
     * pace 1 gives 360 s, 7200 ticks.
     */
    public static long nextHunger(int minSeconds, int maxSeconds, double roll, float pacingScale) {
        double seconds = minSeconds + (maxSeconds - minSeconds) * roll;
        return Math.max(1L, Math.round(seconds * 20.0 * pacingScale));
    }
}
