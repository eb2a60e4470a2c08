// Stand-in for Minecraft's ClientLevel: the client's view of the level. The client runs in the server's
// process, so it mirrors the server's level of the same dimension: blocks, block entities, entities (by
// id), game time and the day clock are read from it.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final Level server;

    public ClientLevel(Level server) {
        super(server.dimension(), server.registryAccess(), true);
        this.server = server;
    }

    /** The server level this client level mirrors. */
    public Level serverLevel() {
        return server;
    }

    public Iterable<Entity> entitiesForRendering() {
        return server.getAllEntities();
    }

    @Override
    public long getGameTime() {
        return server.getGameTime();
    }

    @Override
    public long getOverworldClockTime() {
        return server.getOverworldClockTime();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return server.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return server.getBlockEntity(pos);
    }

    @Override
    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        return server.blockEntitiesIn(chunk);
    }

    @Override
    public List<Entity> getAllEntities() {
        return server.getAllEntities();
    }

    @Override
    public Entity getEntity(int id) {
        return server.getEntity(id);
    }

    @Override
    public Entity getEntity(UUID id) {
        return server.getEntity(id);
    }

    @Override
    public List<? extends Player> players() {
        return server.players();
    }
}
