/*
 * Loads every monster GLB model and its textures in two phases of a resource reload. prepare runs
 * off the render thread: it parses each asset on a small worker pool, queues each distinct texture
 * key for decoding only once, and in GPU mode stages the geometry. apply takes that result: it
 * closes the previous models, releases their textures, registers the new textures and then uploads
 * the models, with blood variants placed after their base models. The finished models, error list
 * and timing report are each replaced as a whole, so get, has, all, errors and loadReport read one
 * reload's results.
 */
package me.c356.weraisedamonster.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.animation.GlbContainer;
import me.c356.weraisedamonster.animation.MeshAsset;
import me.c356.weraisedamonster.animation.RigAsset;
import me.c356.weraisedamonster.assets.AssetIds;
import me.c356.weraisedamonster.client.render.gpu.GpuGlbModel;
import me.c356.weraisedamonster.config.MonsterConfig;

import net.fabricmc.fabric.api.resource.v1.reloader.SimpleReloadListener;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Loads every asset from {@link AssetIds} once per resource reload. {@code prepare} parses the
 * GLB files, decodes textures and, in GPU mode, stages geometry on a worker pool; {@code apply}
 * only registers textures and uploads the prepared data. Blood variants may share the base
 * collection's buffers (see {@code GpuGlbModel#upload}); identical textures are decoded once.
 */
public final class GlbModelCache extends SimpleReloadListener<GlbModelCache.Prepared> {

    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("weraisedamonster", "glb_models");
    /**
     * The single shared instance; the private constructor below prevents any other.
     */
    public static final GlbModelCache INSTANCE = new GlbModelCache();

    /** Dissolve-mask texture overrides, keyed by base asset id. */
    static final java.util.Map<String, Identifier> DISSOLVE_MASKS = java.util.Map.of(
            "podkidysh_s5",
            Identifier.fromNamespaceAndPath("weraisedamonster",
                    "textures/effect/podkidysh_s5_dissolve.png"));

    /** Off-thread load result for one asset. {@code cpuMesh} is null in GPU mode, {@code staged}
     *  is null in CPU mode. */
    record PreparedModel(String assetId, RigAsset rig, MeshAsset cpuMesh, GpuGlbModel.Staged staged,
                         /** Per material: the unique-texture cache key, or null. */
                         List<String> materialImageSha, float skinRadius, int triangles) {}

    /** {@code gpu} records which renderer path this data was staged for (config is read in
     *  {@code prepare}). */
    public record Prepared(List<PreparedModel> models, Map<String, GlbTexture.Decoded> textures,
                           List<String> errors, boolean gpu, long millis) {}

    /**
     * Replaced as a whole by an immutable map at the end of apply. apply empties it first, so
     * between the close of the old models and the final assignment, get returns null for every id.
     */
    private volatile Map<String, LoadedGlb> models = Map.of();
    /**
     * Texture ids registered by the last apply. The next apply releases them. This set is only
     * touched inside apply.
     */
    private final Set<Identifier> registeredTextures = new HashSet<>();
    /** Missing-model errors already reported, so each one logs once per reload. */
    private final java.util.Set<String> reportedMissing = java.util.Collections.newSetFromMap(
            new java.util.concurrent.ConcurrentHashMap<>());
    /**
     * Errors from prepare plus upload and rig-mismatch errors from apply, for the latest reload.
     */
    private volatile List<String> lastErrors = List.of();
    /** One-line timing/memory summary of the last reload. */
    private volatile String lastLoadReport = "";
    /**
     * The 1x1 white texture is registered once, on the first apply. It is kept out of
     * registeredTextures, so later reloads never release it.
     */
    private boolean whiteRegistered;

    private GlbModelCache() {
    }

    @Override
    protected Prepared prepare(PreparableReloadListener.SharedState state) {
        ResourceManager manager = state.resourceManager();
        // Any renderer setting other than "cpu", including null, selects the GPU path.
        boolean gpu = !"cpu".equals(MonsterConfig.get().renderer);
        long t0 = System.nanoTime();
        // Synchronized because worker threads add errors concurrently.
        List<String> errors = Collections.synchronizedList(new ArrayList<>());
        // A concurrent map, so that computeIfAbsent from several workers submits exactly one
        // decode per texture key.
        Map<String, Future<GlbTexture.Decoded>> textureJobs = new ConcurrentHashMap<>();
        // Half the cores, between 1 and 4 threads.
        int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
        // Daemon threads do not keep the JVM alive if a reload is left hanging at shutdown.
        // Example: 8 cores gives 4 threads, 2 cores gives 1, and 12 cores is capped at 4.
        ExecutorService pool = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "weraisedamonster-glb-loader");
            t.setDaemon(true);
            return t;
        });
        List<Future<PreparedModel>> jobs = new ArrayList<>();
        // Model jobs and the texture decodes they queue share this pool. Model jobs never wait on
        // texture futures, so they cannot block each other.
        for (String assetId : AssetIds.ALL) {
            jobs.add(pool.submit(() -> prepareOne(manager, assetId, gpu, pool, textureJobs, errors)));
        }
        List<PreparedModel> out = new ArrayList<>();
        // Results are collected in AssetIds.ALL order. A null result means prepareOne already
        // recorded the error.
        for (Future<PreparedModel> f : jobs) {
            try {
                PreparedModel pm = f.get();
                if (pm != null) {
                    out.add(pm);
                }
            } catch (Exception e) {
                // Future.get wraps a worker's exception, so the cause's message is the useful one.
                errors.add(String.valueOf(e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
            }
        }
        // Texture futures are read only after every model job has finished, so no new keys can
        // appear while this loop runs.
        Map<String, GlbTexture.Decoded> textures = new LinkedHashMap<>();
        for (var e : textureJobs.entrySet()) {
            try {
                textures.put(e.getKey(), e.getValue().get());
            } catch (Exception ex) {
                errors.add("texture " + e.getKey() + ": " + ex.getMessage());
            }
        }
        // Every future has already been awaited, so shutdown just lets the idle threads end.
        pool.shutdown();
        long ms = (System.nanoTime() - t0) / 1_000_000;
        WeRaisedAMonsterMod.LOGGER.info("We Raised A Monster GLB prepare: {} models, {} unique base textures,"
                + " renderer {}, {} ms ({} threads)", out.size(), textures.size(), gpu ? "gpu" : "cpu", ms, threads);
        return new Prepared(out, textures, List.copyOf(errors), gpu, ms);
    }

    /** Worker-side per-asset work: load and parse the GLB, build rig and mesh, queue texture
     *  decodes and, in GPU mode, stage the model. Errors are recorded and yield null. */
    private static PreparedModel prepareOne(ResourceManager manager, String assetId, boolean gpu,
                                            ExecutorService pool,
                                            Map<String, Future<GlbTexture.Decoded>> textureJobs,
                                            List<String> errors) {
        Identifier rl = Identifier.fromNamespaceAndPath("weraisedamonster", AssetIds.resourcePath(assetId));
        try {
            Optional<Resource> res = manager.getResource(rl);
            // A missing resource is recorded as an error, and the null return makes prepare skip
            // this asset.
            if (res.isEmpty()) {
                errors.add("[" + assetId + "] missing resource " + rl);
                return null;
            }
            final byte[] bytes;
            try (InputStream in = res.get().open()) {
                bytes = in.readAllBytes();
            }
            GlbContainer glb = GlbContainer.parse(assetId, bytes);
            RigAsset rig = RigAsset.load(glb);
            MeshAsset mesh = MeshAsset.load(glb);
            List<String> matSha = new ArrayList<>();
            for (MeshAsset.Material m : mesh.materials()) {
                // A null entry keeps the list aligned with the material indices, so apply maps
                // material i to texture slot i.
                if (m.baseColorImage() < 0) {
                    matSha.add(null); // material without a base colour image
                    continue;
                }
                MeshAsset.Image img = mesh.images().get(m.baseColorImage());
                // Tint baked into the texture, GPU path only. The cache key includes the factor, so a
                // tinted material stays a separate entry from untinted uses of the same image.
                float[] factor = gpu && GlbTexture.isTinted(m.baseColorFactor()) ? m.baseColorFactor() : null;
                // Example: a tinted use of an image gives "<sha>*[1.0, 0.5, 0.5, 1.0]", while an
                // untinted use gives just "<sha>".
                String key = factor == null ? img.sha256()
                        : img.sha256() + "*" + java.util.Arrays.toString(factor);
                matSha.add(key);
                // The first material to need a key submits the decode. Later materials with the
                // same key, from this asset or any other, reuse that future.
                textureJobs.computeIfAbsent(key, k -> pool.submit(() ->
                        GlbTexture.decode(assetId + "/" + img.name(), img.bytes(),
                                12, factor)));
            }
            // The radius and the triangle count come from the CPU mesh before staging, so both
            // renderer paths report them the same way.
            float radius = skinRadius(rig, mesh);
            int tris = mesh.triangleCount();
            if (gpu) {
                // Fur is enabled only when the config's furShading list is non-null and contains
                // the base id. That means a blood variant follows its base's setting.
                boolean fur = me.c356.weraisedamonster.config.MonsterConfig.get().furShading != null
                        && me.c356.weraisedamonster.config.MonsterConfig.get().furShading
                        .contains(AssetIds.baseOf(assetId));
                GpuGlbModel.Staged staged = GpuGlbModel.stage(rig, mesh, fur);
                if (fur) {
                    WeRaisedAMonsterMod.LOGGER.info("We Raised A Monster fur shading {}: {} strands",
                            assetId, staged.furStrands());
                }
                // GPU mode keeps only the staged data and drops the CPU mesh. CPU mode below does
                // the opposite.
                return new PreparedModel(assetId, rig, null, staged, matSha, radius, tris);
            }
            return new PreparedModel(assetId, rig, mesh, null, matSha, radius, tris);
        } catch (Exception e) {
            // Each failing asset is recorded and logged on its own, and the other assets keep
            // loading.
            errors.add("[" + assetId + "] " + e.getMessage());
            WeRaisedAMonsterMod.LOGGER.error("Failed to load GLB asset {} from {}", assetId, rl, e);
            return null;
        }
    }

    /** Largest distance of any vertex from its dominant bind-pose joint (from the origin for
     *  unskinned primitives). */
    static float skinRadius(RigAsset rig, MeshAsset mesh) {
        // Starts at 0, so a mesh with no vertices has radius 0.
        float r = 0f;
        Matrix4f inv = new Matrix4f();
        Vector3f jp = new Vector3f();
        for (MeshAsset.Primitive p : mesh.primitives()) {
            float[] pos = p.positions();
            if (!p.skinned()) {
                for (int i = 0; i < p.vertexCount(); i++) {
                    // Example: an unskinned vertex at (3, 4, 0) gives a radius of 5.
                    r = Math.max(r, (float) Math.sqrt(pos[i * 3] * pos[i * 3] + pos[i * 3 + 1] * pos[i * 3 + 1]
                            + pos[i * 3 + 2] * pos[i * 3 + 2]));
                }
                continue;
            }
            RigAsset.Skin skin = rig.skins()[p.skin()];
            // Bind-pose joint position = inverse(inverseBindMatrix).translation, per skin.
            float[] jointPos = new float[skin.jointCount() * 3];
            for (int i = 0; i < skin.jointCount(); i++) {
                // Reads the 16 floats for joint i starting at offset i*16. Inverting the inverse
                // bind matrix gives the joint's bind transform, and its translation is the joint's
                // position.
                inv.set(skin.inverseBindMatrices(), i * 16).invert().getTranslation(jp);
                jointPos[i * 3] = jp.x;
                jointPos[i * 3 + 1] = jp.y;
                jointPos[i * 3 + 2] = jp.z;
            }
            for (int vi = 0; vi < p.vertexCount(); vi++) {
                // Measure from the joint with the largest weight.
                int best = 0;
                // Starting at -1 lets the first slot win even when its weight is 0. The strict >
                // keeps the earlier slot on a tie. Example: weights (0.2, 0.5, 0.3, 0) pick slot
                // 1.
                float bw = -1f;
                // Vertices carry exactly four joint/weight slots, so both arrays have a stride of
                // 4.
                for (int k = 0; k < 4; k++) {
                    if (p.weights()[vi * 4 + k] > bw) {
                        bw = p.weights()[vi * 4 + k];
                        best = p.joints()[vi * 4 + k];
                    }
                }
                // best indexes the skin's joint list, which is the same indexing used to build
                // jointPos.
                float dx = pos[vi * 3] - jointPos[best * 3];
                float dy = pos[vi * 3 + 1] - jointPos[best * 3 + 1];
                float dz = pos[vi * 3 + 2] - jointPos[best * 3 + 2];
                r = Math.max(r, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
            }
        }
        return r;
    }

    @Override
    protected void apply(Prepared prepared, PreparableReloadListener.SharedState state) {
        long t0 = System.nanoTime();
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        // Old models are closed before anything new is uploaded, so the previous load's resources
        // are freed before the new ones are allocated.
        for (LoadedGlb old : models.values()) {
            old.close();
        }
        models = Map.of();
        // This releases only the ids recorded by the previous apply.
        for (Identifier old : registeredTextures) {
            tm.release(old);
        }
        registeredTextures.clear();
        if (!whiteRegistered) {
            NativeImage white = new NativeImage(NativeImage.Format.RGBA, 1, 1, false);
            white.setPixelABGR(0, 0, 0xFFFFFFFF);
            tm.register(GlbRenderTypes.WHITE, new DynamicTexture(() -> "weraisedamonster white", white));
            whiteRegistered = true;
        }

        // One registered texture per unique key. Id path: glb/tex_<sha16>
        // (tinted: <sha16>_<key hash>).
        Map<String, Identifier> texIds = new HashMap<>();
        // The estimate is width * height * 4 bytes summed over all mip levels. Example: a 256x256
        // level 0 counts 262,144 bytes.
        long texBytes = 0;
        for (var e : prepared.textures().entrySet()) {
            String key = e.getKey();
            // The tint suffix is hex, so the id stays a valid Identifier path.
            String suffix = key.contains("*") ? "_" + Integer.toHexString(key.hashCode()) : "";
            Identifier id = Identifier.fromNamespaceAndPath("weraisedamonster",
                    "glb/tex_" + key.substring(0, 16) + suffix);
            try (GlbTexture.Decoded decoded = e.getValue()) {
                for (NativeImage level : decoded.levels()) {
                    texBytes += (long) level.getWidth() * level.getHeight() * 4;
                }
                tm.register(id, new GlbTexture(decoded));
            }
            // Recording the id lets the next apply release it.
            registeredTextures.add(id);
            texIds.put(e.getKey(), id);
        }

        Map<String, LoadedGlb> next = new HashMap<>();
        List<PreparedModel> ordered = new ArrayList<>(prepared.models());
        // false sorts before true, and List.sort is stable. So ids containing "_blood" move to the
        // end while the others keep their order. Each base model is therefore in next before its
        // blood variant asks for it.
        ordered.sort((a, b) -> Boolean.compare(a.assetId().contains("_blood"), b.assetId().contains("_blood")));
        long geomBytes = 0;
        int shared = 0;
        List<String> errors = new ArrayList<>(prepared.errors());
        for (PreparedModel pm : ordered) {
            List<Identifier> matTex = new ArrayList<>();
            for (String sha : pm.materialImageSha()) {
                // A key whose decode failed has no entry in texIds, so that material gets null,
                // the same as a material with no image.
                matTex.add(sha == null ? null : texIds.get(sha));
            }
            try {
                if (pm.staged() != null) {
                    // The staged data is closed when this block ends, whether the upload succeeds
                    // or throws.
                    try (GpuGlbModel.Staged staged = pm.staged()) {
                        // A blood variant is uploaded against its base model; report when its rig
                        // does not match the base's.
                        LoadedGlb base = pm.assetId().endsWith("_blood") ? next.get(AssetIds.baseOf(pm.assetId())) : null;
                        if (base != null) {
                            // A mismatch is only reported. The upload still goes ahead against the
                            // base's GPU model.
                            String why = rigMismatch(base.rig(), pm.rig());
                            if (why != null) {
                                errors.add("[" + pm.assetId() + "] blood variant differs from base: " + why);
                            }
                        }
                        GpuGlbModel gpu = GpuGlbModel.upload(pm.assetId(), pm.rig(), staged, matTex,
                                base == null ? null : base.gpu());
                        geomBytes += gpu.gpuBytes();
                        // Counts the uploads whose GPU model reports that it shares geometry with
                        // its base.
                        shared += gpu.sharesGeometry() ? 1 : 0;
                        next.put(pm.assetId(), new LoadedGlb(pm.assetId(), pm.rig(), null, gpu,
                                pm.skinRadius(), pm.triangles()));
                    }
                } else {
                    next.put(pm.assetId(), new LoadedGlb(pm.assetId(), pm.rig(),
                            new ClientGlbModel(pm.assetId(), pm.rig(), pm.cpuMesh(), matTex),
                            null, pm.skinRadius(), pm.triangles()));
                }
            } catch (RuntimeException e) {
                errors.add("[" + pm.assetId() + "] upload: " + e.getMessage());
                WeRaisedAMonsterMod.LOGGER.error("Failed to upload GLB {}", pm.assetId(), e);
            }
        }
        // The new models are published with a single volatile write of an immutable copy.
        models = Map.copyOf(next);
        lastErrors = List.copyOf(errors);
        // Clearing this lets get report a still-missing model once more after the new reload.
        reportedMissing.clear();
        for (String err : errors) {
            WeRaisedAMonsterMod.LOGGER.error("We Raised A Monster GLB error: {}", err);
        }
        long applyMs = (System.nanoTime() - t0) / 1_000_000;
        // Locale.ROOT keeps the decimal separator a dot. Example: 5,242,880 bytes prints as 5.0
        // MB.
        lastLoadReport = String.format(java.util.Locale.ROOT, "renderer=%s models=%d errors=%d"
                        + " prepare_ms=%d apply_ms=%d gpu_geometry_MB=%.1f shared_blood_buffers=%d"
                        + " textures=%d texture_MB=%.1f",
                prepared.gpu() ? "gpu" : "cpu", models.size(), errors.size(),
                prepared.millis(), applyMs, geomBytes / (1024.0 * 1024.0), shared,
                texIds.size(), texBytes / (1024.0 * 1024.0));
        WeRaisedAMonsterMod.LOGGER.info("We Raised A Monster GLB apply: {}", lastLoadReport);
    }

    /** Why {@code variant} does not match {@code base} (node count, node names and parents, or a
     *  clip of the base missing), or null when it matches. */
    static String rigMismatch(RigAsset base, RigAsset variant) {
        // Checks stop at the first difference and report only that difference.
        if (base.nodeCount() != variant.nodeCount()) {
            return "node count " + variant.nodeCount() + " != " + base.nodeCount();
        }
        for (int i = 0; i < base.nodeCount(); i++) {
            // Names are compared null-safely, and parents are compared by node index.
            if (!Objects.equals(base.node(i).name(), variant.node(i).name())
                    || base.node(i).parent() != variant.node(i).parent()) {
                return "node " + i + " '" + variant.node(i).name()
                        + "' differs from '" + base.node(i).name() + "'";
            }
        }
        // Only the base's clips have to be present. Extra clips in the variant are allowed.
        for (String clip : base.clips().keySet()) {
            if (!variant.hasClip(clip)) {
                return "missing clip " + clip;
            }
        }
        return null;
    }

    public LoadedGlb get(String assetId) {
        LoadedGlb m = models.get(assetId);
        // Logs at most once per id per reload, because add returns false for an id already
        // reported. An empty id returns null without logging.
        if (m == null && !assetId.isEmpty() && reportedMissing.add(assetId)) {
            WeRaisedAMonsterMod.LOGGER.error(
                    "We Raised A Monster: model '{}' is not loaded (see earlier GLB errors)", assetId);
        }
        return m;
    }

    public boolean has(String assetId) {
        // Unlike get, this never logs.
        return models.containsKey(assetId);
    }

    public Map<String, LoadedGlb> all() {
        // This is the immutable map built in apply, or an empty map before the first apply.
        return models;
    }

    public List<String> errors() {
        return lastErrors;
    }

    /** Timing/memory line from the last apply. */
    public String loadReport() {
        return lastLoadReport;
    }

    /** The dissolve mask for {@code assetId}'s collection (per-monster override, else the shared default). */
    public static Identifier dissolveMask(String assetId) {
        // The lookup uses the base id, so a blood variant gets the same mask as its base.
        return DISSOLVE_MASKS.getOrDefault(me.c356.weraisedamonster.assets.AssetIds.baseOf(assetId),
                GlbRenderTypes.DISSOLVE_MASK);
    }
}
