package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.registry.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The story's plumbing: its level and clock, who takes part and who is online, where home and
 * the ground are, item drops, and the trace every scene reports through {@link #probe}.
 */
public final class Story {
    private Story() {}

    /** Entity tag of every item the story drops; a story reset removes them. */
    static final String STORY_ITEM = "weraisedamonster_story_item";
    /** Upward speed of a push, the hop {@link Guards#safePush} simulates. */
    static final double PUSH_HOP = 0.51;

    /**
     * Every probe is handed to this hook as well as to the log. Volatile, like
     * {@link Fx#testSink}, so a hook set from a test thread is seen here.
     */
    public static volatile BiConsumer<String, String> testProbe;

    /** One line of the story's trace: an event name and its detail. */
    static void probe(String event, String detail) {
        WeRaisedAMonsterMod.LOGGER.debug("[story] {} {}", event, detail);
        // Read once, so a hook cleared in between is not called as null.
        var hook = testProbe;
        if (hook != null) hook.accept(event, detail);
    }

    // ---- where and when ------------------------------------------------------------------

    /** The story plays in the overworld, where the session is stored too. */
    static ServerLevel level(MinecraftServer server) {
        return server.overworld();
    }

    /** The story clock: overworld game time, which every story timer is measured in. */
    public static long now(MinecraftServer server) {
        return level(server).getGameTime();
    }

    /** Home: the nest, or where the story started before the nest has landed. */
    static BlockPos home(MinecraftServer server, StorySession s) {
        BlockPos nest = s.place("nest");
        return nest != null ? nest : s.place("origin");
    }

    /** The middle of a block's floor. */
    static Vec3 center(BlockPos pos) {
        return Vec3.atBottomCenterOf(pos);
    }

    /** Where feet stand on the column at x, z: the block above its top solid block, leaves ignored. */
    static BlockPos ground(ServerLevel level, double x, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        return new BlockPos(bx, groundY(level, bx, bz), bz);
    }

    static int groundY(ServerLevel level, int x, int z) {
        // The heightmap gives the first free Y over the terrain.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /** Natural ground without water or lava on top, in a loaded chunk (see {@link SiteFinder#column}). */
    static boolean isDryLand(ServerLevel level, int x, int z) {
        SiteScore.Column c = SiteFinder.column(level, x, z);
        return !c.water() && !c.badGround();
    }

    /**
     * The ground of the dry land column nearest to x, z within {@code radius} blocks, searched
     * ring by ring; the ground at x, z itself when there is none.
     */
    static BlockPos dryGround(ServerLevel level, double x, double z, int radius) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        for (int r = 0; r <= radius; r++) {
            BlockPos best = null;
            int bd = Integer.MAX_VALUE;
            // Only the columns on the ring at r, the nearest of them first.
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r || dx * dx + dz * dz >= bd) continue;
                    if (!isDryLand(level, bx + dx, bz + dz)) continue;
                    best = new BlockPos(bx + dx, 0, bz + dz);
                    bd = dx * dx + dz * dz;
                }
            if (best != null) return ground(level, best.getX(), best.getZ());
        }
        return ground(level, x, z);
    }

    /** Minecraft's yaw in degrees from one point to another: 0 faces +Z, 90 faces -X. */
    static double yawTo(double fromX, double fromZ, double toX, double toZ) {
        return Math.toDegrees(Math.atan2(-(toX - fromX), toZ - fromZ));
    }

    /** The horizontal unit vector {x, z} a yaw faces. */
    static double[] dir(float yaw) {
        double a = Math.toRadians(yaw);
        return new double[]{-Math.sin(a), Math.cos(a)};
    }

    // ---- who -----------------------------------------------------------------------------

    /** The session's creature, alive, in whichever level it is; null when unset or not loaded. */
    public static PodkidyshEntity creature(MinecraftServer server, StorySession s) {
        if (s.creature == null) return null;
        for (ServerLevel l : server.getAllLevels()) {
            if (l.getEntity(s.creature) instanceof PodkidyshEntity c && c.isAlive()) return c;
        }
        return null;
    }

    /** The story dog while it is a living wolf, else null. */
    static Wolf dog(MinecraftServer server, StorySession s) {
        if (s.dog == null) return null;
        for (ServerLevel l : server.getAllLevels()) {
            if (l.getEntity(s.dog) instanceof Wolf w && w.isAlive()) return w;
        }
        return null;
    }

    /** The online player with this id; null for a null id or a player who is not online. */
    public static ServerPlayer player(MinecraftServer server, UUID id) {
        return id == null ? null : server.getPlayerList().getPlayer(id);
    }

    /** Online participants, any role, in the order they joined the story. */
    static List<ServerPlayer> online(MinecraftServer server, StorySession s) {
        List<ServerPlayer> out = new ArrayList<>();
        for (Participant p : s.participants) {
            ServerPlayer sp = player(server, p.uuid);
            if (sp != null) out.add(sp);
        }
        return out;
    }

    /** Online parents in role order, eaten ones included. */
    static List<ServerPlayer> onlineParents(MinecraftServer server, StorySession s) {
        List<ServerPlayer> out = new ArrayList<>();
        for (Participant p : s.parents()) {
            ServerPlayer sp = player(server, p.uuid);
            if (sp != null) out.add(sp);
        }
        return out;
    }

    /** Players whose eyes count when a scene must stay unseen: everyone in the story level. */
    static List<ServerPlayer> watchers(MinecraftServer server) {
        return level(server).players();
    }

    /**
     * The parent the creature turns to near {@code near}: the nearest online mama who is alive,
     * not spectating and not eaten, else the nearest such parent of any role; null when there is
     * none.
     */
    static ServerPlayer mama(MinecraftServer server, StorySession s, Vec3 near) {
        List<ServerPlayer> mamas = new ArrayList<>(), any = new ArrayList<>();
        for (ServerPlayer p : onlineParents(server, s)) {
            Participant part = s.participant(p.getUUID());
            if (part.eaten || !p.isAlive() || p.isSpectator()) continue;
            any.add(p);
            if (part.isMama()) mamas.add(p);
        }
        return nearest(mamas.isEmpty() ? any : mamas, near);
    }

    /** The player nearest to pos; null for an empty list. */
    static ServerPlayer nearest(List<ServerPlayer> ps, Vec3 pos) {
        ServerPlayer best = null;
        double bd = Double.MAX_VALUE;
        for (ServerPlayer p : ps) {
            double d = p.position().distanceToSqr(pos);
            if (d < bd) {
                best = p;
                bd = d;
            }
        }
        return best;
    }

    // ---- animals -------------------------------------------------------------------------

    /**
     * Animals the story never takes or eats: named ones, tamed pets and the story dog. The
     * {@code exempt} animal (the story dog, or what stands in for it) is never spared.
     */
    static boolean spared(Animal a, UUID exempt) {
        if (a.getUUID().equals(exempt)) return false;
        return a.hasCustomName() || a instanceof TamableAnimal t && t.isTame() || StoryDog.is(a);
    }

    /** Farm livestock: cows, sheep, pigs and chickens. */
    static boolean farmAnimal(Animal a) {
        var t = a.getType();
        return t == EntityTypes.COW || t == EntityTypes.SHEEP
                || t == EntityTypes.PIG || t == EntityTypes.CHICKEN;
    }

    /** The story dog turns to {@code at} and growls. */
    static void dogGrowlAt(MinecraftServer server, StorySession s, Vec3 at) {
        Wolf dog = dog(server, s);
        if (dog == null) return;
        float yaw = (float) yawTo(dog.getX(), dog.getZ(), at.x, at.z);
        dog.setYRot(yaw);
        dog.setYBodyRot(yaw);
        dog.setYHeadRot(yaw);
        dog.getLookControl().setLookAt(at.x, at.y, at.z, 30f, 30f);
        ModSounds.at((ServerLevel) dog.level(), dog.getEyePosition(),
                ModSounds.vanilla("entity.wolf.growl"), 1.0f, 0.9f);
        probe("dog_growl", dog.blockPosition().toShortString());
    }

    // ---- items and players ---------------------------------------------------------------

    /** Drops an item the story owns: tagged, so a story reset removes it. */
    static ItemEntity dropStoryItem(ServerLevel level, Vec3 pos, ItemStack stack, Vec3 motion) {
        ItemEntity e = item(level, pos, stack, motion);
        e.addTag(STORY_ITEM);
        level.addFreshEntity(e);
        return e;
    }

    /** Drops what a vanished animal leaves behind: an ordinary item, not the story's. */
    static void dropTrace(ServerLevel level, Vec3 pos, ItemStack stack, Vec3 motion) {
        level.addFreshEntity(item(level, pos, stack, motion));
    }

    private static ItemEntity item(ServerLevel level, Vec3 pos, ItemStack stack, Vec3 motion) {
        ItemEntity e = new ItemEntity(level, pos.x, pos.y, pos.z, stack);
        // Replaces the random spread the item starts with.
        e.setDeltaMovement(motion);
        return e;
    }

    /**
     * One item into the player's inventory, or at their feet when it is full. A bound story item
     * is bound to the player who receives it.
     */
    static void give(ServerPlayer p, Item item) {
        ItemStack stack = new ItemStack(item);
        if (ModRegistries.isBound(item)) stack.set(ModRegistries.BOUND_OWNER, p.getUUID());
        if (!p.getInventory().add(stack)) dropStoryItem(p.level(), p.position().add(0, 0.3, 0), stack, Vec3.ZERO);
    }

    /**
     * A hop of {@code strength} blocks a tick away from x, z, signed as for
     * {@code LivingEntity.knockback}: the push goes along (-x, -z).
     */
    static void push(ServerPlayer p, double strength, double x, double z) {
        double len = Math.hypot(x, z);
        if (len < 1e-4) return;
        p.setDeltaMovement(-x / len * strength, PUSH_HOP, -z / len * strength);
        // Makes the server send the new velocity to the player's client.
        p.hurtMarked = true;
    }
}
