package me.c356.weraisedamonster.client.render;

/**
 * Per-draw visual effects for a monster model.
 *
 * <p>Two independent axes:
 * <ul>
 *   <li><b>Uniform</b>: {@link #dissolve} (0 = solid, 1 = gone) and {@link #haze} (flat tint).</li>
 *   <li><b>Per-vertex height</b>: {@link #heightHaze} ramps the tint in over a height band and
 *       {@link #fadeFrom}/{@link #fadeTo} ramps the alpha out, both as smoothstep ramps between a
 *       low and a high Y, so bands blend continuously.</li>
 * </ul>
 *
 * <p>{@link #NONE} renders the plain textured model.
 */
public record GlbFx(
        float dissolve,
        float haze,
        float heightHaze,
        float heightFrom,
        float heightTo,
        float fadeFrom,
        float fadeTo,
        /** Hidden mask indexed by node. Null = none hidden. */
        boolean[] hiddenNodes) {

    /**
     * NaN in fadeFrom means "no fade"; isNone, perVertex and alphaAt test only fadeFrom, so fadeTo
     * is never read while fadeFrom is NaN.
     */
    public static final GlbFx NONE = new GlbFx(0, 0, 0, 0, 1, Float.NaN, Float.NaN, null);

    /** Effect without a per-vertex fade or hidden nodes. */
    public GlbFx(float dissolve, float haze, float heightHaze, float heightFrom, float heightTo) {
        this(dissolve, haze, heightHaze, heightFrom, heightTo, Float.NaN, Float.NaN, null);
    }

    /** This effect with the per-vertex fade ramp set. */
    public GlbFx withFade(float fadeFrom, float fadeTo) {
        return new GlbFx(dissolve, haze, heightHaze, heightFrom, heightTo, fadeFrom, fadeTo, hiddenNodes);
    }

    /** This effect with the hidden-node mask set. */
    public GlbFx withHidden(boolean[] hiddenNodes) {
        return new GlbFx(dissolve, haze, heightHaze, heightFrom, heightTo, fadeFrom, fadeTo, hiddenNodes);
    }

    /** A tint clamped to 0..1 and scaled to an integer in 0..1000. */
    public int tintByte(float v) {
        // For example, 0.4 gives 400. Anything at or below 0 gives 0, and anything at or above 1
        // gives 1000.
        return Math.round(Math.max(0f, Math.min(1f, v)) * 1000f);
    }

    /** Whether no effect is active: no dissolve, haze, height haze, fade or hidden nodes. */
    public boolean isNone() {
        return dissolve <= 0f && haze <= 0f && heightHaze <= 0f && Float.isNaN(fadeFrom) && hiddenNodes == null;
    }

    /** Smoothstep position of {@code y} between {@code from} and {@code to}, clamped to 0..1. */
    private static float ramp(float y, float from, float to) {
        float t = Math.max(0f, Math.min(1f, (y - from) / (to - from)));
        // The result is 0 at from and 1 at to, with a flat slope at both ends. For example, t =
        // 0.25 gives 0.15625.
        return t * t * (3f - 2f * t);
    }

    /** Uniform alpha (ignores height), quantised to a byte. */
    public int alphaByte() {
        // For example, dissolve 0.25 gives 0.75 * 255 = 191.25, which rounds to 191.
        return Math.round(Math.max(0f, Math.min(1f, 1f - dissolve)) * 255f);
    }

    /** Per-vertex alpha at Y {@code y}: the dissolved base reduced by the fade ramp. */
    public int alphaAt(float y) {
        float a = Math.max(0f, Math.min(1f, 1f - dissolve));
        if (!Float.isNaN(fadeFrom)) {
            // The fade only scales the dissolved alpha down and never raises it above the uniform
            // value.
            a *= 1f - ramp(y, fadeFrom, fadeTo);
        }
        return Math.round(a * 255f);
    }

    /** Whether this effect varies per vertex (height haze or fade). */
    public boolean perVertex() {
        return heightHaze > 0f || !Float.isNaN(fadeFrom);
    }

    /** Per-vertex haze at Y {@code y}, clamped to 0..1 and scaled to an integer in 0..1000. */
    public int hazeAt(float y) {
        float h = haze;
        if (heightHaze > 0f) {
            h += heightHaze * ramp(y, heightFrom, heightTo);
        }
        // The flat haze plus the ramped height haze can exceed 1 before clamping. For example, 0.5
        // + 0.8 gives 1000.
        return Math.round(Math.max(0f, Math.min(1f, h)) * 1000f);
    }
}
