/*
 * Spawns short-lived gore around a point: blood particles, floor and wall decal entities, GLB prop
 * entities, corpse entities, and vanilla block/item displays created through a summon command.
 * Every spawned entity gets TAG. The mod entities also get a lifetime, at least 20 ticks, passed
 * to setLifeTicks. Displays instead carry a wram_until_<tick> tag, which sweep compares with game
 * time every 100 ticks near players. clear removes tagged gore in a box around a block, and
 * clearAll removes it across the whole level. Floor decals and props are not spawned where onWater
 * finds fluid.
 */
package me.c356.weraisedamonster.story;

import java.util.Locale;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.assets.AssetIds;
import me.c356.weraisedamonster.entity.DecalEntity;
import me.c356.weraisedamonster.entity.GlbPropEntity;
import me.c356.weraisedamonster.registry.ModRegistries;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Низкоуровневые примитивы крови/мяса/трупов на display-сущностях с
 * auto-despawn по таймеру (тег `wram_until_<gameTick>`). Очистка — sweep раз
 * в 100 тиков + clear(центр, радиус) для обнуления перед спауном улик/боссов.
 */
public final class Gore {

    private Gore() {}

    /**
     * Marker on every entity spawned here; sweep and clear select by it, and clearAll uses it for
     * props and displays.
     */
    public static final String TAG = "wram_gore";
    /**
     * Prefix followed by an absolute game tick; summon appends the tick and sweep parses
     * everything after the prefix.
     */
    static final String UNTIL = "wram_until_";
    /**
     * RGB colours for DustParticleOptions: the brighter one fills the main burst cloud, the darker
     * one the secondary spray and drips.
     */
    static final int BLOOD = 0x5E0A0A;
    static final int BLOOD_FRESH = 0x8A1010;

    /** TTL трупа/туши по умолчанию = 15 мин. */
    public static final long CORPSE_LIFE = 18000L;

    // --- Процедурная кровь (частицы) ---

    public static void burst(ServerLevel level, Vec3 at, int amount) {
        // Three layers from one amount: fresh dust in a tight cloud, darker dust at half the count
        // spread wider and flatter, and nether-wart block debris at a quarter but never fewer than
        // 4. For amount 20 that is 20, 10 and 5; for amount 6 it is 6, 3 and 4.
        level.sendParticles(new DustParticleOptions(BLOOD_FRESH, 1.6f), at.x, at.y, at.z, amount, 0.35, 0.30, 0.35, 0.02);
        level.sendParticles(new DustParticleOptions(BLOOD, 1.1f), at.x, at.y, at.z, amount / 2, 0.6, 0.2, 0.6, 0.01);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.NETHER_WART_BLOCK.defaultBlockState()),
                at.x, at.y, at.z, Math.max(4, amount / 4), 0.25, 0.25, 0.25, 0.15);
    }

    /** Куски мяса (ITEM_PARTICLE предмета) — для разрыва на части. */
    public static void chunks(ServerLevel level, Vec3 at, ItemStack meat, int amount) {
        // Only the stack's item reaches the particle option, so the stack's count does not change
        // the number of particles.
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, meat.getItem()),
                at.x, at.y, at.z, amount, 0.15, 0.15, 0.15, 0.12);
    }

    public static void drip(ServerLevel level, Vec3 at) {
        // Three small dark dust particles with zero speed, so they hang at the point.
        level.sendParticles(new DustParticleOptions(BLOOD, 0.9f), at.x, at.y, at.z, 3, 0.05, 0.05, 0.05, 0.0);
    }

    // --- Декали крови / следов: декаль-сущность на земле/стене ---

    public static void pool(MinecraftServer server, ServerLevel level, Vec3 at, float size, long lifeTicks) {
        // Picks a random pool texture and a random yaw and scales the size by 1.25; as a floor
        // decal it is skipped over fluid.
        var rnd = level.getRandom();
        decal(level, at, DecalEntity.POOLS.get(rnd.nextInt(DecalEntity.POOLS.size())), size * 1.25f,
                rnd.nextFloat() * 360f, false, lifeTicks);
    }

    /**
     * Same as pool but picks from SPLATS and uses the size unscaled.
     */
    public static void splat(ServerLevel level, Vec3 at, float size, long lifeTicks) {
        var rnd = level.getRandom();
        decal(level, at, DecalEntity.SPLATS.get(rnd.nextInt(DecalEntity.SPLATS.size())), size,
                rnd.nextFloat() * 360f, false, lifeTicks);
    }

    public static void footprint(ServerLevel level, Vec3 at, float yaw, float size, long lifeTicks) {
        // Floor decal with the caller's yaw, so a trail can follow the walking direction.
        decal(level, at, "blood_footprint", size, yaw, false, lifeTicks);
    }

    public static void smear(ServerLevel level, Vec3 at, float yaw, float size, long lifeTicks) {
        // The only wall decal here, so decal places it even over fluid.
        decal(level, at, "blood_smear", size, yaw, true, lifeTicks);
    }

    // --- GLB-реквизит ---

    public static void meat(MinecraftServer server, ServerLevel level, Vec3 at, String item, long lifeTicks) {
        var rnd = level.getRandom();
        // Random meat-chunk asset with a random yaw; like every prop it is not spawned over fluid.
        prop(level, at, AssetIds.MEAT_CHUNKS.get(rnd.nextInt(AssetIds.MEAT_CHUNKS.size())),
                rnd.nextFloat() * 360f, lifeTicks);
    }

    public static void bone(MinecraftServer server, ServerLevel level, Vec3 at, long lifeTicks) {
        var rnd = level.getRandom();
        prop(level, at, "bones_femur", rnd.nextFloat() * 360f, lifeTicks);
    }

    public static void ribs(ServerLevel level, Vec3 at, float yaw, long lifeTicks) {
        prop(level, at, "bones_ribcage", yaw, lifeTicks);
    }

    public static void skull(ServerLevel level, Vec3 at, boolean cow, float yaw, long lifeTicks) {
        // The flag chooses between the two skull assets.
        prop(level, at, cow ? "skull_cow" : "skull_old", yaw, lifeTicks);
    }

    public static void dirt(ServerLevel level, Vec3 at, long lifeTicks) {
        prop(level, at, "dirt_clods", level.getRandom().nextFloat() * 360f, lifeTicks);
    }

    /** GLB-туша животного + лужа крови + куски. */
    public static void carcass(MinecraftServer server, ServerLevel level, Vec3 at, String kind, float yaw, long lifeTicks) {
        // Unknown kinds fall back to the sheep carcass. The length sizes the pool and the scatter
        // radius: 1.4 for cow, 0.5 for chicken, 1.0 otherwise. A cow pool ends up 1.4 × 1.6 × 1.25
        // = 2.8 after pool's own scaling.
        var asset = switch (kind) { case "cow" -> "carcass_cow"; case "pig" -> "carcass_pig";
                case "chicken" -> "carcass_chicken"; default -> "carcass_sheep"; };
        float len = switch (kind) { case "cow" -> 1.4f; case "chicken" -> 0.5f; default -> 1.0f; };
        pool(server, level, at, len * 1.6f, lifeTicks);
        prop(level, at, asset, yaw, lifeTicks);
        var rnd = level.getRandom();
        // Two meat chunks with splats at a random angle, at a distance of len × 0.8 to len × 1.3
        // and at the same height. For a cow that is about 1.12 to 1.82 blocks.
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double d = len * (0.8 + rnd.nextDouble() * 0.5);
            Vec3 m = at.add(Math.cos(a) * d, 0, Math.sin(a) * d);
            meat(server, level, m, "", lifeTicks);
            splat(level, m, 0.5f, lifeTicks);
        }
    }

    // --- Трупы ---

    /** Спавнит CorpseEntity с лужей крови и кусками мяса. Возвращает null, если сущность не создалась. */
    public static me.c356.weraisedamonster.entity.CorpseEntity corpse(MinecraftServer server, ServerLevel level,
            Vec3 at, String animal, String look, float yaw, long lifeTicks) {
        // create can return null, in which case no pool or meat is spawned either.
        var e = ModRegistries.CORPSE.create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT);
        if (e == null) return null;
        e.setPos(at.x, at.y, at.z);
        e.setYRot(yaw);
        // Any entity id ending in "sheep" is forced to the sheared look, whatever look the caller
        // passed.
        if (animal.endsWith("sheep")) look = sheared(look);
        e.setAnimal(animal, look, 0, 1.0f)
                .setTag(TAG)
                .setLifeTicks((int) Math.min(Integer.MAX_VALUE, Math.max(20, lifeTicks)));
        level.addFreshEntity(e);
        // Size class by id suffix: cow and horse 1.4, chicken and rabbit 0.5, everything else 1.0.
        // The pool gets len × 1.5, which pool scales by 1.25 again.
        float len = animal.endsWith("cow") || animal.endsWith("horse") ? 1.4f
                : animal.endsWith("chicken") || animal.endsWith("rabbit") ? 0.5f : 1.0f;
        pool(server, level, at, len * 1.5f, lifeTicks);
        var rnd = level.getRandom();
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double d = len * (0.8 + rnd.nextDouble() * 0.5);
            Vec3 m = at.add(Math.cos(a) * d, 0, Math.sin(a) * d);
            meat(server, level, m, "", lifeTicks);
            splat(level, m, 0.5f, lifeTicks);
        }
        return e;
    }

    /** Труп по виду и облику живого ванильного существа; null для не-ванильных. */
    public static me.c356.weraisedamonster.entity.CorpseEntity corpseOf(MinecraftServer server, ServerLevel level,
            net.minecraft.world.entity.LivingEntity a) {
        // The registry key string, such as "minecraft:cow", is both the namespace check and the
        // animal id passed to corpse. Any other namespace returns null. The lifetime 18000 is the
        // same value as CORPSE_LIFE.
        String type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getKey(a.getType()).toString();
        if (!type.startsWith("minecraft:")) return null;
        return corpse(server, level, a.position(), type,
                me.c356.weraisedamonster.entity.CorpseEntity.lookOf(a),
                a.getYRot(), 18000L);
    }

    /**
     * Parses the look as an SNBT compound, with null or empty meaning a new empty compound, and
     * sets Sheared. If parsing throws, the result holds only the Sheared flag and the rest of the
     * look is dropped.
     */
    static String sheared(String look) {
        try {
            var t = (look == null || look.isEmpty()) ? new net.minecraft.nbt.CompoundTag()
                    : net.minecraft.nbt.TagParser.parseCompoundFully(look);
            t.putBoolean("Sheared", true);
            return t.toString();
        } catch (Exception ignored) { return "{Sheared:1b}"; }
    }

    /** Спавнит GLB-проп (ModRegistries.GLB_PROP). null на воде или если сущность не создалась. */
    static GlbPropEntity prop(ServerLevel level, Vec3 at, String asset, float yaw, long lifeTicks) {
        // The fluid check runs before create, so no entity is made over fluid; the lifetime clamp
        // matches corpse.
        var e = !onWater(level, at) ? ModRegistries.GLB_PROP.create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT) : null;
        if (e == null) return null;
        e.setPos(at.x, at.y, at.z);
        e.setYRot(yaw);
        e.setModel(asset, "", true)
                .setTag(TAG)
                .setLifeTicks((int) Math.min(Integer.MAX_VALUE, Math.max(20, lifeTicks)));
        level.addFreshEntity(e);
        return e;
    }

    static boolean onWater(ServerLevel level, Vec3 at) {
        // Lifting the point by 0.01 makes a position exactly on a block's top face test the block
        // above it. The block below is tested as well. Any fluid counts, not only water.
        var p = net.minecraft.core.BlockPos.containing(at.x, at.y + 0.01, at.z);
        return !level.getFluidState(p).isEmpty() || !level.getFluidState(p.below()).isEmpty();
    }

    /** Спавнит декаль; null для напольной декали на воде или если сущность не создалась. */
    static DecalEntity decal(ServerLevel level, Vec3 at, String texture, float size, float yaw, boolean wall, long lifeTicks) {
        // Wall decals skip the fluid test; floor decals over fluid return null without creating an
        // entity.
        var e = !wall && onWater(level, at) ? null
                : ModRegistries.DECAL.create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT);
        if (e == null) return null;
        e.setPos(at.x, at.y, at.z);
        e.setYRot(yaw);
        e.setDecal(texture, size, wall)
                .setTag(TAG)
                .setLifeTicks((int) Math.min(Integer.MAX_VALUE, Math.max(20, lifeTicks)));
        level.addFreshEntity(e);
        return e;
    }

    static void block(MinecraftServer server, ServerLevel level, Vec3 at,
                      String block, float sx, float sy, float sz, float yaw, float roll, long lifeTicks) {
        // The translation moves the block back by half its width and depth. With no rotation, this
        // centres the scaled block horizontally on the point, with its base at at.y. Locale.ROOT
        // keeps dots as decimal separators in the SNBT.
        float[] q = quat(yaw, roll);
        summon(server, level, "block_display", at,
                String.format(Locale.ROOT,
                        "block_state:{Name:\"%s\"},transformation:{left_rotation:[%.4ff,%.4ff,%.4ff,%.4ff],"
                                + "right_rotation:[0f,0f,0f,1f],translation:[%.3ff,0f,%.3ff],scale:[%.3ff,%.3ff,%.3ff]}",
                        block, q[0], q[1], q[2], q[3], -sx / 2, -sz / 2, sx, sy, sz), lifeTicks);
    }

    static void item(MinecraftServer server, ServerLevel level, Vec3 at,
                     String item, float scale, float yaw, float pitch, long lifeTicks) {
        // Uniform scale on all three axes; the fixed display mode and zero translation leave the
        // item centred on the point.
        float[] q = quatYX(yaw, pitch);
        summon(server, level, "item_display", at,
                String.format(Locale.ROOT,
                        "item:{id:\"%s\",count:1},item_display:\"fixed\","
                                + "transformation:{left_rotation:[%.4ff,%.4ff,%.4ff,%.4ff],right_rotation:[0f,0f,0f,1f],"
                                + "translation:[0f,0f,0f],scale:[%.3ff,%.3ff,%.3ff]}",
                        item, q[0], q[1], q[2], q[3], scale, scale, scale), lifeTicks);
    }

    static void summon(MinecraftServer server, ServerLevel level, String type, Vec3 at,
                       String nbt, long lifeTicks) {
        // The expiry is an absolute tick: at game time 1000 with lifeTicks 5 it is 1020, so the
        // tag reads wram_until_1020. Command output is suppressed, and a failing command is logged
        // instead of thrown.
        long until = level.getGameTime() + Math.max(20, lifeTicks);
        String cmd = String.format(Locale.ROOT, "summon minecraft:%s %.3f %.3f %.3f {%s,Tags:[\"%s\",\"%s%d\"]}",
                type, at.x, at.y, at.z, nbt, TAG, UNTIL, until);
        CommandSourceStack src = server.createCommandSourceStack()
                .withLevel(level).withSuppressedOutput();
        try {
            server.getCommands().performPrefixedCommand(src, cmd);
        } catch (Exception e) {
            WeRaisedAMonsterMod.LOGGER.warn("Gore: cannot summon {}", type, e);
        }
    }

    // --- Кватернионы (x,y,z,w) ---

    /** Yaw + поворот вокруг +Z (плоскость кубика/спрайта → на тверди). */
    static float[] quat(float yaw, float zDeg) {
        // Product of a yaw rotation about Y (negated yaw) and a rotation about Z, so Z is applied
        // first. Each angle is halved for the quaternion. For yaw 90 and roll 0 the result is (0,
        // −0.7071, 0, 0.7071).
        double hy = Math.toRadians(-yaw) / 2, hz = Math.toRadians(zDeg) / 2;
        double cy = Math.cos(hy), sy = Math.sin(hy), cz = Math.cos(hz), sz = Math.sin(hz);
        return new float[]{(float) (sy * sz), (float) (sy * cz), (float) (cy * sz), (float) (cy * cz)};
    }

    /** Yaw (вокруг Y) + pitch (вокруг X) — ориентация итема вдоль взгляда. */
    static float[] quatYX(float yaw, float pitchDeg) {
        // Product of yaw about Y and pitch about X, so pitch is applied first; the −sy·sx z term
        // comes from the cross product of the two axes.
        double hy = Math.toRadians(-yaw) / 2, hx = Math.toRadians(pitchDeg) / 2;
        double cy = Math.cos(hy), sy = Math.sin(hy), cx = Math.cos(hx), sx = Math.sin(hx);
        return new float[]{(float) (cy * sx), (float) (sy * cx), (float) (-sy * sx), (float) (cy * cx)};
    }

    /**
     * Авто-снос истёкших gore. Срабатывает раз в 100 тиков игрового времени.
     * Сканирует gore-Display'и в радиусе 96 блоков вокруг игроков; удаляет по тегу wram_until_*.
     */
    public static void sweep(MinecraftServer server) {
        // Only the level returned by Story.level is scanned, and only on ticks divisible by 100.
        // Each player's box reaches 96 blocks on every axis, so expired displays far from all
        // players stay until someone approaches.
        ServerLevel level = Story.level(server);
        if (level.getGameTime() % 100 != 0) return;
        long now = level.getGameTime();
        for (ServerPlayer p : level.players()) {
            for (Entity e : level.getEntitiesOfClass(net.minecraft.world.entity.Display.class,
                    new AABB(p.blockPosition()).inflate(96),
                    d -> d.entityTags().contains(TAG))) {
                for (String t : e.entityTags()) {
                    if (t.startsWith(UNTIL)) {
                        try {
                            // An expiry at or before now discards the display, and so does a
                            // suffix that is not a number. The break means only the first UNTIL
                            // tag is read. A TAG display with no UNTIL tag is never removed here.
                            if (Long.parseLong(t.substring(UNTIL.length())) <= now) e.discard();
                        } catch (NumberFormatException ignored) { e.discard();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sweep-lite: сносит gore-Display'и, пропы, декали и трупы в радиусе. Вызывать перед спауном
     * долгоживущей сцены (улики, боссы) чтобы не получить двойную кровь.
     */
    public static void clear(ServerLevel level, net.minecraft.core.BlockPos at, double radius) {
        // A box, not a sphere: it extends radius beyond the block on every axis. Each of the four
        // entity kinds is removed only if it carries TAG.
        AABB box = new AABB(at).inflate(radius);
        for (Entity e : level.getEntitiesOfClass(net.minecraft.world.entity.Display.class, box,
                d -> d.entityTags().contains(TAG))) e.discard();
        for (Entity e : level.getEntitiesOfClass(GlbPropEntity.class, box, d -> TAG.equals(d.tag()))) e.discard();
        for (Entity e : level.getEntitiesOfClass(DecalEntity.class, box, d -> TAG.equals(d.tag()))) e.discard();
        for (Entity e : level.getEntitiesOfClass(me.c356.weraisedamonster.entity.CorpseEntity.class, box, d -> TAG.equals(d.tag()))) e.discard();
    }

    /** Полная очистка уровня: gore-пропы и дисплеи по тегу, все декали, трупы и FX. */
    public static void clearAll(ServerLevel level) {
        // Props and displays are matched by TAG, but every decal, corpse and FX entity in the
        // level is discarded, tagged or not.
        for (Entity e : level.getEntities(ModRegistries.GLB_PROP, d -> TAG.equals(d.tag()))) e.discard();
        for (Entity e : level.getEntities(ModRegistries.DECAL, d -> true)) e.discard();
        for (Entity e : level.getEntities(ModRegistries.CORPSE, d -> true)) e.discard();
        for (Entity e : level.getEntities(ModRegistries.FX, d -> true)) e.discard();
        for (Entity e : level.getEntities(net.minecraft.world.entity.EntityTypes.BLOCK_DISPLAY,
                d -> d.entityTags().contains(TAG))) e.discard();
        for (Entity e : level.getEntities(net.minecraft.world.entity.EntityTypes.ITEM_DISPLAY,
                d -> d.entityTags().contains(TAG))) e.discard();
    }

    /** Сырое мясо животного. */
    public static net.minecraft.world.item.ItemStack meatOf(String kind) {
        // Unknown kinds give mutton, matching the sheep fallback in carcass.
        return new net.minecraft.world.item.ItemStack(switch (kind) {
            case "pig" -> net.minecraft.world.item.Items.PORKCHOP;
            case "cow" -> net.minecraft.world.item.Items.BEEF;
            case "chicken" -> net.minecraft.world.item.Items.CHICKEN;
            default -> net.minecraft.world.item.Items.MUTTON;
        });
    }
}
