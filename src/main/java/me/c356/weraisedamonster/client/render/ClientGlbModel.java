/*
 * Prepares a rigged mesh for drawing and then draws it one primitive at a time. The constructor
 * does the per-model work once: it picks a render type and base colour for each primitive,
 * allocates scratch buffers, computes the rest pose and a skin radius, and maps every vertex to
 * the node whose light it uses. emitPrimitive takes a Pose, skins or rigidly transforms the
 * primitive's vertices into view space in the shared scratch arrays, and then writes one vertex
 * per index to a VertexConsumer. clipBounds lazily works out a padded box around a clip's node
 * positions and caches it under the clip name.
 */
package me.c356.weraisedamonster.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import me.c356.weraisedamonster.animation.AnimationClip;
import me.c356.weraisedamonster.animation.MeshAsset;
import me.c356.weraisedamonster.animation.Pose;
import me.c356.weraisedamonster.animation.RigAsset;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ClientGlbModel {

    private final String assetId;
    private final RigAsset rig;
    private final MeshAsset mesh;
    /**
     * One render type per primitive, in the same order as mesh.primitives(); the primitive index
     * is the key for every per-primitive array here.
     */
    private final RenderType[] primitiveRenderTypes;
    /**
     * Packed ARGB base colour per primitive, taken from the material's base colour factor, or
     * opaque white when there is no material.
     */
    private final int[] primitiveColors;
    /**
     * Scratch output of 3 floats per vertex, overwritten by each emitPrimitive call for that
     * primitive, so its contents only hold until the next call.
     */
    private final float[][] skinnedPositions;
    private final float[][] skinnedNormals;
    /**
     * One buffer per skin with 16 floats per joint, refilled by pose.skinMatrices on each skinned
     * emit.
     */
    private final float[][] skinMatrices;
    private final Pose restPose;
    /**
     * Largest distance from any vertex to its anchor (its dominant joint's bind position, or the
     * origin of an unskinned primitive); it pads clipBounds so the box covers geometry as well as
     * node origins.
     */
    private final float skinRadius;
    /** Per primitive, per vertex: the node that lights it (joint vertices ride the bone they weight most). */
    private final int[][] vertexLightNode;
    /**
     * Cache for clipBounds; guarded by the synchronized method that owns it.
     */
    private final Map<String, float[]> clipBounds = new HashMap<>();

    public ClientGlbModel(String assetId, RigAsset rig, MeshAsset mesh, List<Identifier> materialTextures) {
        this.assetId = assetId;
        this.rig = rig;
        this.mesh = mesh;
        List<MeshAsset.Primitive> prims = mesh.primitives();
        primitiveRenderTypes = new RenderType[prims.size()];
        primitiveColors = new int[prims.size()];
        skinnedPositions = new float[prims.size()][];
        skinnedNormals = new float[prims.size()][];
        for (int i = 0; i < prims.size(); i++) {
            MeshAsset.Primitive p = prims.get(i);
            // A negative material index means no material; such primitives and any with a null
            // texture entry are drawn with GlbRenderTypes.WHITE.
            Identifier tex = p.material() >= 0 ? materialTextures.get(p.material()) : null;
            primitiveRenderTypes[i] = GlbRenderTypes.glbSolid(tex == null ? GlbRenderTypes.WHITE : tex);
            float[] factor = p.material() >= 0
                    ? mesh.materials().get(p.material()).baseColorFactor()
                    : new float[] {1f, 1f, 1f, 1f};
            // The factor is stored as RGBA, but colorFromFloat takes alpha first, hence the
            // reordering.
            primitiveColors[i] = ARGB.colorFromFloat(factor[3], factor[0], factor[1], factor[2]);
            skinnedPositions[i] = new float[p.vertexCount() * 3];
            skinnedNormals[i] = new float[p.vertexCount() * 3];
        }
        // Each buffer is sized from the skin's joint count, so the skin matrices for skin s must
        // fit jointCount 4x4 matrices.
        skinMatrices = new float[rig.skins().length][];
        for (int s = 0; s < rig.skins().length; s++) {
            skinMatrices[s] = new float[rig.skins()[s].jointCount() * 16];
        }
        restPose = new Pose(rig).setRest().computeGlobals();
        // This must come after rig and mesh are assigned, because computeSkinRadius reads both.
        skinRadius = computeSkinRadius();
        vertexLightNode = new int[prims.size()][];
        for (int i = 0; i < prims.size(); i++) {
            MeshAsset.Primitive p = prims.get(i);
            int[] nodes = new int[p.vertexCount()];
            if (p.skinned()) {
                int[] joints = rig.skins()[p.skin()].joints();
                for (int v = 0; v < p.vertexCount(); v++) {
                    // Keep the joint slot with the largest weight. Because the comparison is
                    // strict, the first slot wins a tie. For example, weights {0.2, 0.5, 0.3, 0}
                    // pick slot 1.
                    int best = 0;
                    float bw = -1f;
                    for (int k = 0; k < 4; k++) {
                        if (p.weights()[v * 4 + k] > bw) {
                            bw = p.weights()[v * 4 + k];
                            best = p.joints()[v * 4 + k];
                        }
                    }
                    // best is an index into the skin's joint list, so it is mapped through
                    // joints[] to a rig node index.
                    nodes[v] = joints[best];
                }
            } else {
                // An unskinned primitive is lit entirely by the node it hangs from.
                Arrays.fill(nodes, p.node());
            }
            vertexLightNode[i] = nodes;
        }
    }

    /** The nodes whose light a renderer must sample for this model. */
    public Set<Integer> lightNodes() {
        // A TreeSet removes duplicate nodes and returns them in ascending order, so callers get a
        // stable order to fill nodeLight with.
        Set<Integer> out = new TreeSet<>();
        for (int[] nodes : vertexLightNode) for (int n : nodes) out.add(n);
        return out;
    }

    /**
     * For unskinned primitives, the radius is measured from the primitive's local origin. For
     * skinned ones, it is measured from the bind-pose position of each vertex's most-weighted
     * joint.
     */
    private float computeSkinRadius() {
        float r = 0f;
        Matrix4f inv = new Matrix4f();
        Vector3f jp = new Vector3f();
        for (MeshAsset.Primitive p : mesh.primitives()) {
            float[] pos = p.positions();
            if (!p.skinned()) {
                for (int v = 0; v < p.vertexCount(); v++) {
                    r = Math.max(r, (float) Math.sqrt(pos[v * 3] * pos[v * 3] + pos[v * 3 + 1] * pos[v * 3 + 1] + pos[v * 3 + 2] * pos[v * 3 + 2]));
                }
                continue;
            }
            RigAsset.Skin skin = rig.skins()[p.skin()];
            float[] jointPos = new float[skin.jointCount() * 3];
            for (int j = 0; j < skin.jointCount(); j++) {
                // Inverting the inverse bind matrix gives back the joint's bind transform, and its
                // translation is the joint's bind position.
                inv.set(skin.inverseBindMatrices(), j * 16).invert().getTranslation(jp);
                jointPos[j * 3] = jp.x;
                jointPos[j * 3 + 1] = jp.y;
                jointPos[j * 3 + 2] = jp.z;
            }
            for (int v = 0; v < p.vertexCount(); v++) {
                int best = 0;
                float bw = -1f;
                for (int k = 0; k < 4; k++) {
                    if (p.weights()[v * 4 + k] > bw) {
                        bw = p.weights()[v * 4 + k];
                        best = p.joints()[v * 4 + k];
                    }
                }
                float dx = pos[v * 3] - jointPos[best * 3];
                float dy = pos[v * 3 + 1] - jointPos[best * 3 + 1];
                float dz = pos[v * 3 + 2] - jointPos[best * 3 + 2];
                r = Math.max(r, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
            }
        }
        return r;
    }

    /**
     * Null and empty names share the "" key. Each name is computed once and the same array
     * instance is returned afterwards. The layout is {minX, minY, minZ, maxX, maxY, maxZ}.
     */
    public synchronized float[] clipBounds(String clipName) {
        return clipBounds.computeIfAbsent(clipName == null ? "" : clipName, name -> {
            float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                    -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            Pose pose = new Pose(rig);
            // Empty or unknown clip names fall back to the rest pose, which is sampled exactly
            // once.
            AnimationClip clip = name.isEmpty() || !rig.hasClip(name) ? null : rig.clip(name);
            float dur = clip == null ? 0f : clip.duration();
            Vector3f v = new Vector3f();
            // Samples are taken every 0.1 of clip time. The 1e-4 slack keeps a last step that
            // float accumulation pushes just past dur. For example, with dur 0.35 the samples are
            // t = 0, 0.1, 0.2 and 0.3, and the loop stops at t = 0.4, so the end frame itself is
            // not sampled.
            for (float t = 0f; t <= dur + 1e-4f; t += 0.1f) {
                if (clip == null) pose.setRest().computeGlobals();
                else pose.sample(clip, Math.min(t, dur)).computeGlobals();
                for (int n = 0; n < rig.nodeCount(); n++) {
                    // Only node origins are measured here; the mesh surface is covered by the
                    // skinRadius padding below.
                    pose.global(n).getTranslation(v);
                    b[0] = Math.min(b[0], v.x);
                    b[1] = Math.min(b[1], v.y);
                    b[2] = Math.min(b[2], v.z);
                    b[3] = Math.max(b[3], v.x);
                    b[4] = Math.max(b[4], v.y);
                    b[5] = Math.max(b[5], v.z);
                }
                if (clip == null) break;
            }
            for (int i = 0; i < 3; i++) {
                b[i] -= skinRadius;
                b[i + 3] += skinRadius;
            }
            return b;
        });
    }

    public String assetId() {
        return assetId;
    }

    public RigAsset rig() {
        return rig;
    }

    public MeshAsset mesh() {
        return mesh;
    }

    public Pose restPose() {
        return restPose;
    }

    public int primitiveCount() {
        return primitiveRenderTypes.length;
    }

    public RenderType renderType(int primitive) {
        return primitiveRenderTypes[primitive];
    }

    /** One light sample for the whole model, for static props. */
    public void emitPrimitive(int primIndex, VertexConsumer out, Matrix4f toView, Pose pose, int light, int overlay, float brightness) {
        // A null nodeLight makes every vertex use the single light value.
        emitPrimitive(primIndex, out, toView, pose, null, light, overlay, brightness);
    }

    public void emitPrimitive(int primIndex, VertexConsumer out, Matrix4f toView, Pose pose, int[] nodeLight, int light, int overlay, float brightness) {
        // This uses GlbFx.NONE, which supplies the alpha, haze and hidden-node behaviour when no
        // effect is wanted.
        emitPrimitive(primIndex, out, toView, pose, nodeLight, light, brightness, GlbFx.NONE);
    }

    public void emitPrimitive(int primIndex, VertexConsumer out, Matrix4f toView, Pose pose, int[] nodeLight, int light, float brightness, GlbFx fx) {
        emitPrimitive(primIndex, out, toView, pose, nodeLight, light, brightness, fx, 0f);
    }

    /**
     * First fills the scratch position and normal arrays for every vertex of the primitive, then
     * walks the index list to emit vertices, so a shared vertex is transformed once but written
     * once for each index that references it.
     */
    public void emitPrimitive(int primIndex, VertexConsumer out, Matrix4f toView, Pose pose, int[] nodeLight, int light, float brightness, GlbFx fx, float tint) {
        MeshAsset.Primitive p = mesh.primitives().get(primIndex);
        float[] outPos = skinnedPositions[primIndex];
        float[] outNrm = skinnedNormals[primIndex];
        float[] pos = p.positions();
        float[] nrm = p.normals();
        int vc = p.vertexCount();

        if (p.skinned()) {
            float[] sm = skinMatrices[p.skin()];
            // The pose writes this skin's joint matrices into the reused buffer for that skin.
            pose.skinMatrices(rig.skins()[p.skin()], sm);
            Matrix4f tmp = new Matrix4f();
            Matrix4f res = new Matrix4f();
            int joints = sm.length / 16;
            float[] combined = new float[joints * 16];
            float[] normals = new float[joints * 16];
            for (int j = 0; j < joints; j++) {
                tmp.set(sm, j * 16);
                // Multiplying toView into each joint matrix once here means the vertex loop below
                // needs only one matrix per weight.
                toView.mul(tmp, res);
                res.get(combined, j * 16);
                // combined is copied out before normal() is called, because normal() overwrites
                // res with its normal matrix; the normal matrix keeps normals correct under
                // non-uniform scale.
                res.normal().get(normals, j * 16);
            }
            int[] jidx = p.joints();
            float[] w = p.weights();
            for (int v = 0; v < vc; v++) {
                float px = pos[v * 3], py = pos[v * 3 + 1], pz = pos[v * 3 + 2];
                // A primitive without normals gets +Y for every vertex.
                float nx = nrm == null ? 0 : nrm[v * 3], ny = nrm == null ? 1 : nrm[v * 3 + 1], nz = nrm == null ? 0 : nrm[v * 3 + 2];
                float rx = 0, ry = 0, rz = 0, qx = 0, qy = 0, qz = 0;
                for (int k = 0; k < 4; k++) {
                    float wk = w[v * 4 + k];
                    if (wk == 0f) continue;
                    // Each matrix is column-major, so the entries are read down columns at o, o+4
                    // and o+8, and the translation sits at o+12 to o+14.
                    int o = jidx[v * 4 + k] * 16;
                    float m00 = combined[o], m01 = combined[o + 1], m02 = combined[o + 2];
                    float m10 = combined[o + 4], m11 = combined[o + 5], m12 = combined[o + 6];
                    float m20 = combined[o + 8], m21 = combined[o + 9], m22 = combined[o + 10];
                    // Linear blend skinning adds up each joint's transform of the vertex, scaled
                    // by that joint's weight.
                    rx += wk * (m00 * px + m10 * py + m20 * pz + combined[o + 12]);
                    ry += wk * (m01 * px + m11 * py + m21 * pz + combined[o + 13]);
                    rz += wk * (m02 * px + m12 * py + m22 * pz + combined[o + 14]);
                    qx += wk * (normals[o] * nx + normals[o + 4] * ny + normals[o + 8] * nz);
                    qy += wk * (normals[o + 1] * nx + normals[o + 5] * ny + normals[o + 9] * nz);
                    qz += wk * (normals[o + 2] * nx + normals[o + 6] * ny + normals[o + 10] * nz);
                }
                outPos[v * 3] = rx;
                outPos[v * 3 + 1] = ry;
                outPos[v * 3 + 2] = rz;
                float len = (float) Math.sqrt(qx * qx + qy * qy + qz * qz);
                // Near-zero normals are left unnormalised to avoid dividing by zero.
                if (len > 1e-8f) {
                    qx /= len;
                    qy /= len;
                    qz /= len;
                }
                outNrm[v * 3] = qx;
                outNrm[v * 3 + 1] = qy;
                outNrm[v * 3 + 2] = qz;
            }
        } else {
            // An unskinned primitive moves rigidly with its node, so a single combined matrix
            // serves all of its vertices.
            Matrix4f m = new Matrix4f(toView).mul(pose.global(p.node()));
            // A copy is used because normal() changes the matrix it is called on, and m is still
            // needed for positions.
            Matrix4f nm = new Matrix4f(m).normal();
            for (int v = 0; v < vc; v++) {
                float px = pos[v * 3], py = pos[v * 3 + 1], pz = pos[v * 3 + 2];
                outPos[v * 3] = m.m00() * px + m.m10() * py + m.m20() * pz + m.m30();
                outPos[v * 3 + 1] = m.m01() * px + m.m11() * py + m.m21() * pz + m.m31();
                outPos[v * 3 + 2] = m.m02() * px + m.m12() * py + m.m22() * pz + m.m32();
                float nx = nrm == null ? 0 : nrm[v * 3], ny = nrm == null ? 1 : nrm[v * 3 + 1], nz = nrm == null ? 0 : nrm[v * 3 + 2];
                float qx = nm.m00() * nx + nm.m10() * ny + nm.m20() * nz;
                float qy = nm.m01() * nx + nm.m11() * ny + nm.m21() * nz;
                float qz = nm.m02() * nx + nm.m12() * ny + nm.m22() * nz;
                float len = (float) Math.sqrt(qx * qx + qy * qy + qz * qz);
                if (len > 1e-8f) {
                    qx /= len;
                    qy /= len;
                    qz /= len;
                }
                outNrm[v * 3] = qx;
                outNrm[v * 3 + 1] = qy;
                outNrm[v * 3 + 2] = qz;
            }
        }

        int base = primitiveColors[primIndex];
        // Scaling is skipped at full brightness, which leaves the base colour exact.
        int color = brightness >= 0.999f ? base : ARGB.scaleRGB(base, brightness);
        int alpha = fx.alphaByte();
        boolean perVertex = fx.perVertex();
        boolean[] hidden = fx.hiddenNodes();
        int flatHaze = fx.hazeAt(0f);
        // The tint byte goes into the upper 16 bits of the packed overlay value, and the haze
        // fills the lower 16.
        int tintBits = fx.tintByte(tint) << 16;
        float[] uv = p.uv0();
        float[] col = p.color0();
        int[] idx = p.indices();
        int[] lightNode = vertexLightNode[primIndex];
        for (int i : idx) {
            int c = color;
            // Per-vertex light looks up the node chosen in the constructor, so vertices on
            // different bones can be lit differently.
            int vl = nodeLight == null ? light : nodeLight[lightNode[i]];
            if (col != null) {
                int vc4 = ARGB.colorFromFloat(col[i * 4 + 3], col[i * 4], col[i * 4 + 1], col[i * 4 + 2]);
                // The vertex colour in color0 (RGBA floats) is multiplied into the material
                // colour.
                c = ARGB.multiply(color, vc4);
            }
            // The fade height uses the untransformed model-space y, so alpha and haze stay fixed
            // to the mesh whatever the pose.
            float by = pos[i * 3 + 1];
            int a = perVertex ? fx.alphaAt(by) : alpha;
            if (hidden != null && hidden[lightNode[i]]) a = 0;
            // This replaces the alpha of c, overriding any alpha that came from the material or
            // vertex colour.
            c = ARGB.color(a, c);
            int haze = perVertex ? fx.hazeAt(by) : flatHaze;
            out.addVertex(outPos[i * 3], outPos[i * 3 + 1], outPos[i * 3 + 2], c,
                    uv == null ? 0 : uv[i * 2], uv == null ? 0 : uv[i * 2 + 1], haze & 0xFFFF | tintBits, vl,
                    outNrm[i * 3], outNrm[i * 3 + 1], outNrm[i * 3 + 2]);
        }
    }
}
