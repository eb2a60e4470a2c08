package me.c356.weraisedamonster.client.render;

import me.c356.weraisedamonster.animation.AnimationClip;
import me.c356.weraisedamonster.animation.LocomotionPick;
import me.c356.weraisedamonster.animation.Pose;
import me.c356.weraisedamonster.animation.RigAsset;
import me.c356.weraisedamonster.animation.Stride;

/**
 * Per-entity animation controller. Owns the forming {@link Pose}, the walk/run gait state and the
 * blend, overlay and talk timers, and turns them into one finished pose per frame via
 * {@link #update}. Clip selection rules live in {@link LocomotionPick}, gait speeds and rates in
 * {@link Stride}.
 */
public final class CreatureAnimator {
    /** Seconds to cross-fade between clips. */
    static final float BLEND = 0.20f;
    /** Snap clips skip the crossfade. */
    static final java.util.Set<String> NO_BLEND = java.util.Set.of("head_snap", "window_slam");

    /** Baked mouth cycle, played whenever the actor is speaking and has it. */
    public static final String TALK = "talk";

    /** Mouth bones moved by the talk overlay. */
    static final String[] MOUTH_BONES = {"beak_ul", "beak_ur", "beak_ll", "beak_lr", "throat"};

    /** Root of the upper-body overlay mask. */
    static final String UPPER_ROOT = "spine_01";

    private RigAsset rig;
    private Pose pose;
    private Pose from;
    private boolean[] mouthMask; // built when the rig changes: mouth bones only
    private boolean[] upperMask; // built when the rig changes: the spine subtree (upper-body overlay)

    /** Active upper-body overlay clip, or "" when playing full-body. */
    private String overlay = "";
    /** Runs the gait phase in reverse. */
    private boolean backward;

    private String clip = "";
    private double clipStart;
    private boolean loop = true;
    private double blendStart = -10;
    private int lastStartTick = Integer.MIN_VALUE;
    private double talkStart = -1;

    private final LocomotionPick.Gait gait = new LocomotionPick.Gait();
    private final LocomotionPick.RunGait runGait = new LocomotionPick.RunGait();
    /** Action tick of a non-looping hold action that played out while moving; it stays yielded until re-triggered. */
    private int yieldedTick = Integer.MIN_VALUE;
    private float strideScale = 1f;
    private double lastNow = Double.NaN;
    private double smoothSpeed;
    private double gaitPhase;
    private float rate = 1f;
    private float cap = 1f;
    private float clipTime;

    /** The pose for the given rig; pose buffers and masks are rebuilt when the rig changes. */
    public Pose pose(RigAsset rig) {
        if (this.rig != rig) {
            this.rig = rig;
            this.pose = new Pose(rig);
            this.from = new Pose(rig);
            this.mouthMask = new boolean[rig.nodeCount()];
            for (String b : MOUTH_BONES) {
                int n = rig.findNode(b);
                if (n >= 0) this.mouthMask[n] = true;
            }
            this.upperMask = subtreeMask(rig, rig.findNode(UPPER_ROOT));
            this.clip = "";
            this.overlay = "";
            this.blendStart = -10;
        }
        return pose;
    }

    /**
     * Advance one frame and return the finished pose. {@code speed} is horizontal velocity in
     * blocks/tick; {@code talking} overlays the mouth motion on whatever locomotion is playing.
     */
    public Pose update(RigAsset rig, int stage, String action, int actionTick, boolean actionLoop,
                       double now, double speed, boolean talking, float talkAmount) {
        pose(rig);
        // The first frame has no previous time and uses dt 0. The step is clamped to 0–0.25 s, so
        // a stall or a clock that runs backwards cannot jump the gait phase or the smoothing.
        boolean first = Double.isNaN(lastNow);
        double dt = first ? 0 : Math.max(0, Math.min(0.25, now - lastNow));
        lastNow = now;
        // Ticks are converted to seconds: 0.1 blocks/tick is 2 blocks/s.
        double bps = speed * 20;
        // Exponential approach at 8 per second, snapping to the raw value on the first frame. With dt
        // 0.05 the gap closes by 40%, so from 0 toward 4 blocks/s it moves to 1.6.
        smoothSpeed = first ? bps : smoothSpeed + (bps - smoothSpeed) * Math.min(1, dt * 8);

        boolean hasTalk = rig.hasClip(TALK);
        // The talk clock starts once per speech run and resets when speech stops, so the talk clip
        // and mouth overlay begin at their first frame each time.
        if (talking && talkStart < 0) talkStart = now;
        else if (!talking) talkStart = -1;

        String stepClip = LocomotionPick.resolve(LocomotionPick.locomotion(stage).get(1), rig::hasClip);
        float stepNominal = rig.hasClip(stepClip) ? Stride.nominalSpeed(stage, rig, stepClip) * strideScale : 0f;
        // An action that is itself a gait never counts as stopped; otherwise the gait stops below
        // 30% of the walk clip's nominal speed.
        boolean ownGait = action != null && LocomotionPick.isGait(stage, action);
        // The 30% threshold is converted to blocks/tick to match the raw speed passed to the gait.
        // A 4 blocks/s walk stops below 4 × 0.30 / 20 = 0.06 blocks/tick.
        double stopBelow = ownGait ? 0 : stepNominal * 0.30 / 20;
        boolean moving = gait.update(speed, stopBelow, now);

        // A non-looping hold action yields once it has played out while moving; the next trigger
        // clears the yield. Actions no longer in force are dropped.
        if (action != null && !action.isEmpty() && rig.hasClip(action)) {
            var clip = rig.clip(action);
            double elapsed = now - actionTick / 20.0;
            if (moving && !actionLoop && elapsed >= clip.duration()
                    && LocomotionPick.HOLD.contains(action)) yieldedTick = actionTick;
            if (!LocomotionPick.actionInForce(action, actionLoop, elapsed, clip.duration(),
                    moving, yieldedTick == actionTick)) action = "";
        }

        String walkClip = LocomotionPick.resolve(LocomotionPick.locomotion(stage).get(1), rig::hasClip);
        String runClip = LocomotionPick.resolve(LocomotionPick.locomotion(stage).get(2), rig::hasClip);
        float walkNominal = rig.hasClip(walkClip) ? Stride.nominalSpeed(stage, rig, walkClip) * strideScale : 0f;
        float runNominal = rig.hasClip(runClip) ? Stride.nominalSpeed(stage, rig, runClip) * strideScale : 0f;
        // Run switching uses the smoothed speed, while the stop check above uses the raw speed.
        boolean run = runGait.update(smoothSpeed, walkNominal, runNominal,
                Stride.fromContract(stage, rig, walkClip) && Stride.fromContract(stage, rig, runClip));

        // While moving, whitelisted actions ({@link LocomotionPick#overlayOnGait}) play as an
        // upper-body overlay over the gait.
        String over = (moving && upperMask != null && LocomotionPick.overlayOnGait(action)
                && rig.hasClip(action)) ? action : "";

        // While an overlay runs, the body pick gets no action and falls back to locomotion.
        String want = LocomotionPick.pick(stage, over.isEmpty() ? action : "", actionLoop,
                moving, run, rig::hasClip);
        boolean busy = action != null && !action.isEmpty() && want.equals(action);
        boolean wantLoop;
        double start;
        if (busy) {
            wantLoop = actionLoop;
            start = actionTick / 20.0;
        } else {
            // Talk replaces only the idle clip, which is locomotion entry 0, and never an action.
            if (talking && hasTalk && want.equals(LocomotionPick.locomotion(stage).get(0))) want = TALK;
            wantLoop = true;
            // Keeping clipStart for the same clip stops a looping clip from restarting every
            // frame. Talk is timed from the start of speech.
            start = want.equals(clip) ? clipStart : want.equals(TALK) ? talkStart : now;
        }

        // Re-triggering the same action with a new tick counts as a change, so it restarts and
        // blends again.
        boolean clipChanged = !want.equals(clip) || (busy && actionTick != lastStartTick);
        if (clipChanged || !over.equals(overlay)) {
            // The current pose is captured before the switch so the crossfade starts from what was
            // on screen.
            from.copyFrom(pose);
            // For snap clips, backdating the blend start by a full BLEND makes the blend factor 1
            // at once, so no crossfade happens.
            blendStart = NO_BLEND.contains(clipChanged ? want : over) ? now - BLEND : now;
        }
        if (clipChanged) {
            clip = want;
            clipStart = start;
            loop = wantLoop;
            lastStartTick = actionTick;
            // A new gait clip starts at phase 0 instead of inheriting the old clip's phase.
            gaitPhase = 0;
        }
        overlay = over;

        // Locomotion drives its gait from measured speed; everything else free-runs its clip clock.
        float t;
        if (moving && LocomotionPick.isGait(stage, clip)) {
            cap = Stride.maxRate(rig, clip, LocomotionPick.isRunLike(stage, clip));
            rate = Stride.rate(Stride.nominalSpeed(stage, rig, clip) * strideScale, smoothSpeed, cap);
            gaitPhase += (backward ? -dt : dt) * rate;
            // When running backwards, the phase is lifted back above zero by 1000 clip lengths,
            // with a floor of 0.1 s. A 1.2 s clip gains 1200 s, which leaves its place in the loop
            // unchanged.
            if (gaitPhase < 0) gaitPhase += Math.max(0.1, rig.clip(clip).duration()) * 1000;
            t = GlbDrawer.clipTime(rig, clip, gaitPhase, true);
        } else {
            rate = 1;
            // Free-running clips have no rate cap.
            cap = Float.MAX_VALUE;
            t = GlbDrawer.clipTime(rig, clip, now - clipStart, loop);
        }
        clipTime = t;

        GlbDrawer.sample(pose, clip, t);
        if (!overlay.isEmpty()) {
            // The overlay's clock runs from its own trigger tick, not from the body clip's start.
            float ot = GlbDrawer.clipTime(rig, overlay, now - actionTick / 20.0, actionLoop);
            pose.applyMasked(rig.clip(overlay), ot, upperMask);
        }
        // When the body clip is already the talk clip, the mouth overlay is skipped so the mouth
        // motion is not applied twice.
        if (talking && hasTalk && !clip.equals(TALK)) {
            AnimationClip talk = rig.clip(TALK);
            float tt = GlbDrawer.clipTime(rig, TALK, now - talkStart, true);
            pose.applyMasked(talk, tt, mouthMask);
        }
        // This is the fraction of the crossfade done. 0.1 s after the start it is 0.5, and the
        // initial -10 start leaves it far above 1.
        double b = (now - blendStart) / BLEND;
        if (b < 1) pose.blendFrom(from, (float) Math.max(0, b));
        // openBeak reads global transforms, so it must run after this call.
        pose.computeGlobals();
        // Rigs without a baked talk clip open the beak procedurally on the finished pose.
        if (talking && !hasTalk && talkAmount > 0.001f) openBeak(talkAmount);
        return pose;
    }

    /** Bones in {@code root}'s subtree (inclusive), resolved against the rig's parent chain. */
    static boolean[] subtreeMask(RigAsset rig, int root) {
        // A missing root yields null, and that disables upper-body overlays.
        if (root < 0) return null;
        boolean[] mask = new boolean[rig.nodeCount()];
        mask[root] = true;
        // Parents precede children in the evaluation order, so one pass closes the subtree.
        for (int n : rig.evaluationOrder()) {
            int parent = rig.node(n).parent();
            if (parent >= 0 && mask[parent]) mask[n] = true;
        }
        return mask;
    }

    /** Runs the gait phase backward while set. */
    public void setBackward(boolean backward) {
        this.backward = backward;
    }

    /** Active upper-body overlay clip id, or "". */
    public String currentOverlay() {
        return overlay;
    }

    /**
     * Stride-length multiplier on the gait's nominal speeds; non-positive values reset it to 1.
     */
    public void setStrideScale(float scale) {
        strideScale = scale > 0 ? scale : 1f;
    }

    /** The gait rate cap last applied. */
    public float currentCap() {
        return cap;
    }

    /** Active body clip (overlay not counted). */
    public String currentClip() {
        return clip;
    }

    /** The clip time the current pose was sampled at. */
    public float currentClipTime() {
        return clipTime;
    }

    /** The gait rate last applied (free-clock clips hold 1f). */
    public float currentRate() {
        return rate;
    }

    /** Filtered horizontal speed in blocks/second. */
    public double currentSpeed() {
        return smoothSpeed;
    }

    /**
     * Procedural mouth opener for rigs without a baked talk clip. Derives the beak plane from the
     * global bone transforms and rotates the upper and lower beak subtrees apart about the
     * lateral axis.
     */
    void openBeak(float amount) {
        int ul = rig.findNode("beak_ul");
        int ur = rig.findNode("beak_ur");
        int ll = rig.findNode("beak_ll");
        int lr = rig.findNode("beak_lr");
        int head = rig.findNode("head");
        // The right-side beak bones are optional; mid() uses the left one alone when its partner
        // is missing.
        if (ul < 0 || ll < 0 || head < 0) return;
        org.joml.Vector3f h = pose.global(head).getTranslation(new org.joml.Vector3f());
        org.joml.Vector3f upper = mid(ul, ur);
        org.joml.Vector3f lower = mid(ll, lr);
        org.joml.Vector3f tip = new org.joml.Vector3f(upper).add(lower).mul(0.5f);
        org.joml.Vector3f forward = new org.joml.Vector3f(tip).sub(h);
        org.joml.Vector3f up = new org.joml.Vector3f(upper).sub(lower);
        if (forward.lengthSquared() < 1e-8f) return;
        forward.normalize();
        // This removes the forward component from up, so the hinge frame is orthogonal.
        up.fma(-up.dot(forward), forward);
        if (up.lengthSquared() < 1e-10f) {
            // Degenerate lip frame: fall back to the head's Y axis.
            org.joml.Matrix4f g = pose.global(head);
            up.set(g.m10(), g.m11(), g.m12());
            up.fma(-up.dot(forward), forward);
        }
        if (up.lengthSquared() < 1e-10f) return; // no usable hinge axis
        up.normalize();
        // The lateral axis is written into a reused field.
        forward.cross(up, lateral).normalize();
        float angle = (float) Math.toRadians(16.0) * amount;
        for (int n : new int[]{ul, ur}) {
            if (n >= 0) pose.rotateSubtree(n, angle, lateral.x, lateral.y, lateral.z);
        }
        for (int n : new int[]{ll, lr}) {
            // The lower beak opens the other way and 1.4 times as far. At amount 1 that is 16° up
            // and 22.4° down.
            if (n >= 0) pose.rotateSubtree(n, -angle * 1.4f, lateral.x, lateral.y, lateral.z);
        }
    }

    private final org.joml.Vector3f lateral = new org.joml.Vector3f();

    private org.joml.Vector3f mid(int a, int b) {
        org.joml.Vector3f va = pose.global(a).getTranslation(new org.joml.Vector3f());
        if (b < 0) return va;
        org.joml.Vector3f vb = pose.global(b).getTranslation(new org.joml.Vector3f());
        return va.add(vb).mul(0.5f);
    }

    /**
     * The speaking envelope: syllable bursts from a frequency-modulated sine, floored at zero and
     * raised to the 0.6 power, eased in and out at the edges; 0 outside the beat and for empty
     * speech.
     */
    public static float talkEnvelope(double t, double dur) {
        // Out-of-range times and zero or negative durations give a closed mouth.
        if (t < 0 || t > dur || dur <= 0) return 0f;
        // The envelope ramps in over 0.08 s and out over 0.12 s. At t = 0.04 it is 0.5.
        double edge = Math.min(1.0, Math.min(t / 0.08, (dur - t) / 0.12));
        // The base rate is 5.5 syllables per second, wobbled by a 0.9 Hz phase modulation.
        double syl = Math.sin(11 * Math.PI * t + 0.6 * Math.sin(1.8 * Math.PI * t));
        // Negative half-waves are clipped, so the mouth rests shut between syllables.
        double open = Math.max(0.0, syl);
        return (float) (edge * Math.pow(open, 0.6));
    }
}
