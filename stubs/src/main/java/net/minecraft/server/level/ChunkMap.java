// Stand-in for Minecraft's ChunkMap: which chunks each player sees (those within the view distance).
package net.minecraft.server.level;

public class ChunkMap {
    private final ServerLevel level;

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public boolean isChunkTracked(ServerPlayer player, int x, int z) {
        int view = level.getServer().getPlayerList().getViewDistance();
        return player.level() == level && !player.isRemoved()
                && Math.abs((player.getBlockX() >> 4) - x) <= view && Math.abs((player.getBlockZ() >> 4) - z) <= view;
    }
}
