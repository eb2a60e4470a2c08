package me.c356.weraisedamonster.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The animation-facing view of one GLB: the node hierarchy with its rest
 * transforms, the skins and the clips. Shared read-only by every pose built on
 * it, on the server and the client alike.
 */
public final class RigAsset {

    /**
     * parent is -1 for a root. The rest transform is glTF's node TRS (a node given as a matrix is
     * decomposed into it): translation x,y,z, rotation x,y,z,w, scale x,y,z.
     */
    public record Node(String name, int parent, float[] restTranslation, float[] restRotation,
                       float[] restScale) {}

    /** inverseBindMatrices holds 16 column-major floats per joint; joints are node indices. */
    public record Skin(int[] joints, float[] inverseBindMatrices) {
        public int jointCount() { return joints.length; }
    }

    private final String assetId;
    private final List<Node> nodes;
    private final Map<String, Integer> byName;
    private final int[] order;
    private final Skin[] skins;
    private final Map<String, AnimationClip> clips;
    private final List<String> sockets;

    private RigAsset(String assetId, List<Node> nodes, Skin[] skins, Map<String, AnimationClip> clips) {
        this.assetId = assetId;
        this.nodes = List.copyOf(nodes);
        this.skins = skins;
        this.clips = Collections.unmodifiableMap(clips);
        Map<String, Integer> names = new HashMap<>();
        List<String> sockets = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            String name = nodes.get(i).name();
            // With duplicate names findNode answers the first node.
            names.putIfAbsent(name, i);
            if (name.startsWith("socket_")) sockets.add(name);
        }
        this.byName = names;
        this.sockets = List.copyOf(sockets);
        // Depth-first from each root in file order, so every parent precedes its children.
        List<List<Integer>> children = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) children.add(new ArrayList<>());
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).parent() >= 0) children.get(nodes.get(i).parent()).add(i);
        }
        int[] order = new int[nodes.size()];
        int filled = 0;
        int[] stack = new int[nodes.size()];
        for (int root = 0; root < nodes.size(); root++) {
            if (nodes.get(root).parent() >= 0) continue;
            int top = 0;
            stack[top++] = root;
            while (top > 0) {
                int n = stack[--top];
                order[filled++] = n;
                for (int c : children.get(n)) stack[top++] = c;
            }
        }
        this.order = order;
    }

    public static RigAsset load(GlbContainer glb) {
        String id = glb.assetId();

        JsonArray jsonNodes = glb.array("nodes");
        int[] parents = new int[jsonNodes.size()];
        Arrays.fill(parents, -1);
        for (int i = 0; i < jsonNodes.size(); i++) {
            JsonObject node = jsonNodes.get(i).getAsJsonObject();
            if (node.has("children")) {
                for (JsonElement c : node.getAsJsonArray("children")) parents[c.getAsInt()] = i;
            }
        }
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; i < jsonNodes.size(); i++) {
            JsonObject node = jsonNodes.get(i).getAsJsonObject();
            float[] t = floats(node, "translation", 0, 0, 0);
            float[] r = floats(node, "rotation", 0, 0, 0, 1);
            float[] s = floats(node, "scale", 1, 1, 1);
            if (node.has("matrix")) {
                Matrix4f m = new Matrix4f().set(floats(node, "matrix"));
                Vector3f v = m.getTranslation(new Vector3f());
                t = new float[]{v.x, v.y, v.z};
                m.getScale(v);
                s = new float[]{v.x, v.y, v.z};
                Quaternionf q = m.getUnnormalizedRotation(new Quaternionf()).normalize();
                r = new float[]{q.x, q.y, q.z, q.w};
            }
            nodes.add(new Node(node.has("name") ? node.get("name").getAsString() : "node" + i,
                    parents[i], t, r, s));
        }

        JsonArray jsonSkins = glb.array("skins");
        Skin[] skins = new Skin[jsonSkins.size()];
        for (int i = 0; i < skins.length; i++) {
            JsonObject skin = jsonSkins.get(i).getAsJsonObject();
            JsonArray js = skin.getAsJsonArray("joints");
            int[] joints = new int[js.size()];
            for (int j = 0; j < joints.length; j++) joints[j] = js.get(j).getAsInt();
            float[] ibm;
            if (skin.has("inverseBindMatrices")) {
                ibm = AccessorReader.readFloats(glb, skin.get("inverseBindMatrices").getAsInt());
            } else {
                // glTF's default: every inverse bind matrix is the identity.
                ibm = new float[joints.length * 16];
                for (int j = 0; j < joints.length; j++) new Matrix4f().get(ibm, j * 16);
            }
            skins[i] = new Skin(joints, ibm);
        }

        // Clips keep the file's order; a repeated name keeps the first.
        Map<String, AnimationClip> clips = new LinkedHashMap<>();
        JsonArray animations = glb.array("animations");
        for (int i = 0; i < animations.size(); i++) {
            JsonObject anim = animations.get(i).getAsJsonObject();
            String name = anim.has("name") ? anim.get("name").getAsString() : "animation" + i;
            JsonArray samplers = anim.getAsJsonArray("samplers");
            List<AnimationClip.Channel> channels = new ArrayList<>();
            int c = 0;
            for (JsonElement ce : anim.getAsJsonArray("channels")) {
                String field = "animations[" + i + "].channels[" + (c++) + "]";
                JsonObject channel = ce.getAsJsonObject();
                JsonObject target = channel.getAsJsonObject("target");
                // Channels without a node move nothing in the rig.
                if (!target.has("node")) continue;
                int offset = switch (target.get("path").getAsString()) {
                    case "translation" -> 0;
                    case "rotation" -> 3;
                    case "scale" -> 7;
                    default -> -1;
                };
                // Morph-target weights have no place in the rig's TRS.
                if (offset < 0) continue;
                int width = offset == 3 ? 4 : 3;
                JsonObject sampler = samplers.get(channel.get("sampler").getAsInt()).getAsJsonObject();
                String interp = sampler.has("interpolation")
                        ? sampler.get("interpolation").getAsString() : "LINEAR";
                int interpolation = switch (interp) {
                    case "LINEAR" -> AnimationClip.LINEAR;
                    case "STEP" -> AnimationClip.STEP;
                    case "CUBICSPLINE" -> AnimationClip.CUBICSPLINE;
                    default -> throw new GltfFormatException(id, field + ".sampler",
                            "unknown interpolation " + interp);
                };
                channels.add(new AnimationClip.Channel(target.get("node").getAsInt(), offset, width,
                        interpolation,
                        AccessorReader.readFloats(glb, sampler.get("input").getAsInt()),
                        AccessorReader.readFloats(glb, sampler.get("output").getAsInt())));
            }
            clips.putIfAbsent(name, new AnimationClip(name, channels));
        }
        return new RigAsset(id, nodes, skins, clips);
    }

    private static float[] floats(JsonObject o, String key, float... fallback) {
        if (!o.has(key)) return fallback;
        JsonArray a = o.getAsJsonArray(key);
        float[] f = new float[a.size()];
        for (int i = 0; i < f.length; i++) f[i] = a.get(i).getAsFloat();
        return f;
    }

    public String assetId() { return assetId; }
    public int nodeCount() { return nodes.size(); }
    public Node node(int i) { return nodes.get(i); }

    /** Index of the first node with this name, -1 when none has it. */
    public int findNode(String name) {
        return byName.getOrDefault(name, -1);
    }

    /** Node indices with every parent before its children. */
    public int[] evaluationOrder() { return order; }

    /** Names of the nodes named socket_*, in node order. */
    public List<String> socketNames() { return sockets; }

    public Skin[] skins() { return skins; }

    /** Clips by name, in file order. */
    public Map<String, AnimationClip> clips() { return clips; }

    /** The named clip, or null when the rig has none by that name. */
    public AnimationClip clip(String name) { return clips.get(name); }

    public boolean hasClip(String name) { return clips.containsKey(name); }
}
