package me.c356.weraisedamonster.client.render.gpu;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import me.c356.weraisedamonster.animation.MeshAsset;
import me.c356.weraisedamonster.animation.Pose;
import me.c356.weraisedamonster.animation.RigAsset;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

/**
 * A GLB mesh on the GPU: one interleaved vertex buffer and one index buffer,
 * optionally shared with a model of identical geometry.
 *
 * <p>The palette (up to {@value GlbPipelines#MAX_JOINTS} slots) holds the skin's
 * joint matrices first, then one slot per non-skinned node. Non-skinned
 * vertices carry their node's palette slot, so no vertex data is per-pose.
 */
public final class GpuGlbModel implements AutoCloseable {
    /** One draw: an index range, the node it belongs to and its material. */
    public record Primitive(String nodeName, int firstIndex, int indexCount, int material) {
    }

    /** A mesh staged in native host memory, not yet uploaded. The geometry
     *  hash travels with it so upload can share buffers between twins. */
    public record Staged(ByteBuffer vertices, ByteBuffer indices, int vertexCount,
                         List<Primitive> primitives, int[] paletteNodes, int skin,
                         long geometryHash, int furStrands) implements AutoCloseable {

        /**
         * Each buffer is freed on every call, so close must run exactly once, and the ByteBuffers
         * must not be read afterwards.
         */
        @Override
        public void close() {
            // memAlloc'd buffers are not garbage collected; free them explicitly.
            if (vertices != null) MemoryUtil.memFree(vertices);
            if (indices != null) MemoryUtil.memFree(indices);
        }
    }

    private final String assetId;
    private final RigAsset rig;
    private final GpuBuffer vertexBuffer;
    private final GpuBuffer indexBuffer;
    /** False when upload shared the buffers of a geometry-twin's model. */
    private final boolean ownsBuffers;
    private final List<Primitive> primitives;
    /** Per-material texture; materials outside the list map to null. */
    private final List<Identifier> materialTextures;
    /** Extra palette slots for non-skinned nodes, in slot order; the
     *  rig's skin occupies the first {@code joints.length} slots. */
    private final int[] paletteNodes;
    private final int skin;
    private final int paletteSize;
    private final int vertexCount;
    private final long geometryHash;

    /**
     * Scratch matrices reused by palette, so one instance must not fill two palettes at once.
     */
    private final Matrix4f tmp = new Matrix4f();
    private final Matrix4f ibm = new Matrix4f();

    private GpuGlbModel(String assetId, RigAsset rig, GpuBuffer vertexBuffer, GpuBuffer indexBuffer,
                        boolean ownsBuffers, List<Primitive> primitives, List<Identifier> materialTextures,
                        int[] paletteNodes, int skin, int vertexCount, long geometryHash) {
        this.assetId = assetId;
        this.rig = rig;
        this.vertexBuffer = vertexBuffer;
        this.indexBuffer = indexBuffer;
        this.ownsBuffers = ownsBuffers;
        this.primitives = List.copyOf(primitives);
        this.materialTextures = materialTextures;
        this.paletteNodes = paletteNodes;
        this.skin = skin;
        // The slot count matches palette's output. For example, a 60-joint skin plus 3 rigid nodes
        // gives 63 slots, so out needs 63 × 16 = 1008 floats. Without a skin, only the rigid nodes
        // count.
        this.paletteSize = (skin >= 0 ? rig.skins()[skin].jointCount() : 0) + paletteNodes.length;
        this.vertexCount = vertexCount;
        this.geometryHash = geometryHash;
    }

    /**
     * Stage the mesh on the CPU: collect palette nodes, interleave the vertex
     * data and concatenate all primitives' indices into one index buffer.
     */
    public static Staged stage(RigAsset rig, MeshAsset mesh) {
        // Default staging bakes no fur: FurData stays zero and mesh normals are used as given.
        return stage(rig, mesh, false);
    }

    /**
     * @param furShading bake fur shading ({@code FurShading}) into the normal
     *                   stream and the {@code FurData} channels of skinned
     *                   {@code _body} primitives; with {@code false} the
     *                   FurData channels are all zero.
     */
    public static Staged stage(RigAsset rig, MeshAsset mesh, boolean furShading) {
        // The first pass only sizes the buffers and lays out the palette. Rigid nodes are
        // deduplicated in first-seen order, which fixes their slot order. A second, different skin
        // index is rejected.
        int skin = -1;
        List<Integer> extraNodes = new ArrayList<>();
        int vc = 0;
        int ic = 0;
        for (MeshAsset.Primitive p : mesh.primitives()) {
            if (p.skinned()) {
                if (skin >= 0 && skin != p.skin()) {
                    throw new IllegalArgumentException("[" + rig.assetId() + "] more than one skin per model is not supported");
                }
                skin = p.skin();
            } else if (!extraNodes.contains(p.node())) {
                extraNodes.add(p.node());
            }
            vc += p.vertexCount();
            ic += p.indices().length;
        }
        int jointCount = skin >= 0 ? rig.skins()[skin].jointCount() : 0;
        // Joint indices and rigid slots are both written as one unsigned byte per vertex, and the
        // palette is capped at MAX_JOINTS. An oversized palette is therefore rejected before any
        // native memory is allocated.
        if (jointCount + extraNodes.size() > GlbPipelines.MAX_JOINTS) {
            throw new IllegalArgumentException("[" + rig.assetId() + "] palette "
                    + (jointCount + extraNodes.size()) + " > " + GlbPipelines.MAX_JOINTS);
        }

        int stride = GlbPipelines.SKINNED_FORMAT.getVertexSize();
        // Native memory, little-endian as the GPU reads it.
        ByteBuffer vb = MemoryUtil.memAlloc(vc * stride).order(ByteOrder.LITTLE_ENDIAN);
        // Indices are stored as 32-bit ints, four bytes each, so the combined vertex count of all
        // primitives may exceed 65535.
        ByteBuffer ib = MemoryUtil.memAlloc(ic * 4).order(ByteOrder.LITTLE_ENDIAN);
        List<Primitive> prims = new ArrayList<>();
        // Seed of the geometry hash. Upload compares this hash and the vertex count to detect
        // twins.
        long hash = 1125899906842597L;
        int baseVertex = 0;
        int firstIndex = 0;
        int strands = 0;

        try {
        for (MeshAsset.Primitive p : mesh.primitives()) {
            float[] pos = p.positions();
            float[] nrm = p.normals();
            float[] uv = p.uv0();
            int[] joints = p.joints();
            float[] weights = p.weights();
            // Rigid primitives get slot jointCount plus their position in extraNodes; with 60
            // joints, the third extra node uses slot 62. Skinned primitives use -1 and keep their
            // own joint indices.
            int slot = p.skinned() ? -1 : jointCount + extraNodes.indexOf(p.node());
            // Fur is computed only for skinned primitives on nodes named *_body.
            String primNode = rig.node(p.node()).name();
            boolean bodyPrim = primNode != null && primNode.endsWith("_body");
            // Fur replaces this primitive's normal stream and adds its strand count to the staged
            // total.
            FurShading.Result fur = furShading && p.skinned() && bodyPrim
                    ? FurShading.compute(rig, p) : null;
            if (fur != null) {
                nrm = fur.normals();
                strands += fur.strands();
            }

            for (int v = 0; v < p.vertexCount(); v++) {
                vb.putFloat(pos[v * 3]).putFloat(pos[v * 3 + 1]).putFloat(pos[v * 3 + 2]);
                vb.putFloat(uv == null ? 0f : uv[v * 2]).putFloat(uv == null ? 0f : uv[v * 2 + 1]);
                float nx = nrm == null ? 0f : nrm[v * 3];
                // A primitive without normals gets (0, 1, 0) for every vertex.
                float ny = nrm == null ? 1f : nrm[v * 3 + 1];
                float nz = nrm == null ? 0f : nrm[v * 3 + 2];
                // The fourth byte pads the RGBA8_SNORM normal attribute.
                vb.put(snorm8(nx)).put(snorm8(ny)).put(snorm8(nz)).put((byte) 0);
                if (slot < 0) {
                    // Joint indices above 127 wrap to negative bytes, but the RGBA8_UINT attribute
                    // reads them unsigned: joint 150 is stored as -106 and read as 150.
                    for (int k = 0; k < 4; k++) vb.put((byte) joints[v * 4 + k]);
                    // Weights are clamped to [0, 1] and scaled to 16-bit unorm. For example, 0.5
                    // becomes 32768, which the short cast stores as 0x8000 and the GPU reads back
                    // as about 0.5. No renormalisation happens here.
                    for (int k = 0; k < 4; k++) vb.putShort((short) Math.round(Math.max(0f, Math.min(1f, weights[v * 4 + k])) * 65535f));
                } else {
                    // Rigid: the node's palette slot with full weight.
                    vb.put((byte) slot).put((byte) 0).put((byte) 0).put((byte) 0);
                    vb.putShort((short) 65535).putShort((short) 0).putShort((short) 0).putShort((short) 0);
                }
                // FurData: full fur flag and the strand parameter t for fur
                // vertices, all zero otherwise.
                if (fur != null && fur.furWeight()[v] > 0f) {
                    // The strand parameter t maps onto 0-255; t = 0.5 rounds 127.5 up to 128.
                    vb.put((byte) 0xFF)
                            .put((byte) Math.round(fur.furT()[v] * 255f))
                            .put((byte) 0).put((byte) 0);
                } else {
                    vb.put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0);
                }
                // Every byte of each interleaved vertex, plus the primitive-local indices, feeds
                // the hash.
                for (int b = vb.position() - stride; b < vb.position(); b++) hash = hash * 31 + vb.get(b);
            }
            for (int idx : p.indices()) {
                // Each index is shifted past the vertices of earlier primitives, so all primitives
                // share one vertex buffer. Each Primitive's firstIndex and indexCount address its
                // slice of the shared index buffer.
                ib.putInt(idx + baseVertex);
                hash = hash * 17 + idx;
            }
            String nodeName = rig.node(p.node()).name();
            // A nameless node is recorded as an empty string, never null.
            prims.add(new Primitive(nodeName == null ? "" : nodeName, firstIndex, p.indices().length, p.material()));
            baseVertex += p.vertexCount();
            firstIndex += p.indices().length;
        }
        } catch (RuntimeException | Error e) {
            MemoryUtil.memFree(vb);
            MemoryUtil.memFree(ib);
            throw e;
        }
        // flip sets the limit to the bytes written and the position to 0, so upload reads exactly
        // the staged data.
        vb.flip();
        ib.flip();
        int[] nodes = extraNodes.stream().mapToInt(Integer::intValue).toArray();
        return new Staged(vb, ib, vc, prims, nodes, skin, hash, strands);
    }

    /**
     * Clamps, then rounds: 1 gives 127, -1 gives -127, and 0.5 gives 64 (63.5 rounds up).
     */
    private static byte snorm8(float f) {
        return (byte) Math.round(Math.max(-1f, Math.min(1f, f)) * 127f);
    }

    /**
     * Upload is device work (render thread), staging is not. Geometry twins
     * alias the buffers of the already-uploaded {@code shareFrom} instead of
     * uploading their own.
     */
    public static GpuGlbModel upload(String assetId, RigAsset rig, Staged staged,
                                     List<Identifier> materialTextures, GpuGlbModel shareFrom) {
        // A twin needs an equal hash and vertex count. Its primitives, material textures and
        // palette nodes still come from staged; only the two buffers are shared. The twin does not
        // own them, so they stay valid only while shareFrom is open.
        if (shareFrom != null
                && shareFrom.geometryHash == staged.geometryHash()
                && shareFrom.vertexCount == staged.vertexCount()) {
            return new GpuGlbModel(assetId, rig, shareFrom.vertexBuffer, shareFrom.indexBuffer,
                    false, staged.primitives(), materialTextures, staged.paletteNodes(),
                    staged.skin(), staged.vertexCount(), staged.geometryHash());
        }
        GpuDevice device = RenderSystem.getDevice();
        // Usage flags: 40 for the vertex buffer, 72 for the index buffer.
        GpuBuffer vb = device.createBuffer(() -> "weraisedamonster " + assetId + " vertices",
                40, staged.vertices());
        GpuBuffer ib = device.createBuffer(() -> "weraisedamonster " + assetId + " indices",
                72, staged.indices());
        return new GpuGlbModel(assetId, rig, vb, ib, true, staged.primitives(), materialTextures,
                staged.paletteNodes(), staged.skin(), staged.vertexCount(), staged.geometryHash());
    }

    /**
     * Fill this model's palette from a pose: skin joints first
     * ({@code global(joint) × ibm}), then the extra node globals.
     *
     * @param out packed column-major, {@code 16 × paletteSize} floats
     */
    public void palette(Pose pose, float[] out) {
        // Output order must match the vertex data: skinned vertices index joints 0..n-1 directly,
        // and rigid vertices index n + i for paletteNodes[i].
        int o = 0;
        if (skin >= 0) {
            RigAsset.Skin s = rig.skins()[skin];
            int[] joints = s.joints();
            float[] ibms = s.inverseBindMatrices();
            for (int j = 0; j < joints.length; j++) {
                ibm.set(ibms, j * 16);
                // mul(ibm, tmp) writes joint-global × inverse-bind into tmp and leaves the pose's
                // matrix unchanged.
                pose.global(joints[j]).mul(ibm, tmp);
                // Writes 16 column-major floats starting at o.
                tmp.get(out, o);
                o += 16;
            }
        }
        for (int node : paletteNodes) {
            pose.global(node).get(out, o);
            o += 16;
        }
    }

    public String assetId() {
        return assetId;
    }

    /** The palette slot of the named skin joint, or -1 if it is not a joint. */
    public int paletteIndexOf(String name) {
        // Only skin joints have a slot findable by name. Rigid nodes, unknown names and skinless
        // models all return -1.
        int node = rig.findNode(name);
        if (node >= 0 && skin >= 0) {
            int[] joints = rig.skins()[skin].joints();
            for (int j = 0; j < joints.length; j++) {
                if (joints[j] == node) {
                    return j;
                }
            }
            return -1;
        }
        return -1;
    }

    public RigAsset rig() {
        return rig;
    }

    public GpuBuffer vertexBuffer() {
        return vertexBuffer;
    }

    public GpuBuffer indexBuffer() {
        return indexBuffer;
    }

    public List<Primitive> primitives() {
        return primitives;
    }

    /** The texture for a material, or null when the material has none. */
    public Identifier texture(int material) {
        // Negative or out-of-range material indices return null instead of throwing.
        return material >= 0 && material < materialTextures.size() ? materialTextures.get(material) : null;
    }

    public int paletteSize() {
        return paletteSize;
    }

    public int vertexCount() {
        return vertexCount;
    }

    public int triangleCount() {
        int n = 0;
        // Integer division drops any trailing partial triangle.
        for (Primitive p : primitives) n += p.indexCount() / 3;
        return n;
    }

    /** True when this model aliases a geometry twin's buffers (nothing owned). */
    public boolean sharesGeometry() {
        return !ownsBuffers;
    }

    /** GPU memory this model owns (0 under geometry sharing). */
    public long gpuBytes() {
        // Twins report 0, so summing gpuBytes over all models counts each shared buffer once.
        return ownsBuffers ? vertexBuffer.size() + indexBuffer.size() : 0L;
    }

    @Override
    public void close() {
        // Twins close nothing; the owner's close releases buffers that its twins still reference.
        if (ownsBuffers) {
            vertexBuffer.close();
            indexBuffer.close();
        }
    }
}
