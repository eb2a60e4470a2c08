package me.c356.weraisedamonster.animation;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import me.c356.weraisedamonster.assets.ActionFallback;

// The shared core locomotion selector. Pure — no engine types — it covers the
// 5-stage idle/walk/run ladder, action-overlay precedence, fallback
// resolution and action persistence.
public final class LocomotionPick {

    // Per-stage locomotion ladder [idle, walk, run]. Stage 1 hops; stage 2+
    // gets the split walk/run clips.
    private static final List<List<String>> LOCOMOTION = List.of(
            List.of("idle", "hop", "hop_fast"),
            List.of("idle", "walk", "run"),
            List.of("idle", "walk", "run"),
            List.of("idle", "walk", "run"),
            List.of("idle", "walk", "run"));
    /**
     * isGait counts these as locomotion even though no stage ladder names them; isRunLike also
     * treats run_quad as running.
     */
    static final Set<String> LOCO_SUBSTITUTES = Set.of("run_quad", "stomp");

    // The clip itself when the rig has it, otherwise whatever the action
    // fallback chain substitutes for it.
    public static String resolve(String clip, Predicate<String> hasClip) {
        // A loaded clip is returned as is and never goes through the fallback chain; the result is
        // not assumed loaded, so pick tests it again.
        return hasClip.test(clip) ? clip : ActionFallback.resolve(clip, hasClip);
    }

    // Gait-family clips: a looping action from this set keeps playing while
    // the rig moves, and isGait counts them as locomotion.
    static final Set<String> GAITS = Set.of("sneak", "drag_walk", "carry_walk", "puppet_walk");

    /**
     * Width of the contract band; RunGait writes it as the literals 1.08 and 0.92, so change both
     * places together.
     */
    public static final double CONTRACT_HYSTERESIS = 0.08;

    // Speed thresholds for moving and running.
    static final double WALK = 0.012;
    /**
     * Compared directly to the speed in pick; RunGait's no-nominal branch compares blocksPerSecond
     * / 20 against it, so that branch runs above 1.8 blocks per second.
     */
    static final double RUN = 0.09;

    private LocomotionPick() {}

    // clips that stay in force past their clip duration while the rig stands
    // still, so idle can't cut them off
    public static final Set<String> HOLD = Set.of(
            "collapse", "burn_shrink", "burn_death", "sleep_in",
            "grab", "count_in", "emerge", "petal_open", "roar",
            "scream", "struggle", "offer_meat", "caught_look",
            "window_slam", "mouth_measure", "crouch_in", "lie_pretend");

    // clips that own the whole body and are never layered over a gait
    public static final Set<String> FULL_BODY = Set.of(
            "sleep", "sleep_in", "sleep_out", "sleep_eye_open", "sleep_stir", "wake", "sit_bedside", "perch", "collapse",
            "burn_shrink", "burn_writhe", "emerge", "petal_open", "count_in", "count", "count_out", "copy_crouch",
            "hide_behind", "push_out", "eat_cow", "eat_animal", "pick_up", "put_down",
            "struggle", "mimic_in", "mimic_out", "stand_over", "lie_pretend",
            "sleep_bed", "peek", "pounce", "kill_bite", "feed_tear", "puppet_bark", "drop_puppet",
            "window_slam", "slide_down", "face_close", "dig", "gnaw_bone", "caught_look", "mouth_measure", "crouch_in", "crouch",
            "turn_l", "turn_r", "threshold_press",
            "vomit_ground", "burn_fall", "burn_agony", "burn_death");

    // May this action play as an overlay on the gait?
    // @param action the action clip's template name (empty for none)
    // @return true for a non-empty action that is neither body-owning nor a gait clip
    public static boolean overlayOnGait(String action) {
        // Null and empty both mean no action, so neither can overlay.
        return action != null && !action.isEmpty() && !FULL_BODY.contains(action) && !GAITS.contains(action);
    }

    // Is action still in force? Looping actions, actions without a duration
    // and actions still inside their duration are. Past its duration a
    // non-looping action stays only when it is a HOLD clip, the rig is not
    // moving and the action has not yielded.
    // @param action the action clip's template name (empty for none)
    // @param loop whether it loops
    // @param elapsed seconds since it started
    // @param duration seconds the non-looping action occupies
    // @param moving is the rig moving?
    // @return true when the action still owns the pose
    public static boolean actionInForce(String action, boolean loop, double elapsed, float duration, boolean moving) { return actionInForce(action, loop, elapsed, duration, moving, false); }
    // @param yielded the action has given up its hold
    public static boolean actionInForce(String action, boolean loop, double elapsed, float duration, boolean moving, boolean yielded) {
        if (action == null || action.isEmpty()) return false;
        // A duration of zero or less means the action has no end and stays in force for as long as
        // it is banked.
        if (loop || duration <= 0f || elapsed < duration) return true;
        // Moving or yielding ends a finished HOLD clip at once; there is no grace period.
        return !moving && !yielded && HOLD.contains(action);
    }

    // Is this clip a walk/run gait rather than an action?
    // @param stage the rig's locomotion tier (clamped into range)
    // @param clip the clip to classify
    // @return true for the stage's walk/run rungs, a gait-family clip or a locomotion substitute
    public static boolean isGait(int stage, String clip) {
        // clip must be non-null. The idle rung (index 0) is never a gait.
        List<String> loco = locomotion(stage);
        return clip.equals(loco.get(1)) || clip.equals(loco.get(2)) || GAITS.contains(clip) || LOCO_SUBSTITUTES.contains(clip);
    }

    // Rungs that read as running: the stage's run rung, run_quad, and on
    // stage 1 the plain hop as well.
    public static boolean isRunLike(int stage, String clip) {
        List<String> loco = locomotion(stage);
        // Tests the raw stage rather than the clamped one, so a stage of 0 or below gets the hop
        // ladder but only hop_fast counts as running there.
        return clip.equals(loco.get(2)) || clip.equals("run_quad") || (stage == 1 && clip.equals(loco.get(1)));
    }

    // The stage's locomotion rung list, clamped into range.
    // @param stage the raw rig stage
    // @return [idle, walk, run] for that stage
    public static List<String> locomotion(int stage) {
        // Stage 1 maps to index 0 and stage 5 to index 4; anything above 5 uses the stage 5
        // ladder, and 0 or below uses the stage 1 ladder.
        return LOCOMOTION.get(Math.max(0, Math.min(4, stage - 1)));
    }

    // Convenience pick that treats speed above WALK as motion.
    // @param stage the rig's locomotion tier
    // @param action the banked action clip, or empty for locomotion
    // @param actionLoop whether the action loops
    // @param speed current speed — movement check and run cutoff
    // @param hasClip resolves a template to loaded state
    // @return the clip to play this frame
    public static String pick(int stage, String action, boolean actionLoop,
                              double speed, Predicate<String> hasClip) {
        // The comparison is strict, so a speed of exactly 0.012 counts as standing.
        return pick(stage, action, actionLoop, speed, speed > WALK, hasClip);
    }

    // Convenience pick where the run bit is speed above RUN.
    // @param speed speed compared to RUN
    // @param moving the rig is moving
    // @return the clip to play this frame
    public static String pick(int stage, String action, boolean actionLoop,
                              double speed, boolean moving, Predicate<String> hasClip) {
        // run is derived even when standing; pick ignores it unless moving.
        return pick(stage, action, actionLoop, moving, speed > RUN, hasClip);
    }

    // Pick the clip to play this frame. A moving crouch becomes sneak when the
    // rig has it; a loaded action plays unless it is a looping non-gait action
    // while moving; otherwise the stage's idle/walk/run rung, resolved through
    // the fallback chain, then idle, then "" when nothing loads.
    // @param stage the rig's locomotion tier
    // @param action the banked action clip, or empty
    // @param actionLoop whether the action loops
    // @param moving the rig is moving (gates idle vs walk)
    // @param run choose the run rung over walk
    // @param hasClip resolves a template to loaded state
    // @return the clip to play this frame
    public static String pick(int stage, String action, boolean actionLoop,
                              boolean moving, boolean run, Predicate<String> hasClip) {
        // Checked before the banked action, so a loaded sneak replaces a moving crouch. Without
        // sneak, crouch falls through to the action rule like any other clip.
        if (moving && ("crouch".equals(action) || "crouch_in".equals(action)) && hasClip.test("sneak"))
            return "sneak";
        // a looping action only keeps the body while moving if it is itself a gait
        if (action != null && !action.isEmpty() && hasClip.test(action)
                && (!actionLoop || !moving || GAITS.contains(action))) return action;
        List<String> loco = locomotion(stage);
        // Standing always asks for the idle rung; run only picks between walk and run.
        String want = resolve(moving ? (run ? loco.get(2) : loco.get(1)) : loco.get(0), hasClip);
        if (hasClip.test(want)) return want;
        // Callers must cope with "", which is returned when even idle is not loaded.
        return hasClip.test("idle") ? "idle" : "";
    }

    // Walk/run decision with hysteresis. Against a walk nominal it switches to
    // run above 2x nominal and back to walk below 1.6x; with no nominal it
    // compares speed / 20 against RUN. In contract mode it bands around the
    // walk/run nominal midpoint by ±8%.
    public static final class RunGait {
        /**
         * Hysteresis state lives here, so each rig needs its own instance.
         */
        private boolean run;

        // @param blocksPerSecond the measured speed
        // @param walkNominal the walk clip's nominal speed
        // @param runNominal the run clip's nominal speed
        // @param contract use the midpoint band between the two nominals
        // @return true while running
        public boolean update(double blocksPerSecond, float walkNominal, float runNominal, boolean contract) {
            // Contract mode needs both nominals set with run above walk; otherwise it falls back
            // to the walk-nominal rule and keeps the same run flag.
            if (contract && walkNominal > 0f && runNominal > walkNominal) {
                // Example: walk 2 and run 4 give mid 3, so it switches to run above 3.24 and back
                // to walk below 2.76.
                double mid = (walkNominal + runNominal) / 2f;
                if (!run && blocksPerSecond > mid * 1.08) {
                    run = true;
                } else if (run && blocksPerSecond < mid * 0.92) {
                    run = false;
                }
                return run;
            }
            return update(blocksPerSecond, walkNominal);
        }

        // @param blocksPerSecond the current speed
        // @param walkNominal the walk nominal; <=0 falls back to the absolute RUN threshold
        // @return true while running
        public boolean update(double blocksPerSecond, float walkNominal) {
            if (walkNominal <= 0f) {
                // This branch has no hysteresis; the flag is recomputed on every call.
                run = (blocksPerSecond / 20.0) > RUN;
            } else if (!run && blocksPerSecond > walkNominal * 2f) {
                run = true;
            } else if (run && blocksPerSecond < walkNominal * 1.6f) {
                run = false;
            }
            return run;
        }
    }

    // Debounced moving/standing state: a change of the raw speed test must
    // persist START seconds to start moving and STOP seconds to stop.
    public static final class Gait {
        static final double START = 0.1;
        static final double STOP = 0.12;
        public static final double STOP_SHARE = 0.3;

        private boolean moving;
        /**
         * NaN means no change is pending.
         */
        private double since = Double.NaN;   // time the raw state first differed

        public boolean update(double speed, double now) {
            return update(speed, WALK, now);
        }

        public boolean update(double speed, double threshold, double now) {
            // The threshold can raise the moving cutoff but never lower it below WALK.
            boolean raw = speed > Math.max(WALK, threshold);
            if (raw == moving) {
                // Returning to the current state drops the pending change, so brief flickers
                // restart the timer.
                since = Double.NaN;
                return moving;
            }
            // A clock that goes backwards restarts the wait instead of producing a negative span.
            if (Double.isNaN(since) || now < since) {
                since = now;
            }
            // Example: speed first rises at t=1.0; moving turns true on the first update at t >=
            // 1.1. Stopping needs 0.12 s. The state only changes during update calls.
            if (now - since >= (raw ? START : STOP)) {
                moving = raw;
                since = Double.NaN;
            }
            return moving;
        }
    }
}
