/*
 * Builds a GLB byte image in memory from a two-node glTF JSON and a 192-byte float buffer. It
 * loads the image through GlbContainer.parse into a RigAsset and samples the "wave" clip with Pose
 * at t = 1 and t = 2. It then checks local TRS, global matrices and skin matrices against
 * hand-derived values. A second test corrupts single header bytes and expects each
 * GltfFormatException message to begin with the path of the damaged field.
 */
package me.c356.weraisedamonster.animation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class GlbRigTest {

    /**
     * S is sin 45° = cos 45° ≈ 0.7071, so (0, 0, S, S) is the unit quaternion for a 90-degree turn
     * about Z.
     */
    static final float S = (float) Math.sqrt(0.5);

    // root -> socket_tip (1 up), skinned by both; clip "wave": the tip turns 0 -> 90 degrees about
    // Z (LINEAR) over 2 s while the root jumps to x = 3 at 2 s (STEP).
    static final String JSON = """
            {"asset":{"version":"2.0"},
             "nodes":[{"name":"root","children":[1]},{"name":"socket_tip","translation":[0,1,0]}],
             "skins":[{"joints":[0,1],"inverseBindMatrices":3}],
             "animations":[{"name":"wave",
               "samplers":[{"input":0,"output":1},{"input":0,"output":2,"interpolation":"STEP"}],
               "channels":[{"sampler":0,"target":{"node":1,"path":"rotation"}},
                           {"sampler":1,"target":{"node":0,"path":"translation"}}]}],
             "buffers":[{"byteLength":192}],
             "bufferViews":[{"buffer":0,"byteLength":192}],
             "accessors":[
               {"bufferView":0,"componentType":5126,"count":2,"type":"SCALAR"},
               {"bufferView":0,"byteOffset":8,"componentType":5126,"count":2,"type":"VEC4"},
               {"bufferView":0,"byteOffset":40,"componentType":5126,"count":2,"type":"VEC3"},
               {"bufferView":0,"byteOffset":64,"componentType":5126,"count":2,"type":"MAT4"}]}
            """;

    /**
     * The 48 floats follow the accessors' byte offsets: floats 0–1 are the key times {0, 2}, 2–9
     * two rotations (identity, then 90° about Z), 10–15 two translations ((0,0,0), then (3,0,0)),
     * 16–31 an identity and 32–47 a translation by (0, -1, 0) as inverse bind matrices; 48 × 4 =
     * 192 bytes.
     */
    static byte[] glb() {
        float[] data = new float[48];
        System.arraycopy(new float[]{0, 2, 0, 0, 0, 1, 0, 0, S, S, 0, 0, 0, 3, 0, 0}, 0, data, 0, 16);
        new Matrix4f().get(data, 16);
        new Matrix4f().translation(0, -1, 0).get(data, 32);
        ByteBuffer bin = ByteBuffer.allocate(192).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : data) bin.putFloat(f);
        byte[] json = JSON.getBytes(StandardCharsets.UTF_8);
        // Rounds the JSON length up to a multiple of 4, e.g. 1001 becomes 1004, and the while loop
        // below pads the gap with spaces.
        int jsonLen = (json.length + 3) & ~3;
        // 12 header bytes, an 8-byte chunk header before the padded JSON, and another before the
        // 192 binary bytes.
        ByteBuffer out = ByteBuffer.allocate(12 + 8 + jsonLen + 8 + 192).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the header's magic word, version 2 and a total length read from the buffer's
        // capacity, which is the value the length case below pushes off by 4.
        out.putInt(0x46546C67).putInt(2).putInt(out.capacity());
        out.putInt(jsonLen).putInt(0x4E4F534A).put(json);
        while (out.position() % 4 != 0) out.put((byte) ' ');
        // Writes the binary chunk: its length, its type word, then the little-endian float data.
        out.putInt(192).putInt(0x004E4942).put(bin.array());
        return out.array();
    }

    @Test
    void loadsRigAndPosesSkinThroughClip() {
        RigAsset rig = RigAsset.load(GlbContainer.parse("test", glb()));
        assertEquals(1, rig.findNode("socket_tip"));
        assertArrayEquals(new int[]{0, 1}, rig.evaluationOrder());
        assertEquals(List.of("socket_tip"), rig.socketNames());
        assertEquals(2f, rig.clip("wave").duration(), 1e-6f);

        // t = 1: halfway through the slerp (45 degrees), the STEP translation still on its first key
        Pose pose = new Pose(rig).sample(rig.clip("wave"), 1f).computeGlobals();
        // Indices 5 and 6 hold the rotation's z and w. Halfway from identity to 90° is a 45° turn,
        // whose quaternion is (0, 0, sin π/8, cos π/8).
        float[] trs = pose.localTrs(1);
        assertEquals(Math.sin(Math.PI / 8), trs[5], 1e-5);
        assertEquals(Math.cos(Math.PI / 8), trs[6], 1e-5);
        Vector3f v = pose.global(1).getTranslation(new Vector3f());
        // The root is still at the origin on the STEP track's first key, and rotation does not
        // move the tip's own origin, so only its (0, 1, 0) offset remains.
        assertEquals(new Vector3f(0, 1, 0), v);
        Vector3f x = pose.global(1).transformDirection(new Vector3f(1, 0, 0));
        // The X axis turned 45° about Z becomes (cos 45°, sin 45°, 0), which is (S, S, 0).
        assertEquals(S, x.x, 1e-5f);
        assertEquals(S, x.y, 1e-5f);

        // the bind-pose point (0, 2, 0) swings about the tip joint: (-S, 1 + S, 0)
        float[] sm = new float[32];
        // Writes one 16-float matrix per joint, so offset 16 holds the tip's.
        pose.skinMatrices(rig.skins()[0], sm);
        // Trace: the inverse bind moves (0, 2, 0) to (0, 1, 0). The 45° turn gives (-S, S, 0), and
        // the tip's global translation (0, 1, 0) yields (-S, 1 + S, 0).
        Vector3f p = new Matrix4f().set(sm, 16).transformPosition(new Vector3f(0, 2, 0));
        assertEquals(-S, p.x, 1e-5f);
        assertEquals(1 + S, p.y, 1e-5f);

        // t = 2: the root has stepped to x = 3 and carries its child along
        pose.sample(rig.clip("wave"), 2f).computeGlobals();
        // At t = 2 the STEP track takes its second key (3, 0, 0), and the child's (0, 1, 0) is
        // added on top.
        assertEquals(new Vector3f(3, 1, 0), pose.global(1).getTranslation(new Vector3f()));
    }

    @Test
    void rejectsBrokenContainers() {
        byte[] magic = glb();
        magic[0] = 'x';
        byte[] version = glb();
        // Byte 4 is the low byte of the little-endian version field, so the version reads as 1.
        version[4] = 1;
        byte[] chunk = glb();
        // The first chunk's type starts at byte 16, after the 12-byte header and the 4-byte chunk
        // length.
        chunk[16] = 'X'; // first chunk's type is no longer JSON
        byte[] length = glb();
        // Byte 8 is the low byte of the total length, which no longer matches the array size.
        length[8] += 4;
        Map<String, byte[]> cases = Map.of("header.magic", magic, "header.version", version,
                "chunks[0].type", chunk, "header.length", length, "header:", new byte[5]);
        // Each field name also serves as the assertion message, so a failure names the case that
        // broke.
        cases.forEach((field, bad) -> assertTrue(assertThrows(GltfFormatException.class,
                () -> GlbContainer.parse("test", bad)).getMessage().startsWith(field), field));
    }
}
