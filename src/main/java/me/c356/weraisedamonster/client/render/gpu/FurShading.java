package me.c356.weraisedamonster.client.render.gpu;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import me.c356.weraisedamonster.animation.MeshAsset;
import me.c356.weraisedamonster.animation.RigAsset;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * CPU preprocessing for strand fur.
 *
 * Splits the skinned mesh topologically into connected components and
 * classifies fur components (small, flat, and not dominated by bare-skin
 * joints such as toes, feet, beak, eyes, tags, crest). For those it:
 *
 *   - sets the fur weight to 1 and the along-strand t into [0,1]
 *   - measures each vertex's radial offset from the nearest bone segment
 *     around its dominant joint, picking root (nearest) and tip (farthest)
 *   - replaces normals with a smoothed root-normal leaned toward the strand
 *     direction
 */
public final class FurShading {

    /** Components above this vertex count are never strands. */
    static final int MAX_STRAND_VERTS = 64;
    /** Grid cell size for root-normal averaging (model units). */
    static final float SMOOTH_CELL = 0.04f;
    /** Mean longest-edge² / (2·area) over a component's triangles above which
     *  the component counts as flat fur. */
    static final float MIN_MEAN_ASPECT = 4.0f;

    /**
     * furWeight is 1 on fur vertices and 0 elsewhere, furT lies in [0,1], and strands counts the
     * fur components.
     */
    public record Result(float[] normals, float[] furWeight, float[] furT, int strands) {}

    private FurShading() {}

    public static Result compute(RigAsset rig, MeshAsset.Primitive p) {
        int vc = p.vertexCount();
        float[] pos = p.positions();
        int[] idx = p.indices();
        // Works on a copy so the primitive's normals stay untouched. A mesh without normals gets
        // zero normals on its non-fur vertices.
        float[] outN = p.normals() != null ? p.normals().clone() : new float[vc * 3];
        float[] weight = new float[vc];
        float[] tAlong = new float[vc];
        // An unskinned mesh or one without indices gets no fur and keeps its original normals.
        if (!p.skinned() || idx.length == 0) return new Result(outN, weight, tAlong, 0);

        // --- connected components via union-find over triangle edges ---
        int[] parent = new int[vc];
        for (int i = 0; i < vc; i++) parent[i] = i;
        for (int t = 0; t < idx.length; t += 3) {
            union(parent, idx[t], idx[t + 1]);
            union(parent, idx[t], idx[t + 2]);
        }
        int[] comp = new int[vc];
        Map<Integer, Integer> compIndex = new HashMap<>();
        for (int i = 0; i < vc; i++) {
            int r = find(parent, i);
            Integer ci = compIndex.get(r);
            // Component ids are dense and numbered in order of each component's first vertex.
            if (ci == null) { ci = compIndex.size(); compIndex.put(r, ci); }
            comp[i] = ci;
        }
        int nc = compIndex.size();
        int[] size = new int[nc];
        for (int i = 0; i < vc; i++) size[comp[i]]++;

        // per-component mean edge-aspect over its triangles
        double[] aspSum = new double[nc];
        int[] triCount = new int[nc];
        for (int t = 0; t < idx.length; t += 3) {
            int a = idx[t], b = idx[t + 1], c = idx[t + 2];
            float ab = dist(pos, a, b), bc = dist(pos, b, c), ca = dist(pos, c, a);
            float longest = Math.max(ab, Math.max(bc, ca));
            float area2 = crossLen(pos, a, b, c); // 2·area
            // Aspect is longest² / (2·area). An equilateral unit triangle scores about 1.15, and a
            // 1 × 0.1 sliver about 10. The 1e-12 stops a degenerate triangle from dividing by
            // zero; such a triangle scores very large instead. Charging the whole triangle to
            // comp[a] is enough because its three vertices were unioned into one component.
            aspSum[comp[a]] += (longest * longest) / (area2 + 1e-12f);
            triCount[comp[a]]++;
        }

        // vertices dominated by bare-skin joints (toes, feet, lower legs, beak,
        // eyes, pupils, tags, crest, throat) vote their component out of fur
        RigAsset.Skin skin = rig.skins()[p.skin()];
        int jc = skin.jointCount();
        boolean[] bareJoint = new boolean[jc];
        for (int j = 0; j < jc; j++) {
            String name = rig.node(skin.joints()[j]).name();
            if (name != null && (name.startsWith("toe_") || name.startsWith("foot_")
                    || name.startsWith("leg_lower_") || name.startsWith("beak_")
                    || name.startsWith("eye") || name.startsWith("pupil")
                    || name.startsWith("tag") || name.startsWith("crest")
                    || name.equals("throat"))) bareJoint[j] = true;
        }
        int[] bareVotes = new int[nc];
        // Joint values from the primitive are used directly as skin-local indices, so they must
        // lie in [0, jc).
        for (int v = 0; v < vc; v++) if (bareJoint[dominantJoint(p, v)]) bareVotes[comp[v]]++;

        // --- classify fur components ---
        boolean[] fur = new boolean[nc];
        int strands = 0;
        for (int ci = 0; ci < nc; ci++) {
            fur[ci] = size[ci] <= MAX_STRAND_VERTS && triCount[ci] > 0
                    && (aspSum[ci] / triCount[ci]) > MIN_MEAN_ASPECT
                    && bareVotes[ci] * 2 < size[ci];
            if (fur[ci]) strands++;
        }
        // With no fur components, the bone projection work is skipped.
        if (strands == 0) return new Result(outN, weight, tAlong, 0);

        // --- joint bind positions and parent links, for projecting vertices
        // onto bone segments ---
        float[] jp = new float[jc * 3];
        Matrix4f inv = new Matrix4f();
        Vector3f tmp = new Vector3f();
        for (int j = 0; j < jc; j++) {
            // Inverting the inverse bind matrix gives the joint's bind-pose transform. Its
            // translation is the joint's position in the mesh's model space.
            inv.set(skin.inverseBindMatrices(), j * 16).invert().getTranslation(tmp);
            jp[j * 3] = tmp.x; jp[j * 3 + 1] = tmp.y; jp[j * 3 + 2] = tmp.z;
        }
        Map<Integer, Integer> jointOfNode = new HashMap<>();
        for (int j = 0; j < jc; j++) jointOfNode.put(skin.joints()[j], j);
        int[] jointParent = new int[jc];
        for (int j = 0; j < jc; j++) {
            int node = rig.node(skin.joints()[j]).parent();
            Integer pj = node >= 0 ? jointOfNode.get(node) : null;
            jointParent[j] = pj == null ? -1 : pj;
        }

        float[] radial = new float[vc * 3];
        float[] radialLen = new float[vc];
        float[] closest = new float[3];
        for (int v = 0; v < vc; v++) {
            if (!fur[comp[v]]) continue;
            int dj = dominantJoint(p, v);
            float best = Float.MAX_VALUE, bx = 0, by = 0, bz = 0;
            for (int j = 0; j < jc; j++) {
                // candidate segments: the dominant joint, its children and its
                // parent, each paired with its own parent joint
                if (j != dj && jointParent[j] != dj && jointParent[dj] != j) continue;
                int pj = jointParent[j];
                // A joint with no parent in the skin is paired with itself, so its segment shrinks
                // to the joint's position.
                closestOnSegment(pos, v, jp, j, pj < 0 ? j : pj, closest);
                float dx = pos[v * 3] - closest[0];
                float dy = pos[v * 3 + 1] - closest[1];
                float dz = pos[v * 3 + 2] - closest[2];
                float d = dx * dx + dy * dy + dz * dz;
                if (d < best) { best = d; bx = dx; by = dy; bz = dz; }
            }
            float len = (float) Math.sqrt(best);
            radialLen[v] = len;
            if (len > 1e-6f) {
                radial[v * 3] = bx / len; radial[v * 3 + 1] = by / len; radial[v * 3 + 2] = bz / len;
            } else {
                // A vertex on the bone axis has no usable direction, so +Y is used instead.
                radial[v * 3 + 1] = 1; // vertex on the bone axis: fall back to +Y
            }
        }

        // per-component root = lowest-radial vertex, tip = highest
        int[] root = new int[nc];
        int[] tip = new int[nc];
        Arrays.fill(root, -1);
        Arrays.fill(tip, -1);
        for (int v = 0; v < vc; v++) {
            int ci = comp[v];
            if (!fur[ci]) continue;
            // Strict comparisons mean that on ties the lowest-numbered vertex stays root or tip.
            if (root[ci] < 0 || radialLen[v] < radialLen[root[ci]]) root[ci] = v;
            if (tip[ci] < 0 || radialLen[v] > radialLen[tip[ci]]) tip[ci] = v;
        }

        // smooth root-normal field: radial directions averaged over nearby roots
        Map<Long, float[]> grid = new HashMap<>();
        for (int ci = 0; ci < nc; ci++) {
            if (!fur[ci]) continue;
            int r = root[ci];
            long k = cellKey(pos[r * 3], pos[r * 3 + 1], pos[r * 3 + 2], 0, 0, 0);
            float[] acc = grid.computeIfAbsent(k, x -> new float[3]);
            acc[0] += radial[r * 3]; acc[1] += radial[r * 3 + 1]; acc[2] += radial[r * 3 + 2];
        }
        // component averaged normal + strand dir (root→tip)
        float[] compNormal = new float[nc * 3];
        float[] compDir = new float[nc * 3];
        for (int ci = 0; ci < nc; ci++) {
            if (!fur[ci]) continue;
            int r = root[ci];
            float sx = 0, sy = 0, sz = 0;
            // Sums the root's own cell and its 26 neighbours. This always includes the component's
            // own radial, so the sum is zero only when contributions cancel.
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        float[] acc = grid.get(cellKey(pos[r * 3], pos[r * 3 + 1], pos[r * 3 + 2], dx, dy, dz));
                        if (acc != null) { sx += acc[0]; sy += acc[1]; sz += acc[2]; }
                    }
            float l = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            // If the neighbouring radials cancel out, the component's own root radial is used
            // instead.
            if (l < 1e-6f) { sx = radial[r * 3]; sy = radial[r * 3 + 1]; sz = radial[r * 3 + 2]; l = 1f; }
            compNormal[ci * 3] = sx / l; compNormal[ci * 3 + 1] = sy / l; compNormal[ci * 3 + 2] = sz / l;
            int tv = tip[ci];
            float tx = pos[tv * 3] - pos[r * 3];
            float ty = pos[tv * 3 + 1] - pos[r * 3 + 1];
            float tz = pos[tv * 3 + 2] - pos[r * 3 + 2];
            float tl = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
            // When root and tip coincide, compDir stays zero, so the strand gets no lean.
            if (tl > 1e-6f) {
                compDir[ci * 3] = tx / tl; compDir[ci * 3 + 1] = ty / tl; compDir[ci * 3 + 2] = tz / tl;
            }
        }

        for (int v = 0; v < vc; v++) {
            int ci = comp[v];
            if (!fur[ci]) continue;
            int r = root[ci];
            int tv = tip[ci];
            float span = radialLen[tv] - radialLen[r];
            // components with no radial span get t = 1 everywhere
            float t = span > 1e-5f ? (radialLen[v] - radialLen[r]) / span : 1f;
            t = Math.max(0, Math.min(1, t));
            // lean the averaged normal toward the strand direction, more toward the tip
            float nx = compNormal[ci * 3] + compDir[ci * 3] * 0.25f * t;
            float ny = compNormal[ci * 3 + 1] + compDir[ci * 3 + 1] * 0.25f * t;
            float nz = compNormal[ci * 3 + 2] + compDir[ci * 3 + 2] * 0.25f * t;
            // compNormal has unit length and the lean adds at most 0.25, so l is at least 0.75 and
            // never zero.
            float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            outN[v * 3] = nx / l; outN[v * 3 + 1] = ny / l; outN[v * 3 + 2] = nz / l;
            weight[v] = 1f;
            tAlong[v] = t;
        }
        return new Result(outN, weight, tAlong, strands);
    }

    /** Spatial-hash key for a position + cell offset. */
    private static long cellKey(float x, float y, float z, int dx, int dy, int dz) {
        long ix = (long) Math.floor(x / SMOOTH_CELL) + dx + 0x100000L;
        long iy = (long) Math.floor(y / SMOOTH_CELL) + dy + 0x100000L;
        long iz = (long) Math.floor(z / SMOOTH_CELL) + dz + 0x100000L;
        // Packs three 21-bit cell indices into one key. The 0x100000 bias keeps each index
        // non-negative while it stays within ±2^20 cells, about ±41943 model units at 0.04 per
        // cell. For example, x = -0.05 gives floor(-1.25) = -2, which becomes ix = 0x100000 - 2.
        return (ix << 42) | (iy << 21) | iz;
    }

    private static int dominantJoint(MeshAsset.Primitive p, int v) {
        int best = p.joints()[v * 4];
        float bw = -1;
        for (int k = 0; k < 4; k++) {
            // Starting from -1 means slot 0 wins even when all weights are zero, and the earlier
            // slot wins on ties.
            if (p.weights()[v * 4 + k] > bw) { bw = p.weights()[v * 4 + k]; best = p.joints()[v * 4 + k]; }
        }
        return best;
    }

    /** Closest point on segment a-b (joint positions) to vertex v → out[0..2]. */
    private static void closestOnSegment(float[] pos, int v, float[] jp, int a, int b, float[] out) {
        float ax = jp[a * 3], ay = jp[a * 3 + 1], az = jp[a * 3 + 2];
        float bx = jp[b * 3] - ax, by = jp[b * 3 + 1] - ay, bz = jp[b * 3 + 2] - az;
        float len2 = bx * bx + by * by + bz * bz;
        float t = 0;
        // A zero-length segment returns its start joint.
        if (len2 > 1e-10f) {
            t = ((pos[v * 3] - ax) * bx + (pos[v * 3 + 1] - ay) * by + (pos[v * 3 + 2] - az) * bz) / len2;
            t = Math.max(0, Math.min(1, t));
        }
        out[0] = ax + bx * t; out[1] = ay + by * t; out[2] = az + bz * t;
    }

    private static float dist(float[] p, int a, int b) {
        float dx = p[a * 3] - p[b * 3], dy = p[a * 3 + 1] - p[b * 3 + 1], dz = p[a * 3 + 2] - p[b * 3 + 2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static float crossLen(float[] p, int a, int b, int c) {
        float ux = p[b * 3] - p[a * 3], uy = p[b * 3 + 1] - p[a * 3 + 1], uz = p[b * 3 + 2] - p[a * 3 + 2];
        float vx = p[c * 3] - p[a * 3], vy = p[c * 3 + 1] - p[a * 3 + 1], vz = p[c * 3 + 2] - p[a * 3 + 2];
        float cx = uy * vz - uz * vy, cy = uz * vx - ux * vz, cz = ux * vy - uy * vx;
        return (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
    }

    private static int find(int[] parent, int x) {
        // Path halving: each visited node is re-pointed to its grandparent.
        while (parent[x] != x) { parent[x] = parent[parent[x]]; x = parent[x]; }
        return x;
    }

    private static void union(int[] parent, int a, int b) {
        int ra = find(parent, a), rb = find(parent, b);
        if (ra != rb) parent[rb] = ra;
    }
}
