package me.c356.weraisedamonster.story;

import java.util.EnumSet;
import java.util.Set;

/** Rules deciding which story beats may run and when a stage is finished. */
public final class BeatRules {

    private BeatRules() {}

    /** Lowest unfinished required tier of a stage; MAX means the stage is done. */
    public static int currentTier(int stage, Set<Beat> done) {
        // If no required beat is open, the result stays MAX. This also covers stage 0 and any
        // stage with no beats.
        int t = Integer.MAX_VALUE;
        for (Beat b : Beat.values()) if (b.stage == stage && b.kind == Beat.Kind.REQUIRED && !done.contains(b)) t = Math.min(t, b.tier);
        return t;
    }

    /**
     * May beat 'b' start now?
     *  sinceEnd   - time since the last beat ended, compared against 'pause'
     *  tierAge    - age of the current tier, lets a repeat beat start once it reaches retryTicks
     */
    public static boolean mayStart(Beat b, int stage, Set<Beat> done, boolean busy,
                                   long sinceEnd, long pause, long tierAge, long retryTicks) {
        if (busy || sinceEnd < pause) return false;
        // REPEAT and FREE beats may run again once done; every other kind runs at most once.
        if (done.contains(b) && b.kind != Beat.Kind.REPEAT && b.kind != Beat.Kind.FREE) return false;
        if (b.stage != 0 && b.stage != stage) return false;
        int cur = currentTier(stage, done);
        return switch (b.kind) {
            case FREE -> true;
            // An open required beat always has tier >= cur, so this passes only at the current
            // tier.
            case REQUIRED -> b.tier <= cur;
            // Once the stage is done, cur is MAX, so only tier-0 and stage-0 conditional beats can
            // still run.
            case CONDITIONAL -> b.stage == 0 || b.tier == 0 || b.tier == cur;
            // For example, with pause 600 this needs sinceEnd of at least 1200, or a tier stuck
            // for retryTicks.
            case REPEAT -> b.tier <= cur && (sinceEnd >= 2 * pause || tierAge >= retryTicks);
        };
    }

    /** The current tier has open required beats, but none of them fits the current time of day. */
    public static boolean outOfTime(int stage, Set<Beat> done, boolean night) {
        int cur = currentTier(stage, done);
        boolean found = false;
        // Returns false as soon as one open beat fits. It returns true only when some exist and
        // none fits, so a finished stage is never out of time.
        for (Beat b : Beat.values()) if (b.stage == stage && b.kind == Beat.Kind.REQUIRED && b.tier == cur && !done.contains(b)) {
            found = true; if (b.anyTime() || b.night() == night) return false;
        }
        return found;
    }

    /** Every required beat of the stage is done. */
    public static boolean stageReady(int stage, Set<Beat> done) {
        return currentTier(stage, done) == Integer.MAX_VALUE;
    }

    /** Open required beats of the current tier, once the tier is old enough to give up on. */
    public static Set<Beat> giveUp(int stage, Set<Beat> done, long tierAge, long giveUpTicks) {
        Set<Beat> out = EnumSet.noneOf(Beat.class);
        // The result is empty until the tier has aged giveUpTicks. It is also empty once the stage
        // is done.
        if (tierAge < giveUpTicks) return out;
        int cur = currentTier(stage, done);
        for (Beat b : Beat.values()) if (b.stage == stage && b.kind == Beat.Kind.REQUIRED && b.tier == cur && !done.contains(b)) out.add(b);
        return out;
    }

    /** Does the stage still have day work left? */
    public static boolean dayPending(int stage, Set<Beat> done) {
        return switch (stage) {
            case 1 -> !stageReady(1, done);
            case 2 -> true;
            // For example, stage 3 with only NIGHT_TWO (tier 3) left has no day work. Stage 2
            // always reports day work.
            case 3, 4 -> currentTier(stage, done) <= 2;
            default -> false;
        };
    }

    /** Is the stage's night beat still open? */
    public static boolean nightPending(int stage, Set<Beat> done) {
        // && binds tighter than ||, so each stage test pairs with its own beat.
        return stage == 2 && !done.contains(Beat.NIGHT_DOG) || stage == 3 && !done.contains(Beat.NIGHT_TWO);
    }

    /** Pause before the next beat, in ticks: small beats use a fixed span, big ones a random span between bigMin and bigMax. */
    public static long pauseTicks(Beat.Size size, int bigMin, int bigMax, int small, double rnd) {
        // Inputs are in seconds at 20 ticks each, so small 5 gives 100 ticks.
        if (size == Beat.Size.SMALL) return 20L * small;
        // rnd is clamped to 0..1. With bigMin 30, bigMax 90 and rnd 0.5 the pause is 60 s, which
        // is 1200 ticks.
        double t = Math.max(0, Math.min(1, rnd));
        return 20L * Math.round(bigMin + (bigMax - bigMin) * t);
    }
}
