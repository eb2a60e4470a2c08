package me.c356.weraisedamonster.animation;

import java.util.Arrays;
import java.util.List;

import org.joml.Quaternionf;

/**
 * One glTF animation: translation, rotation and scale channels of the rig's
 * nodes, each with its own keyframe sampler. Sampling writes into a pose's
 * local TRS buffer (10 floats a node: translation, rotation x,y,z,w, scale).
 */
public final class AnimationClip {

    static final int LINEAR = 0;
    static final int STEP = 1;
    static final int CUBICSPLINE = 2;

    /**
     * offset is where the channel's values start inside a node's 10 TRS floats (0 translation, 3
     * rotation, 7 scale) and width how many it writes. values holds width floats per key, or three
     * times that (in-tangent, value, out-tangent) for CUBICSPLINE.
     */
    record Channel(int node, int offset, int width, int interpolation, float[] times, float[] values) {}

    private final String name;
    private final float duration;
    private final List<Channel> channels;

    AnimationClip(String name, List<Channel> channels) {
        this.name = name;
        this.channels = List.copyOf(channels);
        // The clip lasts until its latest keyframe.
        float d = 0;
        for (Channel c : channels) {
            if (c.times().length > 0) d = Math.max(d, c.times()[c.times().length - 1]);
        }
        this.duration = d;
    }

    public String name() { return name; }

    /** Seconds from 0 to the last keyframe of any channel. */
    public float duration() { return duration; }

    /**
     * Writes every channel's value at time t into trs (10 floats per node), skipping nodes whose
     * mask entry is false; a null mask writes all. Times outside the keys hold the first or last
     * key.
     */
    void apply(float[] trs, float t, boolean[] mask) {
        Quaternionf a = new Quaternionf();
        Quaternionf b = new Quaternionf();
        for (Channel c : channels) {
            if (mask != null && !mask[c.node()]) continue;
            float[] times = c.times();
            int n = times.length;
            if (n == 0) continue;
            int w = c.width();
            int out = c.node() * 10 + c.offset();
            boolean cubic = c.interpolation() == CUBICSPLINE;
            // a cubic key stores in-tangent, value, out-tangent; its value sits one width in
            int stride = cubic ? 3 * w : w;
            int valueAt = cubic ? w : 0;
            if (t <= times[0] || n == 1) {
                System.arraycopy(c.values(), valueAt, trs, out, w);
                continue;
            }
            if (t >= times[n - 1]) {
                System.arraycopy(c.values(), (n - 1) * stride + valueAt, trs, out, w);
                continue;
            }
            // k is the last key at or before t, so times[k] <= t < times[k + 1].
            int k = Arrays.binarySearch(times, t);
            if (k < 0) k = -k - 2;
            float td = times[k + 1] - times[k];
            float u = (t - times[k]) / td;
            float[] v = c.values();
            int k0 = k * stride;
            int k1 = (k + 1) * stride;
            if (c.interpolation() == STEP) {
                System.arraycopy(v, k0, trs, out, w);
            } else if (cubic) {
                // Hermite spline: value k, out-tangent k, in-tangent k+1, value k+1; the tangents
                // are scaled by the key interval.
                float u2 = u * u;
                float u3 = u2 * u;
                float h00 = 2 * u3 - 3 * u2 + 1;
                float h10 = (u3 - 2 * u2 + u) * td;
                float h01 = -2 * u3 + 3 * u2;
                float h11 = (u3 - u2) * td;
                for (int i = 0; i < w; i++) {
                    trs[out + i] = h00 * v[k0 + w + i] + h10 * v[k0 + 2 * w + i]
                            + h01 * v[k1 + w + i] + h11 * v[k1 + i];
                }
                if (w == 4) {
                    a.set(trs[out], trs[out + 1], trs[out + 2], trs[out + 3]).normalize();
                    trs[out] = a.x; trs[out + 1] = a.y; trs[out + 2] = a.z; trs[out + 3] = a.w;
                }
            } else if (w == 4) {
                // LINEAR rotations slerp along the shorter arc.
                a.set(v[k0], v[k0 + 1], v[k0 + 2], v[k0 + 3]).slerp(b.set(v[k1], v[k1 + 1], v[k1 + 2], v[k1 + 3]), u);
                trs[out] = a.x; trs[out + 1] = a.y; trs[out + 2] = a.z; trs[out + 3] = a.w;
            } else {
                for (int i = 0; i < w; i++) trs[out + i] = v[k0 + i] + (v[k1 + i] - v[k0 + i]) * u;
            }
        }
    }
}
