// Stand-in for Fabric API's ServerChunkEvents: fired by the stand-in ServerLevel when a chunk loads.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ServerChunkEvents {
    private ServerChunkEvents() {}

    public static final Event<Load> CHUNK_LOAD = EventFactory.createArrayBacked(Load.class,
            listeners -> (level, chunk, generated) -> {
                for (Load l : listeners) l.onChunkLoad(level, chunk, generated);
            });

    @FunctionalInterface
    public interface Load {
        /** generated: the chunk was just generated rather than read back. */
        void onChunkLoad(ServerLevel level, LevelChunk chunk, boolean generated);
    }
}
