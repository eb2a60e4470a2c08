package me.c356.weraisedamonster.animation;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Vector3f;

/**
 * Native speed of a locomotion clip, measured from the rig's own motion, and
 * the playback rate that matches a given travel speed.
 *
 * The gait's native speed is a foot's peak horizontal excursion per stride
 * cycle; a stepless clip (crouch) uses its Y excursion per hop instead.
 *   rate = speed / nominal,  clamped to a band.
 * A locomotion contract entry is preferred only while the clip's length still
 * matches the contract's recorded seconds.
 */
public final class Stride {

    /**
     * Measured speed in blocks/second and the stride (or hop) cycles per clip length; Info(0, 0)
     * means the clip could not be measured.
     */
    public record Info(float speed, int cycles) {}

    static final String[] FEET = {"foot_l", "foot_r"};
    static final int SAMPLES = 64;
    /** Slowest playback rate a gait may be slowed to. */
    public static final float MIN_RATE = 0.5f;
    /** Ordinary gaits may stretch to half speed and accelerate to triple speed. */
    public static final float MAX_RATE = 3.0f;
    /** Lowest upper bound for run-like gaits. */
    public static final float MAX_RATE_RUN = 5.0f;
    /**
     * Stomp is capped here whatever the runLike flag says, because maxRate checks it first.
     */
    public static final float STOMP_MAX_RATE = 1.5f;
    /** Highest stride-cycle frequency a run-like gait may be sped up to. */
    public static final float MAX_CYCLE_HZ = 12.5f;
    /** Directional local velocity above which locomotion is no longer "walk" */
    public static final float RUN_ABOVE = 2.0f;
    /** Speed still described by walk and walk_back when backing up */
    public static final float WALK_BACK = RUN_ABOVE * 0.8f;
    /**
     * Horizontal travel credited per unit of vertical lift when a stepless clip's speed comes from
     * its hops.
     */
    static final float HOP_LENGTH_PER_LIFT = 3.0f;
    /** Count one propulsive push at both ends of a cycle, ignoring jitter */
    static final float CYCLE_BAND = 0.25f;

    /**
     * Weak keys let a rig's cached measurements go once the rig itself is unreferenced. The map is
     * only touched inside the synchronized info().
     */
    private static final Map<RigAsset, Map<String, Info>> CACHE = new WeakHashMap<>();

    private Stride() {}

    /** The rig clip's native speed in blocks/second. 0 when it cannot be measured. */
    public static float nominalSpeed(RigAsset rig, String clip) {
        return Stride.info(rig, clip).speed();
    }

    /** Locomotion contract speed, used only when the clip's length still
     *  matches the contract entry; otherwise the measured speed. */
    public static float nominalSpeed(int stage, RigAsset rig, String clip) {
        LocomotionContract.Entry e = LocomotionContract.get(stage, clip);
        return e != null && fromContract(e, rig, clip) ? e.speed() : Stride.nominalSpeed(rig, clip);
    }

    /** Whether {@code clip}'s file still matches the contract's entry
     *  (length accurate to 10 ms). */
    public static boolean fromContract(int stage, RigAsset rig, String clip) {
        LocomotionContract.Entry e = LocomotionContract.get(stage, clip);
        return e != null && fromContract(e, rig, clip);
    }

    static boolean fromContract(LocomotionContract.Entry e, RigAsset rig, String clip) {
        AnimationClip ac = rig.clip(clip);
        // The 10 ms tolerance absorbs float rounding of durations stored in files.
        return ac != null && Math.abs(ac.duration() - e.seconds()) < 0.01f;
    }

    public static synchronized Info info(RigAsset rig, String clip) {
        // Each (rig, clip) pair is measured once; later calls return the cached Info, including a
        // cached Info(0, 0).
        return CACHE.computeIfAbsent(rig, r -> new HashMap<>()).computeIfAbsent(clip, c -> compute(rig, c));
    }

    /** Samples both feet over the clip and takes the larger Z excursion, or the
     *  larger Y excursion when the feet barely move horizontally. */
    static Info compute(RigAsset rig, String clip) {
        AnimationClip ac = rig.clip(clip);
        if (ac == null || ac.duration() <= 0) return new Info(0, 0);
        Pose pose = new Pose(rig);
        Vector3f v = new Vector3f();
        float best = 0;
        float lift = 0;
        int strideCycles = 1;
        int liftCycles = 1;
        for (String foot : FEET) {
            int node = rig.findNode(foot);
            if (node < 0) continue;
            float[] zs = new float[SAMPLES];
            float[] ys = new float[SAMPLES];
            for (int i = 0; i < SAMPLES; i++) {
                // Sample times run over [0, duration), so the clip's end time is never sampled.
                // computeGlobals is needed before reading a node's global transform.
                pose.sample(ac, ac.duration() * i / SAMPLES).computeGlobals();
                pose.global(node).getTranslation(v);
                zs[i] = v.z;
                ys[i] = v.y;
            }
            float excursion = range(zs);
            if (excursion > best) {
                best = excursion;
                strideCycles = cycles(zs);
            }
            float swing = range(ys);
            if (swing > lift) {
                lift = swing;
                liftCycles = cycles(ys);
            }
        }
        // one cycle carries the foot there and back: two excursions per cycle.
        if (best >= 0.02f) {
            // Example: excursion 0.5, 2 cycles, 1 s clip gives 2 * 0.5 * 2 / 1 = 2.0 blocks/s.
            return new Info(2.0f * best * strideCycles / ac.duration(), strideCycles);
        }
        // Stepless clips: speed from the vertical excursion per hop.
        return lift >= 0.02f
            ? new Info(HOP_LENGTH_PER_LIFT * lift * liftCycles / ac.duration(), liftCycles)
            : new Info(0, 0);
    }

    static float range(float[] xs) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (float x : xs) {
            min = Math.min(min, x);
            max = Math.max(max, x);
        }
        return max - min;
    }

    /** Number of low-to-high crossings of the signal, at least 1. */
    public static int cycles(float[] xs) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (float x : xs) {
            min = Math.min(min, x);
            max = Math.max(max, x);
        }
        float range = max - min;
        // A flat signal still counts as one cycle, so callers never divide by zero cycles.
        if (range <= 0) return 1;
        float lo = min + range * CYCLE_BAND;
        float hi = max - range * CYCLE_BAND;
        int side = 0;
        // start from the side the looping clip ends on
        for (int i = xs.length - 1; i >= 0 && side == 0; i--)
            side = xs[i] <= lo ? -1 : (xs[i] >= hi ? 1 : 0);
        int full = 0;
        for (float x : xs) {
            // Hysteresis: only a move from <= lo to >= hi counts, and samples in the middle band
            // leave the side unchanged. With min 0 and max 1, lo is 0.25 and hi is 0.75.
            if (x <= lo) side = -1;
            else if (x >= hi) {
                if (side == -1) full++;
                side = 1;
            }
        }
        return Math.max(1, full);
    }

    /**
     * Highest playback rate for a gait. Run-like gaits may go up to the rate at
     * which their stride cycles reach {@link #MAX_CYCLE_HZ}, but never below
     * {@link #MAX_RATE_RUN}.
     */
    public static float maxRate(RigAsset rig, String clip, boolean runLike) {
        if ("stomp".equals(clip)) return STOMP_MAX_RATE;
        if (!runLike) return MAX_RATE;
        AnimationClip ac = rig.clip(clip);
        // An unmeasured clip reports 0 cycles; clamping to 1 keeps the division defined.
        int cycles = Math.max(1, info(rig, clip).cycles());
        return ac == null
            ? MAX_RATE_RUN
            : Math.max(MAX_RATE_RUN, MAX_CYCLE_HZ * ac.duration() / cycles);
    }

    /** Playback rate that makes the body appear to move at the given speed.
     *  Slowdown is capped at half speed; acceleration at {@link #MAX_RATE}.
     */
    public static float rate(float nominal, double speed) {
        return rate(nominal, speed, MAX_RATE);
    }

    public static float rate(float nominal, double speed, float max) {
        // A clip with no measurable speed plays at its normal rate.
        if (nominal <= 0) return 1;
        // Example: nominal 2 with speed 1 gives 0.5. Speed 8 gives 4, clamped to 3 under MAX_RATE.
        return (float) Math.max(MIN_RATE, Math.min(max, speed / nominal));
    }
}
