package me.c356.weraisedamonster.animation;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A mutable pose of one rig: local TRS per node (10 floats: translation,
 * rotation x,y,z,w, scale) and the global matrices computed from them. Clips
 * and blends edit the locals; {@link #computeGlobals()} turns them into
 * model-space matrices; the subtree edits then work on those matrices.
 */
public final class Pose {

    private final RigAsset rig;
    private final float[] local;
    private final Matrix4f[] global;

    /** Starts at the rest pose with its globals computed. */
    public Pose(RigAsset rig) {
        this.rig = rig;
        this.local = new float[rig.nodeCount() * 10];
        this.global = new Matrix4f[rig.nodeCount()];
        for (int n = 0; n < global.length; n++) global[n] = new Matrix4f();
        setRest().computeGlobals();
    }

    public RigAsset rig() { return rig; }

    /** Every node back to its rest transform. */
    public Pose setRest() {
        for (int n = 0; n < rig.nodeCount(); n++) {
            RigAsset.Node node = rig.node(n);
            System.arraycopy(node.restTranslation(), 0, local, n * 10, 3);
            System.arraycopy(node.restRotation(), 0, local, n * 10 + 3, 4);
            System.arraycopy(node.restScale(), 0, local, n * 10 + 7, 3);
        }
        return this;
    }

    /** The clip at time t over the rest pose: nodes the clip does not animate stay at rest. */
    public Pose sample(AnimationClip clip, float t) {
        setRest();
        clip.apply(local, t, null);
        return this;
    }

    /**
     * The clip at time t on the masked nodes only, over what they hold now; a masked node the clip
     * does not animate keeps its current transform.
     */
    public void applyMasked(AnimationClip clip, float t, boolean[] mask) {
        clip.apply(local, t, mask);
    }

    /** Crossfade of the locals: w = 0 gives {@code from}, 1 keeps this pose. */
    public void blendFrom(Pose from, float w) {
        Quaternionf a = new Quaternionf();
        Quaternionf b = new Quaternionf();
        for (int n = 0; n < rig.nodeCount(); n++) {
            int o = n * 10;
            // translation (0..2) and scale (7..9) blend linearly
            for (int i = 0; i < 10; i++) {
                if (i == 3) i = 7;
                local[o + i] = from.local[o + i] + (local[o + i] - from.local[o + i]) * w;
            }
            a.set(from.local[o + 3], from.local[o + 4], from.local[o + 5], from.local[o + 6])
                    .slerp(b.set(local[o + 3], local[o + 4], local[o + 5], local[o + 6]), w);
            local[o + 3] = a.x;
            local[o + 4] = a.y;
            local[o + 5] = a.z;
            local[o + 6] = a.w;
        }
    }

    /** Takes over another pose of the same rig, locals and globals. */
    public void copyFrom(Pose other) {
        System.arraycopy(other.local, 0, local, 0, local.length);
        for (int n = 0; n < global.length; n++) global[n].set(other.global[n]);
    }

    /** A copy of the node's 10 local TRS floats. */
    public float[] localTrs(int node) {
        return Arrays.copyOfRange(local, node * 10, node * 10 + 10);
    }

    public void setLocalTrs(int node, float[] trs) {
        System.arraycopy(trs, 0, local, node * 10, 10);
    }

    /** global = parent's global × T × R × S, parents first. */
    public Pose computeGlobals() {
        for (int n : rig.evaluationOrder()) {
            int o = n * 10;
            global[n].translationRotateScale(local[o], local[o + 1], local[o + 2],
                    local[o + 3], local[o + 4], local[o + 5], local[o + 6],
                    local[o + 7], local[o + 8], local[o + 9]);
            int parent = rig.node(n).parent();
            if (parent >= 0) global[parent].mul(global[n], global[n]);
        }
        return this;
    }

    /** The node's model-space matrix as of the last computeGlobals and subtree edits (live, not a copy). */
    public Matrix4f global(int node) { return global[node]; }

    /** Turns the node's subtree by angle radians about a model-space axis through the node's origin. */
    public void rotateSubtree(int node, float angle, float ax, float ay, float az) {
        Vector3f p = global[node].getTranslation(new Vector3f());
        transformSubtree(node, new Matrix4f().translation(p).rotate(angle, ax, ay, az)
                .translate(-p.x, -p.y, -p.z));
    }

    /** Scales the node's subtree uniformly about the node's origin; 0 shrinks it to that point. */
    public void scaleSubtree(int node, float scale) {
        Vector3f p = global[node].getTranslation(new Vector3f());
        transformSubtree(node, new Matrix4f().translation(p).scale(scale)
                .translate(-p.x, -p.y, -p.z));
    }

    /** Collapses every node outside root's subtree to a point at root's origin. */
    public void keepSubtree(int root) {
        keepSubtrees(new int[]{root}, root);
    }

    /**
     * Collapses every node outside the kept subtrees to a point at root's origin; negative entries
     * of keep are skipped.
     */
    public void keepSubtrees(int[] keep, int root) {
        boolean[] kept = new boolean[rig.nodeCount()];
        for (int k : keep) {
            if (k >= 0) kept[k] = true;
        }
        close(kept);
        Vector3f p = global[root].getTranslation(new Vector3f());
        for (int n = 0; n < kept.length; n++) {
            if (!kept[n]) global[n].scaling(0f).setTranslation(p);
        }
    }

    /** Per joint of the skin: global(joint) × its inverse bind matrix, 16 column-major floats each. */
    public void skinMatrices(RigAsset.Skin skin, float[] out) {
        Matrix4f m = new Matrix4f();
        for (int j = 0; j < skin.jointCount(); j++) {
            m.set(skin.inverseBindMatrices(), j * 16);
            global[skin.joints()[j]].mul(m, m).get(out, j * 16);
        }
    }

    private void transformSubtree(int root, Matrix4f m) {
        boolean[] in = new boolean[rig.nodeCount()];
        in[root] = true;
        close(in);
        for (int n = 0; n < in.length; n++) {
            if (in[n]) m.mul(global[n], global[n]);
        }
    }

    /** Extends a node set to the whole subtrees below its members. */
    private void close(boolean[] set) {
        for (int n : rig.evaluationOrder()) {
            int parent = rig.node(n).parent();
            if (parent >= 0 && set[parent]) set[n] = true;
        }
    }
}
