package me.c356.weraisedamonster.client.render;

import java.util.HashMap;
import java.util.Map;

import me.c356.weraisedamonster.animation.AnimationClip;
import me.c356.weraisedamonster.animation.Pose;
import me.c356.weraisedamonster.animation.RigAsset;
import me.c356.weraisedamonster.client.render.gpu.GpuGlbModel;

import org.joml.Vector3f;

/** One model as the client loads it: the rig, the CPU and GPU mesh forms, the rest pose, and memoized per-clip bounds. */
public final class LoadedGlb {
    private final String assetId;

    private final RigAsset rig;

    private final ClientGlbModel cpu;

    private final GpuGlbModel gpu;

    private final float skinRadius;

    private final int triangles;

    private final Pose restPose;

    /**
     * Guarded by the synchronized clipBounds. Entries are never removed.
     */
    private final Map<String, float[]> clipBounds = new HashMap<>();

    public LoadedGlb(String assetId, RigAsset rig, ClientGlbModel cpu, GpuGlbModel gpu, float skinRadius, int triangles) {
        this.assetId = assetId;
        this.rig = rig;
        this.cpu = cpu;
        this.gpu = gpu;
        this.skinRadius = skinRadius;
        this.triangles = triangles;
        // Built once and handed to every caller of restPose().
        this.restPose = new Pose(rig).setRest().computeGlobals();
    }

    public String assetId() {
        return assetId;
    }

    public RigAsset rig() {
        return rig;
    }

    public ClientGlbModel cpu() {
        return cpu;
    }

    public GpuGlbModel gpu() {
        return gpu;
    }

    public Pose restPose() {
        return restPose;
    }

    /** Total triangles across primitives. */
    public int triangles() {
        return triangles;
    }

    /** Padding around node origins that covers the mesh; added to the node bounds in {@link #clipBounds}. */
    public float skinRadius() {
        return skinRadius;
    }

    /** Bounds {minX, minY, minZ, maxX, maxY, maxZ} of the node origins, sampled every 0.1s over the clip (the rest pose when there is no such
     * clip), padded by {@link #skinRadius}. Memoized per clip name. */
    public synchronized float[] clipBounds(String clipName) {
        // null and "" share one entry; both mean the rest pose.
        return clipBounds.computeIfAbsent(clipName == null ? "" : clipName, name -> {
            // Starts inverted so the first node sets both min and max. A rig with no nodes keeps
            // these extremes, which are then padded.
            float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            Pose pose = new Pose(rig);
            AnimationClip clip = !name.isEmpty() && rig.hasClip(name) ? rig.clip(name) : null;
            float dur = clip == null ? 0f : clip.duration();
            Vector3f v = new Vector3f();
            // The 1e-4 slack and min(t, dur) let float drift still hit the clip end. With duration
            // 1.0, ten steps of 0.1 add up to slightly over 1.0, and that sample is clamped to
            // 1.0.
            for (float t = 0f; t <= dur + 1e-4f; t += 0.1f) {
                if (clip == null) pose.setRest().computeGlobals();
                else pose.sample(clip, Math.min(t, dur)).computeGlobals();
                for (int n = 0; n < rig.nodeCount(); n++) {
                    pose.global(n).getTranslation(v);
                    b[0] = Math.min(b[0], v.x);
                    b[1] = Math.min(b[1], v.y);
                    b[2] = Math.min(b[2], v.z);
                    b[3] = Math.max(b[3], v.x);
                    b[4] = Math.max(b[4], v.y);
                    b[5] = Math.max(b[5], v.z);
                }
                if (clip == null) break; // the rest pose is the whole story
            }
            // pad by the skin radius so the mesh around each node origin fits
            for (int i = 0; i < 3; i++) {
                b[i] -= skinRadius;
                b[i + 3] += skinRadius;
            }
            return b;
        });
    }

    /**
     * Only the GPU form is released, and only when present.
     */
    void close() {
        if (gpu != null) gpu.close();
    }
}
