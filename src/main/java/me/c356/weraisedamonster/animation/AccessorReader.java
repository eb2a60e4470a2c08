/*
 * Decodes glTF accessors from a GLB's BIN chunk into flat float or int arrays. layout reads an
 * accessor's JSON, together with its buffer view's byteStride, into a Layout. readFloats and
 * readInts each call layout, then walk the buffer view's bytes little-endian, element by element.
 * An accessor without a buffer view gives zeros of the full size. Sparse accessors, unknown types
 * and unknown component types raise GltfFormatException naming the offending JSON field.
 */
package me.c356.weraisedamonster.animation;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads glTF accessors out of a GLB's BIN chunk into flat arrays, one element
 * after another with {@code components} values each.
 */
final class AccessorReader {

    /**
     * The component type codes glTF uses; they equal the GL enum values.
     */
    static final int BYTE = 5120;
    static final int UNSIGNED_BYTE = 5121;
    static final int SHORT = 5122;
    static final int UNSIGNED_SHORT = 5123;
    static final int UNSIGNED_INT = 5125;
    static final int FLOAT = 5126;

    /**
     * Where an accessor's elements sit: bufferView is -1 when the accessor has none (all zeros, as
     * glTF defines it); stride is the byte distance between elements.
     */
    record Layout(int count, int components, int componentType, boolean normalized,
                  int bufferView, int byteOffset, int stride) {}

    private AccessorReader() {}

    static Layout layout(GlbContainer glb, int accessor) {
        JsonObject a = glb.array("accessors").get(accessor).getAsJsonObject();
        String field = "accessors[" + accessor + "]";
        if (a.has("sparse")) throw new GltfFormatException(glb.assetId(), field + ".sparse",
                "sparse accessors are not supported");
        String type = a.get("type").getAsString();
        int components = switch (type) {
            case "SCALAR" -> 1;
            case "VEC2" -> 2;
            case "VEC3" -> 3;
            // MAT2 counts as four components, the same as VEC4.
            case "VEC4", "MAT2" -> 4;
            case "MAT3" -> 9;
            case "MAT4" -> 16;
            default -> throw new GltfFormatException(glb.assetId(), field + ".type",
                    "unknown type " + type);
        };
        int ct = a.get("componentType").getAsInt();
        int size = switch (ct) {
            case BYTE, UNSIGNED_BYTE -> 1;
            case SHORT, UNSIGNED_SHORT -> 2;
            case UNSIGNED_INT, FLOAT -> 4;
            default -> throw new GltfFormatException(glb.assetId(), field + ".componentType",
                    "unknown component type " + ct);
        };
        int view = a.has("bufferView") ? a.get("bufferView").getAsInt() : -1;
        // Tightly packed by default: a VEC3 of FLOAT gives 3 × 4 = 12 bytes per element, while a
        // view whose byteStride is 16 keeps 16.
        int stride = components * size;
        // byteStride belongs to the buffer view; absent, the elements are tightly packed.
        if (view >= 0) {
            JsonObject v = glb.array("bufferViews").get(view).getAsJsonObject();
            if (v.has("byteStride")) stride = v.get("byteStride").getAsInt();
        }
        // byteOffset counts from the start of the buffer view, not the BIN chunk, and defaults to
        // 0.
        return new Layout(a.get("count").getAsInt(), components, ct,
                a.has("normalized") && a.get("normalized").getAsBoolean(), view,
                a.has("byteOffset") ? a.get("byteOffset").getAsInt() : 0, stride);
    }

    /**
     * Values as floats. Normalized integers map to [0, 1] (unsigned) or [-1, 1] (signed) as glTF
     * defines them; other integers keep their value.
     */
    static float[] readFloats(GlbContainer glb, int accessor) {
        Layout l = layout(glb, accessor);
        // Sized count × components, so 10 VEC4 elements give 40 floats.
        float[] out = new float[l.count() * l.components()];
        if (l.bufferView() < 0) return out;
        // bufferViewBytes returns only the view's own bytes, which is why the offsets below start
        // at the view rather than at the BIN chunk.
        ByteBuffer b = ByteBuffer.wrap(glb.bufferViewBytes(l.bufferView())).order(ByteOrder.LITTLE_ENDIAN);
        for (int e = 0; e < l.count(); e++) {
            // Element start: with byteOffset 8 and stride 16, element 2 begins at 8 + 2 × 16 = 40,
            // and component c then sits c × size bytes further on.
            int at = l.byteOffset() + e * l.stride();
            for (int c = 0; c < l.components(); c++) {
                float v = switch (l.componentType()) {
                    case FLOAT -> b.getFloat(at + c * 4);
                    // -128 / 127 is about -1.008, so the max clamps it to -1. 127 maps to 1.
                    case BYTE -> l.normalized() ? Math.max(b.get(at + c) / 127f, -1f) : b.get(at + c);
                    // Masking with 0xFF undoes Java's sign extension: byte 0xFF is read as -1 and
                    // becomes 255, which normalizes to 1.0.
                    case UNSIGNED_BYTE -> l.normalized() ? (b.get(at + c) & 0xFF) / 255f : b.get(at + c) & 0xFF;
                    case SHORT -> l.normalized()
                            ? Math.max(b.getShort(at + c * 2) / 32767f, -1f) : b.getShort(at + c * 2);
                    case UNSIGNED_SHORT -> l.normalized()
                            ? (b.getShort(at + c * 2) & 0xFFFF) / 65535f : b.getShort(at + c * 2) & 0xFFFF;
                    // UNSIGNED_INT is never normalized in glTF.
                    default -> (float) (b.getInt(at + c * 4) & 0xFFFFFFFFL);
                };
                // Component c of element e lands at e × components + c, keeping the elements back
                // to back.
                out[e * l.components() + c] = v;
            }
        }
        return out;
    }

    /** Integer values (joint indices, vertex indices); unsigned types read unsigned, floats truncated. */
    static int[] readInts(GlbContainer glb, int accessor) {
        // Uses the same layout and addressing as readFloats, but without normalization.
        Layout l = layout(glb, accessor);
        int[] out = new int[l.count() * l.components()];
        if (l.bufferView() < 0) return out;
        ByteBuffer b = ByteBuffer.wrap(glb.bufferViewBytes(l.bufferView())).order(ByteOrder.LITTLE_ENDIAN);
        for (int e = 0; e < l.count(); e++) {
            int at = l.byteOffset() + e * l.stride();
            for (int c = 0; c < l.components(); c++) {
                out[e * l.components() + c] = switch (l.componentType()) {
                    case BYTE -> b.get(at + c);
                    case UNSIGNED_BYTE -> b.get(at + c) & 0xFF;
                    case SHORT -> b.getShort(at + c * 2);
                    case UNSIGNED_SHORT -> b.getShort(at + c * 2) & 0xFFFF;
                    // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
                    case FLOAT -> (int) b.getFloat(at + c * 4);
                    default -> b.getInt(at + c * 4);
                };
            }
        }
        return out;
    }
}
