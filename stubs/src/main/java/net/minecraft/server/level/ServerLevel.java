// Stand-in for Minecraft's ServerLevel: the server's level; ticks its entities and chunks, fires the entity
// load/unload events, counts particles and sends them to its players, skips the night when all its players
// sleep, and reads the day clock and game rules from its server. When the server stops it saves: its
// non-player entities go to NBT by chunk and come back when their chunk loads again, and its saved data
// is written.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public class ServerLevel extends Level {
    private static final int SLEEP_TICKS = 100;
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    /** The entities saved when the server stopped, by chunk, until their chunk loads again. */
    private final Map<Long, List<CompoundTag>> savedEntities = new HashMap<>();
    private final Holder<WorldClock> overworldClock;
    private LevelData.RespawnData respawnData;
    private long particlesSent;
    /** How long every player here has been asleep. */
    private int sleepTicks;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        this.overworldClock = server.registryAccess().get(WorldClocks.OVERWORLD).orElseThrow();
        this.respawnData = new LevelData.RespawnData(
                GlobalPos.of(dimension, new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0)), 0, 0);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public ServerClockManager clockManager() {
        return server.clockManager();
    }

    @Override
    public long getOverworldClockTime() {
        return server.clockManager().getTotalTicks(overworldClock);
    }

    public LevelData.RespawnData getRespawnData() {
        return respawnData;
    }

    /** Particles asked for so far (each player near enough is sent them). */
    public long particlesSent() {
        return particlesSent;
    }

    // ---- chunks ----

    @Override
    public boolean isLoaded(BlockPos pos) {
        return super.isLoaded(pos) && chunkSource.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        ChunkPos c = ChunkPos.unpack(chunkPos);
        return chunkSource.hasChunk(c.x(), c.z());
    }

    public boolean setChunkForced(int x, int z, boolean forced) {
        return chunkSource.setForced(x, z, forced);
    }

    // ---- entities ----

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    /** Puts a joining or respawned player into the level. */
    public void addNewPlayer(ServerPlayer player) {
        addEntity(player);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(player, this);
        chunkSource.tick();
    }

    /** Takes a leaving player out at once. */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        removeEntity(player);
    }

    private void removeEntity(Entity entity) {
        if (entities.remove(entity.getId()) != null) {
            ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
        }
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public ServerPlayer getRandomPlayer() {
        List<ServerPlayer> alive = new ArrayList<>();
        for (ServerPlayer p : players()) if (p.isAlive()) alive.add(p);
        return alive.isEmpty() ? null : alive.get(getRandom().nextInt(alive.size()));
    }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            T t = test.tryCast(e);
            if (t != null && filter.test(t)) out.add(t);
        }
        return out;
    }

    // ---- saving ----

    /**
     * The server stops: each non-player entity is saved to NBT under its chunk and unloaded (ENTITY_UNLOAD
     * fires), the chunks unload, and the saved data is written.
     */
    public void save() {
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e instanceof ServerPlayer) continue;
            if (e.shouldBeSaved()) {
                TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registryAccess());
                out.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString());
                e.saveWithoutId(out);
                savedEntities.computeIfAbsent(ChunkPos.pack(e.blockPosition()), k -> new ArrayList<>())
                        .add(out.buildResult());
            }
            e.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            removeEntity(e);
        }
        chunkSource.unloadAll();
        dataStorage.save();
    }

    /** A chunk loaded: the entities saved in it are made again from their NBT and enter the level (ENTITY_LOAD). */
    void loadEntities(long chunk) {
        List<CompoundTag> saved = savedEntities.remove(chunk);
        if (saved == null) return;
        for (CompoundTag tag : saved) {
            Entity e = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(tag.getStringOr("id", "")))
                    .create(this, EntitySpawnReason.LOAD);
            e.load(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), tag));
            addEntity(e);
            ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(e, this);
        }
    }

    // ---- ticking ----

    /**
     * One tick: game time, the night skip, chunk loading, every entity (only players while the tick rate is
     * frozen), then entities that were removed leave.
     */
    public void tick() {
        boolean runs = server.tickRateManager().runsNormally();
        if (runs) gameTime++;
        tickSleep();
        chunkSource.tick();
        for (Entity e : new ArrayList<>(entities.values())) {
            if (!e.isRemoved() && (runs || e instanceof ServerPlayer)) e.tick();
        }
        for (Iterator<Entity> it = entities.values().iterator(); it.hasNext(); ) {
            Entity e = it.next();
            if (e.isRemoved()) {
                it.remove();
                ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(e, this);
            }
        }
    }

    /**
     * Once every player here has slept for 100 ticks, the day clock (if time advances) moves on to
     * the next morning and they all wake.
     */
    private void tickSleep() {
        List<ServerPlayer> players = players();
        boolean allAsleep = !players.isEmpty() && players.stream().allMatch(ServerPlayer::isSleeping);
        sleepTicks = allAsleep ? sleepTicks + 1 : 0;
        if (sleepTicks < SLEEP_TICKS) return;
        sleepTicks = 0;
        if (getGameRules().get(GameRules.ADVANCE_TIME)) {
            long next = getOverworldClockTime() + 24000L;
            server.clockManager().setTotalTicks(overworldClock, next - next % 24000L);
        }
        for (ServerPlayer p : players) p.stopSleeping();
    }

    // ---- effects ----

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return sendParticles(type, false, false, x, y, z, count, dx, dy, dz, speed);
    }

    /** Counts the particles, sends them to the players close enough and returns how many those are. */
    public <T extends ParticleOptions> int sendParticles(T type, boolean overrideLimiter, boolean alwaysShow,
                                                         double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer p : players()) {
            if (sendParticles(p, type, overrideLimiter, alwaysShow, x, y, z, count, dx, dy, dz, speed)) sent++;
        }
        return sent;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean overrideLimiter,
                                                             boolean alwaysShow, double x, double y, double z,
                                                             int count, double dx, double dy, double dz, double speed) {
        double range = overrideLimiter ? 512 : 32;
        if (player.level() != this || player.distanceToSqr(x, y, z) > range * range) return false;
        particlesSent += Math.max(1, count);
        player.connection.send(new ClientboundLevelParticlesPacket(type, x, y, z, (float) dx, (float) dy, (float) dz,
                (float) speed, count));
        return true;
    }

    /** A blast of the given radius: breaks the blocks it reaches and is heard. */
    public ServerExplosion explode(Entity source, double x, double y, double z, float radius) {
        ServerExplosion explosion = new ServerExplosion(this, source, new net.minecraft.world.phys.Vec3(x, y, z), radius);
        explosion.explode();
        return explosion;
    }
}
