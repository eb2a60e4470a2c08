package me.c356.weraisedamonster.story;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.c356.weraisedamonster.entity.MimicEntity;
import me.c356.weraisedamonster.registry.ModRegistries;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

/** Mimics: entities that copy a player, spawned with a role and optionally a single viewer. */
public final class Mimicry {
    private Mimicry() {}

    /** Ids of the mimics spawned, kept in memory only. */
    static final Set<UUID> LIVE =
            ConcurrentHashMap.newKeySet();

    /** Spawns one mimic of {@code of} at {@code at}, facing {@code yaw}, with the given role. */
    public static MimicEntity spawnMimic(ServerLevel level, ServerPlayer of, Vec3 at, float yaw, String role) {
        return spawnMimic(level, of, at, yaw, role, null);
    }

    /** As above, with a viewer that may be null. */
    public static MimicEntity spawnMimic(ServerLevel level, ServerPlayer of, Vec3 at, float yaw,
                                  String role, UUID viewer) {
        MimicEntity m = ModRegistries.MIMIC.create(level, EntitySpawnReason.EVENT);
        if (m == null) return null;
        // The id is recorded before the entity is added to the level.
        LIVE.add(m.getUUID()); // tracked by the mimic's own id
        m.setPos(at);
        m.setYRot(yaw);
        m.setYBodyRot(yaw);
        m.setYHeadRot(yaw);
        m.setCopyOf(of);
        m.setRole(role);
        // A null viewer is passed through as-is.
        m.setViewer(viewer);
        level.addFreshEntity(m);
        return m;
    }

    /** Of several players, the one whose summed distance to the others is smallest.
     *  Precondition: {@code players} non-empty. */
    static ServerPlayer pickNearOthers(List<ServerPlayer> players) {
        // getFirst throws on an empty list.
        ServerPlayer best = players.getFirst();
        double bd = Double.MAX_VALUE;
        for (ServerPlayer p : players) {
            double sum = 0;
            for (ServerPlayer q : players) sum += p.distanceTo(q);
            // Strict comparison keeps the earlier player on ties. Each sum includes a zero
            // distance to itself. Players at x = 0, 1 and 10 sum to 11, 10 and 19, so the one at 1
            // is picked.
            if (sum < bd) {
                bd = sum;
                best = p;
            }
        }
        return best;
    }

}
