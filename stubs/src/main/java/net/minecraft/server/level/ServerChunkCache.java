// Stand-in for Minecraft's ServerChunkCache: which chunks are loaded (seen by a player, forced, or held by a
// ticket); loads and drops them each tick and fires the chunk load event; the entities saved in a chunk
// load with it.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final Map<Long, LevelChunk> loaded = new HashMap<>();
    private final Set<Long> everLoaded = new HashSet<>();
    private final Set<Long> forced = new HashSet<>();
    /** Ticket-held chunks and the game time their ticket runs out. */
    private final Map<Long, Long> tickets = new HashMap<>();

    ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    public boolean hasChunk(int x, int z) {
        return loaded.containsKey(ChunkPos.pack(x, z));
    }

    /** The chunk if it is loaded, else null (it is not loaded for the asking). */
    public LevelChunk getChunkNow(int x, int z) {
        return loaded.get(ChunkPos.pack(x, z));
    }

    /** Keeps the chunks within radius of pos loaded for the ticket's time; they load on the next tick. */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        long until = level.getGameTime() + type.timeout();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                tickets.merge(ChunkPos.pack(pos.x() + dx, pos.z() + dz), until, Math::max);
            }
        }
    }

    boolean setForced(int x, int z, boolean force) {
        return force ? forced.add(ChunkPos.pack(x, z)) : forced.remove(ChunkPos.pack(x, z));
    }

    /** Loads what is wanted now and drops the rest. */
    void tick() {
        tickets.values().removeIf(until -> until < level.getGameTime());
        Set<Long> wanted = new HashSet<>(forced);
        wanted.addAll(tickets.keySet());
        int view = level.getServer().getPlayerList().getViewDistance();
        for (ServerPlayer p : level.players()) {
            int cx = p.getBlockX() >> 4, cz = p.getBlockZ() >> 4;
            for (int dx = -view; dx <= view; dx++) {
                for (int dz = -view; dz <= view; dz++) wanted.add(ChunkPos.pack(cx + dx, cz + dz));
            }
        }
        loaded.keySet().retainAll(wanted);
        for (long key : wanted) {
            if (loaded.containsKey(key)) continue;
            LevelChunk chunk = new LevelChunk(level, ChunkPos.unpack(key));
            loaded.put(key, chunk);
            ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk, everLoaded.add(key));
            level.loadEntities(key);
        }
    }

    /** The server stops: every chunk unloads. */
    void unloadAll() {
        loaded.clear();
    }
}
