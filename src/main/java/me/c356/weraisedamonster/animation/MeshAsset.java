/*
 * Turns a parsed GLB container into immutable lists of images, materials and triangle primitives,
 * and rejects, with a GltfFormatException naming the offending JSON path, any feature it cannot
 * handle. load reads the images first, then the materials, whose texture references become image
 * indexes, and then every node's mesh primitives. Vertex data arrives through AccessorReader as
 * flat arrays, which are then widened, generated or range-checked as needed. triangleCount totals
 * the primitives after loading.
 */
package me.c356.weraisedamonster.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * The renderer-facing view of one GLB: typed primitives with parsed accessors,
 * materials, and content-hashed images.
 */
public final class MeshAsset {

    /**
     * Flat per-vertex arrays: positions hold 3 floats per vertex and color0 holds 4. normals, uv0
     * and color0 are null when their attribute is absent, and joints and weights are null unless
     * the node has a skin. node indexes the glTF nodes array, and skin and material are -1 when
     * absent.
     */
    public record Primitive(
            int node, int skin, int material, int vertexCount,
            float[] positions, float[] normals, float[] uv0, float[] color0,
            int[] joints, float[] weights, int[] indices) {

        public boolean skinned() {
            // load fills joints and weights only when skin >= 0, so for loaded assets this mostly
            // reduces to the skin test; the null checks cover records built elsewhere.
            return skin >= 0 && joints != null && weights != null;
        }
    }

    /** {@code baseColorImage} indexes {@link MeshAsset#images()}, -1 = none. */
    public record Material(String name, int baseColorImage, float[] baseColorFactor,
                           int normalImage, int ormImage, boolean doubleSided,
                           String alphaMode, boolean usesSpecularExtension) {}

    /**
     * sha256 is the lower-case hex SHA-256 of bytes, as produced by the sha256 helper below.
     */
    public record Image(String name, String mimeType, byte[] bytes, String sha256) {}

    private final String assetId;
    private final List<Primitive> primitives;
    private final List<Material> materials;
    private final List<Image> images;

    private MeshAsset(String assetId, List<Primitive> primitives, List<Material> materials,
                      List<Image> images) {
        this.assetId = assetId;
        // List.copyOf makes the lists unmodifiable, so callers of the accessors cannot add or
        // remove entries; the float and int arrays inside the records are still shared by
        // reference.
        this.primitives = List.copyOf(primitives);
        this.materials = List.copyOf(materials);
        this.images = List.copyOf(images);
    }

    public static MeshAsset load(GlbContainer glb) {
        // Default path: image bytes are read from their buffer views and hashed.
        return load(glb, true);
    }

    /**
     * @param withImages false validates images without reading their bytes
     *     (each image then holds an empty array and its hash)
     */
    public static MeshAsset load(GlbContainer glb, boolean withImages) {
        String id = glb.assetId();

        // images: every entry must be an embedded PNG
        var jsonImages = glb.array("images");
        List<Image> images = new ArrayList<>();
        // Each image must name a bufferView, meaning it is embedded in the binary chunk, and must
        // declare image/png; a missing mimeType becomes "" and is rejected.
        for (int i = 0; i < jsonImages.size(); i++) {
            var img = jsonImages.get(i).getAsJsonObject();
            if (!img.has("bufferView")) {
                throw new GltfFormatException(id, "images[" + i + "]",
                        "only embedded bufferView images are supported");
            }
            String mime = img.has("mimeType") ? img.get("mimeType").getAsString() : "";
            if (!mime.equals("image/png")) {
                throw new GltfFormatException(id, "images[" + i + "].mimeType",
                        "only image/png is supported, got '" + mime + "'");
            }
            // With withImages false, every image gets the same empty array, so all such images
            // also share one hash value.
            byte[] bytes = withImages
                    ? glb.bufferViewBytes(img.get("bufferView").getAsInt())
                    : new byte[0];
            images.add(new Image(
                    img.has("name") ? img.get("name").getAsString() : "image" + i,
                    mime, bytes, sha256(bytes)));
        }

        // Textures are not stored; they are only a step from a material to its source image index.
        var textures = glb.array("textures");

        // materials: factor defaults to 1,1,1,1; textures resolve through
        // texture -> image indirection and must sample TEXCOORD_0 only
        var jsonMaterials = glb.array("materials");
        List<Material> materials = new ArrayList<>();
        for (int i = 0; i < jsonMaterials.size(); i++) {
            var mat = jsonMaterials.get(i).getAsJsonObject();
            String field = "materials[" + i + "]";
            int base = -1;
            // This white, fully opaque factor stays in force unless baseColorFactor is present, in
            // which case exactly its first four entries overwrite it.
            float[] factor = {1f, 1f, 1f, 1f};
            int orm = -1;
            if (mat.has("pbrMetallicRoughness")) {
                var pbr = mat.getAsJsonObject("pbrMetallicRoughness");
                if (pbr.has("baseColorTexture")) {
                    base = textureImage(id, textures, pbr.getAsJsonObject("baseColorTexture"),
                            field + ".baseColorTexture");
                }
                if (pbr.has("baseColorFactor")) {
                    var f = pbr.getAsJsonArray("baseColorFactor");
                    for (int k = 0; k < 4; k++) factor[k] = f.get(k).getAsFloat();
                }
                if (pbr.has("metallicRoughnessTexture")) {
                    orm = textureImage(id, textures,
                            pbr.getAsJsonObject("metallicRoughnessTexture"),
                            field + ".metallicRoughnessTexture");
                }
            }
            // The normal texture sits on the material itself, not inside pbrMetallicRoughness, and
            // it resolves through the same texture-to-image check.
            int normal = mat.has("normalTexture") ? textureImage(id, textures,
                    mat.getAsJsonObject("normalTexture"), field + ".normalTexture") : -1;
            // Only the presence of the KHR_materials_specular key is recorded; none of its values
            // are read.
            boolean specular = mat.has("extensions")
                    && mat.getAsJsonObject("extensions").has("KHR_materials_specular");
            // Absent keys fall back to alphaMode OPAQUE and doubleSided false.
            String alpha = mat.has("alphaMode") ? mat.get("alphaMode").getAsString() : "OPAQUE";
            boolean doubleSided = mat.has("doubleSided") && mat.get("doubleSided").getAsBoolean();
            materials.add(new Material(mat.has("name") ? mat.get("name").getAsString() : "material" + i,
                    base, factor, normal, orm, doubleSided, alpha, specular));
        }

        // primitives: one entry per primitive of every node that carries a mesh
        List<Primitive> primitives = new ArrayList<>();
        var nodes = glb.array("nodes");
        var meshes = glb.array("meshes");
        for (int n = 0; n < nodes.size(); n++) {
            var node = nodes.get(n).getAsJsonObject();
            // Nodes without a mesh, such as bare joints, contribute no primitives. A mesh shared
            // by two nodes is emitted twice, once per node with that node's skin.
            if (!node.has("mesh")) continue;
            int meshIndex = node.get("mesh").getAsInt();
            int skin = node.has("skin") ? node.get("skin").getAsInt() : -1;
            var mesh = meshes.get(meshIndex).getAsJsonObject();
            int p = 0;
            for (JsonElement primEl : mesh.getAsJsonArray("primitives")) {
                var prim = primEl.getAsJsonObject();
                // p counts primitives within this mesh only and is used just for the error path,
                // for example meshes[3].primitives[1].
                String field = "meshes[" + meshIndex + "].primitives[" + (p++) + "]";
                // A missing mode counts as 4 (TRIANGLES), and anything else is rejected, so every
                // stored index list describes triangles.
                int mode = prim.has("mode") ? prim.get("mode").getAsInt() : 4;
                if (mode != 4) throw new GltfFormatException(id, field + ".mode",
                        "only TRIANGLES (4) is supported, got " + mode);
                if (prim.has("targets")) throw new GltfFormatException(id, field + ".targets",
                        "morph targets are not supported");
                var attrs = prim.getAsJsonObject("attributes");
                if (!attrs.has("POSITION")) throw new GltfFormatException(id,
                        field + ".attributes", "POSITION is required");

                float[] pos = AccessorReader.readFloats(glb, attrs.get("POSITION").getAsInt());
                // The vertex count comes from the position data, for example 36 floats give 12
                // vertices. The other attributes are read with their own accessors and are not
                // resized here.
                int vc = pos.length / 3;
                float[] nrm = attrs.has("NORMAL")
                        ? AccessorReader.readFloats(glb, attrs.get("NORMAL").getAsInt()) : null;
                float[] uv = attrs.has("TEXCOORD_0")
                        ? AccessorReader.readFloats(glb, attrs.get("TEXCOORD_0").getAsInt()) : null;

                // vertex colors are widened to RGBA, missing channels filled with 1
                float[] col = null;
                if (attrs.has("COLOR_0")) {
                    var cl = AccessorReader.layout(glb, attrs.get("COLOR_0").getAsInt());
                    float[] raw = AccessorReader.readFloats(glb, attrs.get("COLOR_0").getAsInt());
                    // Example for an RGB accessor with 3 components: vertex 2 copies raw[6..8]
                    // into col[8..10] and sets col[11] = 1, so the output always has 4 floats per
                    // vertex.
                    col = new float[vc * 4];
                    for (int v = 0; v < vc; v++) {
                        for (int c = 0; c < 4; c++) {
                            col[v * 4 + c] = c < cl.components()
                                    ? raw[v * cl.components() + c] : 1f;
                        }
                    }
                }

                int[] joints = null;
                float[] weights = null;
                // A skinned node must supply exactly one JOINTS/WEIGHTS set; a second set (_1) is
                // rejected instead of silently dropped.
                if (skin >= 0) {
                    if (!attrs.has("JOINTS_0") || !attrs.has("WEIGHTS_0")) {
                        throw new GltfFormatException(id, field + ".attributes",
                                "skinned node without JOINTS_0/WEIGHTS_0");
                    }
                    if (attrs.has("JOINTS_1") || attrs.has("WEIGHTS_1")) {
                        throw new GltfFormatException(id, field + ".attributes",
                                "more than 4 influences per vertex are not supported");
                    }
                    joints = AccessorReader.readInts(glb, attrs.get("JOINTS_0").getAsInt());
                    weights = AccessorReader.readFloats(glb, attrs.get("WEIGHTS_0").getAsInt());
                }

                int[] indices;
                if (prim.has("indices")) {
                    indices = AccessorReader.readInts(glb, prim.get("indices").getAsInt());
                } else {
                    // Non-indexed primitives get the identity list 0..vc-1, so their vertex count
                    // must itself be a multiple of 3 to pass the check below.
                    indices = new int[vc];
                    for (int v = 0; v < vc; v++) indices[v] = v;
                }
                if (indices.length % 3 != 0) throw new GltfFormatException(id,
                        field + ".indices", "index count is not a multiple of 3");
                // Every index must address an existing vertex, for example with vc = 4 the index 4
                // is rejected, so renderers can index the attribute arrays without bounds checks.
                for (int idx : indices) {
                    if (idx < 0 || idx >= vc) throw new GltfFormatException(id,
                            field + ".indices", "index " + idx + " out of range " + vc);
                }

                // -1 marks a primitive without a material.
                int material = prim.has("material") ? prim.get("material").getAsInt() : -1;
                primitives.add(new Primitive(n, skin, material, vc, pos, nrm, uv, col,
                        joints, weights, indices));
            }
        }
        return new MeshAsset(id, primitives, materials, images);
    }

    /**
     * Maps a textureInfo object to the image index of its texture's source. A texCoord other than
     * 0 is rejected, and the texture index must lie within the textures array.
     */
    private static int textureImage(String id, JsonArray textures,
                                    JsonObject info, String field) {
        int tex = info.get("index").getAsInt();
        if (info.has("texCoord") && info.get("texCoord").getAsInt() != 0) {
            throw new GltfFormatException(id, field + ".texCoord",
                    "only TEXCOORD_0 is supported");
        }
        if (tex < 0 || tex >= textures.size()) throw new GltfFormatException(id,
                field, "texture index out of range");
        var t = textures.get(tex).getAsJsonObject();
        if (!t.has("source")) throw new GltfFormatException(id, field,
                "texture without source image");
        return t.get("source").getAsInt();
    }

    static String sha256(byte[] data) {
        try {
            // SHA-256 is available on every Java platform, so the catch only wraps an exception
            // the API forces callers to handle.
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String assetId() { return assetId; }
    public List<Primitive> primitives() { return primitives; }
    public List<Material> materials() { return materials; }
    public List<Image> images() { return images; }

    public int triangleCount() {
        int t = 0;
        // Integer division is exact here because load rejects any index count that is not a
        // multiple of 3; two primitives with 36 and 6 indices give 12 + 2 = 14.
        for (Primitive p : primitives) t += p.indices().length / 3;
        return t;
    }
}
