// Stand-in for Minecraft's ClientLevel: the client's view of the level. The client runs in the server's
// process, so it mirrors the server's level of the same dimension: blocks, block entities, entities (by
// id), game time and the day clock are read from it. Its particles go to the client's particle engine.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    private final Level server;

    public ClientLevel(Level server) {
        super(server.dimension(), server.registryAccess(), true);
        this.server = server;
    }

    public Iterable<Entity> entitiesForRendering() {
        return server.getAllEntities();
    }

    /** The sky's colour (ARGB) above pos at the day clock's hour: bright blue at noon, dark at midnight. */
    public int getSkyColor(Vec3 pos, float partialTicks) {
        float dayFraction = Math.floorMod(getOverworldClockTime(), 24000L) / 24000.0F;
        // The sun is highest at tick 6000 and lowest at 18000.
        float sun = (float) Math.cos((dayFraction - 0.25F) * Math.PI * 2.0) * 2.0F + 0.5F;
        float light = Math.max(0.0F, Math.min(1.0F, sun));
        return ARGB.colorFromFloat(1.0F, 0.47F * light, 0.65F * light, light);
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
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
