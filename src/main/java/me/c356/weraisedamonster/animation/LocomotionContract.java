package me.c356.weraisedamonster.animation;

import java.util.List;

/**
 * The nominal speeds the locomotion clips are authored to. Stride prefers an
 * entry over its own measurement while the clip's length still matches the
 * entry's seconds; a re-exported clip of another length falls back to the
 * measurement.
 *
 * The entries follow the ladder of {@link LocomotionPick#locomotion}: every
 * stage's walk rung (hop at stage 1, walk at stages 2 to 5) and run rung
 * (hop_fast, run). The walk rung travels {@link Stride#RUN_ABOVE}, the speed
 * above which motion stops being a walk, in a 1 s clip of two strides of 0.5
 * blocks (the numbers of Stride's own example). The run rung travels twice
 * that, the point where RunGait switches from walk to run, with the same
 * two strides, so its clip lasts half as long.
 */
final class LocomotionContract {

    /** speed in blocks per second; seconds is the authored clip length. */
    record Entry(float speed, float seconds) {}

    static final Entry WALK = new Entry(Stride.RUN_ABOVE, 1.0f);
    static final Entry RUN = new Entry(2 * Stride.RUN_ABOVE, 0.5f);

    private LocomotionContract() {}

    /** The stage's entry for clip, or null when the clip is not one of its walk/run rungs. */
    static Entry get(int stage, String clip) {
        List<String> loco = LocomotionPick.locomotion(stage);
        return loco.get(1).equals(clip) ? WALK : loco.get(2).equals(clip) ? RUN : null;
    }
}
