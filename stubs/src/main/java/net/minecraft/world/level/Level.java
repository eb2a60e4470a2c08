// Stand-in for Minecraft's Level: a map of block states over flat ground (grass at y=64 over dirt and stone,
// bedrock at the bottom), block entities, entities in a list, game time, sounds and ray casts.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Keeps one in-memory world instead of the game's chunk storage: changed blocks and block entities
 * sit in maps keyed by packed position, every other position reads as the generated flat layers,
 * and entities live in one insertion-ordered map that setBlock, the entity queries and clip all
 * read.
 */
public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER =
            ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    /**
     * Fixed for every dimension, the nether included; in the game the build limits come from each
     * dimension's type, and the nether's run from 0 to 255.
     */
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;
    /** The grass layer of the flat ground. */
    public static final int GROUND_Y = 64;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final RegistryAccess registryAccess;
    private final RandomSource random = RandomSource.create();
    private final DamageSources damageSources = new DamageSources();
    /** Blocks that differ from the flat ground, by packed position. */
    private final Map<Long, BlockState> blocks = new HashMap<>();
    /** Per column (packed x, z), the highest y ever set. */
    private final Map<Long, Integer> columnTops = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    /** Entities by id, in the order they were added. */
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean clientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    /** The server running this level; null on the client. */
    public MinecraftServer getServer() {
        // Always null in this stub, server levels included; the game's server level returns its
        // server.
        return null;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** The overworld day clock's total ticks. */
    public abstract long getOverworldClockTime();

    /** Dark enough to sleep: from dusk (12542) to just before dawn (23460) on the day clock. */
    public boolean isDarkOutside() {
        long t = Math.floorMod(getOverworldClockTime(), 24000L);
        return t >= 12542L && t < 23460L;
    }

    @Override
    public int getMinY() {
        return MIN_Y;
    }

    @Override
    public int getMaxY() {
        return MAX_Y;
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < MIN_Y || y > MAX_Y;
    }

    // ---- blocks ----

    private static long column(int x, int z) {
        return ChunkPos.pack(x, z);
    }

    /** The flat ground: bedrock at the bottom, stone, three layers of dirt, grass at GROUND_Y, air above. */
    protected BlockState generated(int y) {
        if (y == MIN_Y) return Blocks.BEDROCK.defaultBlockState();
        if (y < GROUND_Y - 3) return Blocks.STONE.defaultBlockState();
        if (y < GROUND_Y) return Blocks.DIRT.defaultBlockState();
        if (y == GROUND_Y) return Blocks.GRASS_BLOCK.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Plain air outside build height; the game's gives void air there.
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        BlockState s = blocks.get(pos.asLong());
        return s != null ? s : generated(pos.getY());
    }

    public boolean isLoaded(BlockPos pos) {
        // Any position inside build height counts as loaded; the game's also needs its chunk to be
        // loaded.
        return !isOutsideBuildHeight(pos.getY());
    }

    /** Sets a block; makes, keeps or drops its block entity; reshapes connecting neighbours unless told not to. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        long key = pos.asLong();
        blocks.put(key, state);
        columnTops.merge(column(pos.getX(), pos.getZ()), pos.getY(), Math::max);
        BlockEntity be = blockEntities.get(key);
        if (be != null && old.getBlock() != state.getBlock()) {
            blockEntities.remove(key);
            be = null;
        }
        if (be != null) {
            be.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock eb) {
            blockEntities.put(key, eb.newBlockEntity(pos.immutable(), state));
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
            // Only the four horizontal neighbours are reshaped; the game's also updates the blocks
            // above and below.
            for (Direction d : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
                BlockPos n = pos.relative(d);
                BlockState ns = getBlockState(n);
                BlockState shaped = Block.updateFromNeighbourShapes(ns, this, n);
                // The neighbour is set with UPDATE_KNOWN_SHAPE, so reshaping reaches only direct
                // neighbours; in the game a reshaped neighbour goes on to update its own
                // neighbours, up to a recursion limit.
                if (shaped != ns) setBlock(n, shaped, flags | Block.UPDATE_KNOWN_SHAPE);
            }
        }
        return true;
    }

    private static BlockState emptied(BlockState state) {
        // The fluid left behind is a default water or lava block; the game's keeps the fluid's own
        // state, so a flowing fluid would stay flowing there.
        if (state.getFluidState().isEmpty()) return Blocks.AIR.defaultBlockState();
        return state.getFluidState().is(net.minecraft.tags.FluidTags.LAVA)
                ? Blocks.LAVA.defaultBlockState() : Blocks.WATER.defaultBlockState();
    }

    /** Breaks the block with its effect and, if asked, drops its item when it has a loot table. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        levelEvent(2001, pos, Block.getId(state));
        if (drop && hasLootTable(state.getBlock())) Block.popResource(this, pos, new ItemStack(state.getBlock().asItem()));
        return setBlock(pos, emptied(state), Block.UPDATE_ALL);
    }

    /**
     * A broken block drops what its loot table names; here a table drops the block's own item. The game's
     * blocks have theirs in its data pack; another namespace's block needs
     * data/<namespace>/loot_table/blocks/<path>.json on the class path.
     */
    private static boolean hasLootTable(Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        return id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) || ResourceManager.classPath(PackType.SERVER_DATA)
                .getResource(id.withPath("loot_table/blocks/" + id.getPath() + ".json")).isPresent();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    /** The block entities whose position lies in the given chunk. */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : blockEntities.values()) {
            BlockPos p = be.getBlockPos();
            if (p.getX() >> 4 == chunk.x() && p.getZ() >> 4 == chunk.z()) out.put(p, be);
        }
        return out;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = Math.max(GROUND_Y, columnTops.getOrDefault(column(x, z), MIN_Y));
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = top; y >= MIN_Y; y--) {
            if (type.isOpaque().test(getBlockState(p.set(x, y, z)))) return y + 1;
        }
        return MIN_Y;
    }

    /** No block at or above pos keeps the sky out (only occluding blocks, leaves and fluids do). */
    public boolean canSeeSky(BlockPos pos) {
        int top = Math.max(GROUND_Y, columnTops.getOrDefault(column(pos.getX(), pos.getZ()), MIN_Y));
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = pos.getY(); y <= top; y++) {
            BlockState s = getBlockState(p.set(pos.getX(), y, pos.getZ()));
            if (s.canOcclude() || s.is(BlockTags.LEAVES) || !s.getFluidState().isEmpty()) return false;
        }
        return true;
    }

    private static int floor(double d) {
        return (int) Math.floor(d);
    }

    /** Whether no block's collision shape overlaps the box. */
    public boolean noCollision(AABB box) {
        for (int x = floor(box.minX); x <= floor(box.maxX); x++) {
            for (int y = floor(box.minY); y <= floor(box.maxY); y++) {
                for (int z = floor(box.minZ); z <= floor(box.maxZ); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    for (AABB b : getBlockState(p).getCollisionShape(this, p).toAabbs()) {
                        if (b.move(p).intersects(box)) return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity.getBoundingBox());
    }

    public boolean noCollision(Entity entity, AABB box) {
        // The entity is ignored and only block shapes are tested; the game's also checks other
        // entities' hard hitboxes and the world border against the box.
        return noCollision(box);
    }

    public boolean containsAnyLiquid(AABB box) {
        for (int x = floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    if (!getFluidState(new BlockPos(x, y, z)).isEmpty()) return true;
                }
            }
        }
        return false;
    }

    /** Walks the ray through the blocks it crosses and stops at the first shape it meets. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom();
        Vec3 to = ctx.getTo();
        Vec3 d = to.subtract(from);
        BlockPos end = BlockPos.containing(to);
        Direction away = Direction.getApproximateNearest(d.x, d.y, d.z);
        if (d.lengthSqr() < 1.0E-7) return BlockHitResult.miss(to, away, end);
        int x = floor(from.x), y = floor(from.y), z = floor(from.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / d.x;
        double tdy = sy == 0 ? Double.MAX_VALUE : sy / d.y;
        double tdz = sz == 0 ? Double.MAX_VALUE : sz / d.z;
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.x : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.y : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.z : from.z - z);
        while (true) {
            BlockPos p = new BlockPos(x, y, z);
            BlockHitResult hit = clipShape(ctx.getBlockShape(getBlockState(p), this, p), p, from, d);
            if (hit != null) return hit;
            if (tx > 1 && ty > 1 && tz > 1) break;
            if (tx < ty && tx < tz) { x += sx; tx += tdx; }
            else if (ty < tz) { y += sy; ty += tdy; }
            else { z += sz; tz += tdz; }
        }
        return BlockHitResult.miss(to, away.getOpposite(), end);
    }

    /** The first entry of the segment from + t*d (t in 0..1) into the shape's boxes at pos, or null. */
    private static BlockHitResult clipShape(VoxelShape shape, BlockPos pos, Vec3 from, Vec3 d) {
        if (shape.isEmpty()) return null;
        Vec3 start = from.add(d.scale(0.001));
        for (AABB b : shape.toAabbs()) {
            if (b.move(pos).contains(start)) {
                return new BlockHitResult(start, Direction.getApproximateNearest(d.x, d.y, d.z).getOpposite(), pos, true);
            }
        }
        BlockHitResult best = null;
        double bestT = Double.MAX_VALUE;
        for (AABB box : shape.toAabbs()) {
            AABB b = box.move(pos);
            double tMin = 0, tMax = 1;
            Direction face = null;
            double[] o = {from.x, from.y, from.z}, v = {d.x, d.y, d.z};
            double[] lo = {b.minX, b.minY, b.minZ}, hi = {b.maxX, b.maxY, b.maxZ};
            Direction[] neg = {Direction.WEST, Direction.DOWN, Direction.NORTH};
            Direction[] posFace = {Direction.EAST, Direction.UP, Direction.SOUTH};
            boolean miss = false;
            for (int a = 0; a < 3 && !miss; a++) {
                if (Math.abs(v[a]) < 1.0E-12) {
                    if (o[a] < lo[a] || o[a] > hi[a]) miss = true;
                    continue;
                }
                double t1 = (lo[a] - o[a]) / v[a], t2 = (hi[a] - o[a]) / v[a];
                Direction entered = v[a] > 0 ? neg[a] : posFace[a];
                double near = Math.min(t1, t2), far = Math.max(t1, t2);
                if (near > tMin) { tMin = near; face = entered; }
                tMax = Math.min(tMax, far);
                if (tMin > tMax) miss = true;
            }
            if (!miss && face != null && tMin < bestT) {
                bestT = tMin;
                best = new BlockHitResult(from.add(d.scale(tMin)), face, pos, false);
            }
        }
        return best;
    }

    // ---- entities ----

    /** Adds an entity to the level's list; subclasses fire the load events. */
    protected void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public boolean addFreshEntity(Entity entity) {
        if (getEntity(entity.getUUID()) != null) return false;
        addEntity(entity);
        return true;
    }

    /** Entities still in the level (not removed). */
    public List<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (!e.isRemoved()) out.add(e);
        return out;
    }

    public Entity getEntity(int id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entities.values()) if (!e.isRemoved() && e.getUUID().equals(id)) return e;
        return null;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            T t = test.tryCast(e);
            if (t != null && e.getBoundingBox().intersects(box) && filter.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(cls), box, filter);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box) {
        return getEntitiesOfClass(cls, box, e -> true);
    }

    /** Tells watchers an entity was hurt (the client's hurt flash); nothing to show here. */
    public void broadcastDamageEvent(Entity entity, DamageSource source) {
    }

    // ---- effects ----

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        // Prints the sound's id and position to standard output instead of sending it to nearby
        // players; the excepted entity, source, volume and pitch are ignored.
        System.out.println("[sound] " + sound.location() + " @ " + String.format(Locale.ROOT, "%.1f %.1f %.1f", x, y, z));
    }

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /** A client-side particle; the server level shows none. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** A world effect; 2001 (a block breaking) is heard as the block's break sound. */
    public void levelEvent(int type, BlockPos pos, int data) {
        // Every other event type does nothing here; the game's sends each one to nearby clients.
        if (type == 2001) {
            BlockState s = Block.stateById(data);
            playSound(null, pos, s.getSoundType().getBreakSound(), SoundSource.BLOCKS, 1.0F, 1.0F);
        }
    }

    /** A block's animation event (a chest lid, a note); only clients show it. */
    public void blockEvent(BlockPos pos, Block block, int type, int data) {
    }
}
