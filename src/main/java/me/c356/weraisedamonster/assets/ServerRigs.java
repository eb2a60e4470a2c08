/*
 * Loads and caches rigs on the server. load parses the SERVER_RIGS list once into the shared map,
 * and rigOrNull calls it first and then lazily parses any other catalogued ID on demand. readBytes
 * finds a GLB through the Fabric mod container or, failing that, the class loader. rig,
 * clipSeconds and put all read or write that same map, and every method that touches it is static
 * synchronized.
 */
package me.c356.weraisedamonster.assets;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.animation.GlbContainer;
import me.c356.weraisedamonster.animation.RigAsset;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * Server-side rig loading from the same resource catalogue as the client
 * renderer, without any client classes.
 */
public final class ServerRigs {

    private ServerRigs() {}

    /**
     * Guarded by the class lock through the synchronized static methods. A later put or lazy load
     * replaces or adds entries here.
     */
    private static final Map<String, RigAsset> RIGS = new HashMap<>();

    public static synchronized void load() {
        // Preloading is skipped once the map holds anything, so a rig installed with put before
        // the first load also skips it. If every preload failed, the map stays empty and the next
        // call tries again.
        if (!RIGS.isEmpty()) return;
        long t0 = System.nanoTime();
        for (String id : AssetIds.SERVER_RIGS) {
            try {
                RIGS.put(id, RigAsset.load(GlbContainer.parse(id, readBytes(id))));
            } catch (Exception e) {
                WeRaisedAMonsterMod.LOGGER.error("WeRaisedAMonster: cannot load rig {} ({})",
                    id, AssetIds.resourcePath(id), e);
            }
        }
        WeRaisedAMonsterMod.LOGGER.info("WeRaisedAMonster server rigs: {} rigs in {} ms",
            RIGS.size(), (System.nanoTime() - t0) / 1_000_000);
    }

    /** Raw GLB bytes from the mod resources — no client classes required. */
    public static byte[] readBytes(String assetId) throws IOException {
        String path = "assets/weraisedamonster/" + AssetIds.resourcePath(assetId);
        Optional<ModContainer> mod = FabricLoader.getInstance().getModContainer("weraisedamonster");
        if (mod.isPresent()) {
            Optional<Path> p = mod.get().findPath(path);
            if (p.isPresent()) return Files.readAllBytes(p.get());
        }
        try (InputStream in = ServerRigs.class.getClassLoader().getResourceAsStream(path)) {
            // getResourceAsStream returns null for a missing resource; that is turned into an
            // IOException, which callers here catch and log.
            if (in == null) throw new IOException("resource not found: " + path);
            return in.readAllBytes();
        }
    }

    /** A loaded rig; throws when it cannot be loaded. */
    public static RigAsset rig(String assetId) {
        RigAsset rig = rigOrNull(assetId);
        if (rig == null) {
            throw new IllegalStateException("WeRaisedAMonster rig '" + assetId + "' is not loaded (see log)");
        }
        return rig;
    }

    public static synchronized RigAsset rigOrNull(String assetId) {
        // Java monitors are re-entrant, so calling the synchronized load from here does not block.
        load();
        RigAsset rig = RIGS.get(assetId);
        // Only IDs in AssetIds.ALL are parsed on demand; unknown IDs return null without touching
        // the filesystem. A failed parse is not stored, so the next call retries it.
        if (rig == null && AssetIds.ALL.contains(assetId)) {
            try {
                rig = RigAsset.load(GlbContainer.parse(assetId, readBytes(assetId)));
                RIGS.put(assetId, rig);
            } catch (Exception e) {
                WeRaisedAMonsterMod.LOGGER.error("WeRaisedAMonster: cannot load rig {}", assetId, e);
            }
        }
        return rig;
    }

    public static float clipSeconds(String assetId, String clip, float fallback) {
        RigAsset rig = rigOrNull(assetId);
        // Returns the fallback when the rig cannot be loaded or lacks the clip, so callers always
        // get a number.
        return rig != null && rig.hasClip(clip) ? rig.clip(clip).duration() : fallback;
    }

    /** Installs a rig loaded elsewhere. */
    public static synchronized void put(String assetId, RigAsset rig) {
        // Replaces any rig already stored under the same ID.
        RIGS.put(assetId, rig);
    }
}
