package me.c356.weraisedamonster.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One binary glTF 2.0 file split into its JSON document and its BIN chunk.
 * Layout: a 12-byte header (magic "glTF", version 2, total length), then
 * chunks of {length, type, data}; the first is JSON, an optional second is
 * BIN, and chunks of other types are skipped.
 */
public final class GlbContainer {

    static final int MAGIC = 0x46546C67;      // "glTF" read little-endian
    static final int CHUNK_JSON = 0x4E4F534A; // "JSON"
    static final int CHUNK_BIN = 0x004E4942;  // "BIN\0"

    private final String assetId;
    private final JsonObject json;
    /** The BIN chunk's bytes, or null when the file has none. */
    private final byte[] bin;

    private GlbContainer(String assetId, JsonObject json, byte[] bin) {
        this.assetId = assetId;
        this.json = json;
        this.bin = bin;
    }

    public static GlbContainer parse(String assetId, byte[] glb) {
        if (glb.length < 12) throw new GltfFormatException(assetId, "header",
                "file has " + glb.length + " bytes, shorter than the 12-byte header");
        ByteBuffer b = ByteBuffer.wrap(glb).order(ByteOrder.LITTLE_ENDIAN);
        if (b.getInt(0) != MAGIC) throw new GltfFormatException(assetId, "header.magic",
                "not a binary glTF file");
        int version = b.getInt(4);
        if (version != 2) throw new GltfFormatException(assetId, "header.version",
                "only glTF 2 is supported, got " + version);
        // The header's length is the whole file, header included.
        long length = b.getInt(8) & 0xFFFFFFFFL;
        if (length != glb.length) throw new GltfFormatException(assetId, "header.length",
                "header says " + length + " bytes, file has " + glb.length);

        JsonObject json = null;
        byte[] bin = null;
        int at = 12;
        for (int i = 0; at < glb.length; i++) {
            String field = "chunks[" + i + "]";
            if (at + 8 > glb.length) throw new GltfFormatException(assetId, field,
                    "chunk header runs past the end of the file");
            long len = b.getInt(at) & 0xFFFFFFFFL;
            int type = b.getInt(at + 4);
            if (at + 8 + len > glb.length) throw new GltfFormatException(assetId, field + ".length",
                    "chunk of " + len + " bytes runs past the end of the file");
            if (i == 0) {
                if (type != CHUNK_JSON) throw new GltfFormatException(assetId, field + ".type",
                        "the first chunk must be JSON");
                json = JsonParser.parseString(new String(glb, at + 8, (int) len,
                        StandardCharsets.UTF_8)).getAsJsonObject();
            } else if (i == 1 && type == CHUNK_BIN) {
                bin = Arrays.copyOfRange(glb, at + 8, at + 8 + (int) len);
            }
            at += 8 + (int) len;
        }
        // A file that is only a header has no chunk at all.
        if (json == null) throw new GltfFormatException(assetId, "chunks[0]", "no JSON chunk");
        return new GlbContainer(assetId, json, bin);
    }

    public String assetId() { return assetId; }

    /** A top-level array of the document ("nodes", "meshes", ...); empty when the key is absent. */
    public JsonArray array(String key) {
        return json.has(key) ? json.getAsJsonArray(key) : new JsonArray();
    }

    /** A copy of the bytes a buffer view covers. Only the GLB's own BIN chunk (buffer 0) is read. */
    public byte[] bufferViewBytes(int bufferView) {
        JsonObject view = array("bufferViews").get(bufferView).getAsJsonObject();
        String field = "bufferViews[" + bufferView + "]";
        if (view.get("buffer").getAsInt() != 0 || bin == null) throw new GltfFormatException(
                assetId, field + ".buffer", "only the GLB's BIN chunk is supported as a buffer");
        int offset = view.has("byteOffset") ? view.get("byteOffset").getAsInt() : 0;
        int length = view.get("byteLength").getAsInt();
        if (offset < 0 || length < 0 || offset + length > bin.length) throw new GltfFormatException(
                assetId, field, "range runs past the BIN chunk");
        return Arrays.copyOfRange(bin, offset, offset + length);
    }
}
