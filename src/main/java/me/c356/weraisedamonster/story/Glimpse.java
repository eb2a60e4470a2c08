package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.c356.weraisedamonster.animation.RigAsset;
import me.c356.weraisedamonster.assets.ActionFallback;
import me.c356.weraisedamonster.assets.AssetIds;
import me.c356.weraisedamonster.assets.ServerRigs;
import me.c356.weraisedamonster.entity.GlbPropEntity;
import me.c356.weraisedamonster.entity.MimicEntity;
import me.c356.weraisedamonster.registry.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A brief sight of the creature, shown to one player at a distance and removed when the
 * player comes near, looks away, leaves, or its time runs out.
 */
public final class Glimpse
{
    private Glimpse()
    {
    }

    /** Tag set on glimpse props */
    public static final String TAG = "glimpse";

    /**
     * What a glimpse shows.
     */
    public enum Mode
    {
        CREATURE,
        /** A copy of the player; {@link #show} currently always uses {@link #CREATURE} */
        COPY
    }

    /** Ids of the glimpse props spawned and not yet dismissed */
    static final Set<UUID> LIVE = ConcurrentHashMap.newKeySet();
    /**
     * A player closer than this many blocks makes the glimpse vanish.
     */
    static final double NEAR = 12.0;
    static final double MIN = 20.0;
    static final double MAX = 28.0;
    /**
     * Ticks after showing during which looking away does not dismiss the glimpse.
     */
    static final int GRACE = 10;

    public static boolean live(UUID id)
    {
        return LIVE.contains(id);
    }

    // The creature's body height, by stage
    static final double[] HEIGHT = {0.8, 1.0, 1.8, 2.6, 3.5};

    // until: the tick the glimpse ends; since: the tick it was shown; aimY: the height above
    // its feet at which the player's sight of it is checked
    record Shown(UUID entity, UUID player, long until, long since, double aimY)
    {
    }

    /**
     * Glimpses currently tracked by tick. Entries leave only through tick or clear.
     */
    private static final List<Shown> SHOWN = new ArrayList<>();

    /**
     * Returns false when no spot is found or the prop cannot be made.
     */
    public static boolean show(MinecraftServer server, StorySession s, ServerPlayer p, Mode mode, int seconds)
    {
        // Only the creature form is shown
        mode = Mode.CREATURE;
        var level = p.level();
        // The stage is clamped to 1-5, and 4 is used when it is unknown. Stage 3, for example,
        // checks a 1.8 tall, 1.0 wide box.
        var at = spot(level, p,
                mode == Mode.COPY ? 1.8 : HEIGHT[Math.max(1, Math.min(5,
                        s.state.creatureStage() > 0 ? s.state.creatureStage() : 4)) - 1],
                mode == Mode.COPY ? 0.6 : 1.0);
        if (at == null)
        {
            Story.probe("glimpse", "no spot for " + p.getGameProfile().name());
            return false;
        }
        var yaw = (float) Story.yawTo(at.x, at.z, p.getX(), p.getZ());
        var life = (long) seconds * 20;
        Entity e;
        double aimY;
        if (mode == Mode.COPY)
        {
            var m = Mimicry.spawnMimic(level, p, at, yaw, TAG, p.getUUID());
            if (m == null) return false;
            // The entity lives 40 ticks past the tracked end, so tick's "time" dismissal normally
            // removes it first.
            m.setLifeTicks((int) life + 40);
            m.stay();
            m.getLookControl().setLookAt(p, 90.0f, 90.0f);
            e = m;
            aimY = 1.0;
        }
        else
        {
            // Stage 1-5, read from the live state; 4 when unknown
            int stage = Math.max(1, Math.min(5,
                    s.state.creatureStage() > 0 ? s.state.creatureStage() : 4));
            String asset = AssetIds.stage(stage);
            RigAsset rig = ServerRigs.rigOrNull(asset);
            // A rig that is missing plays "idle". Otherwise "stare" is used, or the fallback
            // ActionFallback picks from the clips the rig has.
            String clip = rig == null ? "idle" : ActionFallback.resolve("stare", rig::hasClip);
            var g = viewerProp(level, asset, at, yaw, p);
            if (g == null) return false;
            g.setModel(asset, clip, true).setLifeTicks((int) life + 40);
            e = g;
            // Sight is checked at 60% of body height; at stage 4 that is 2.1 blocks.
            aimY = HEIGHT[stage - 1] * 0.6;
        }
        var now = Story.now(server);
        SHOWN.add(new Shown(e.getUUID(), p.getUUID(), now + life, now, aimY));
        Story.probe("glimpse", String.format(Locale.ROOT, "shown %s to %s d=%.1f seen=%s",
                mode.name().toLowerCase(Locale.ROOT), p.getGameProfile().name(),
                at.distanceTo(p.position()), Sight.sees(p, at.add(0, 1, 0))));
        return true;
    }

    /**
     * A model prop shown only to {@code viewer}
     */
    static GlbPropEntity viewerProp(ServerLevel level, String asset, Vec3 pos, float yaw, ServerPlayer viewer)
    {
        var e = ModRegistries.GLB_PROP.create(level, EntitySpawnReason.EVENT);
        if (e == null) return null;
        e.setPos(pos);
        e.setYRot(yaw);
        e.setModel(asset, "", true).setTag(TAG);
        e.setViewer(viewer.getUUID());
        // Registered as live before it enters the world.
        LIVE.add(e.getUUID());
        level.addFreshEntity(e);
        return e;
    }

    /** A clear patch of dry land ahead of the player, 28 down to 20 blocks out, that the
     * player can see; null when there is none
     */
    static Vec3 spot(ServerLevel level, ServerPlayer p)
    {
        return spot(level, p, 1.8, 0.6);
    }

    static Vec3 spot(ServerLevel level, ServerPlayer p, double height, double width)
    {
        // Only the horizontal part of the look is kept.
        var look = p.getLookAngle().multiply(1, 0, 1);
        if (look.lengthSqr() < 1.0e-4) return null; // a straight-down look has no horizon to put her on
        look = look.normalize();
        // Tries 28, 26, 24, 22 and 20 blocks out, farthest first.
        for (double d = MAX; d >= 20.0; d -= 2.0)
        {
            double x = p.getX() + look.x * d;
            double z = p.getZ() + look.z * d;
            var probe = BlockPos.containing(x, p.getY(), z);
            // Unloaded positions are skipped, so the search never reaches into an unloaded chunk.
            if (!level.isLoaded(probe) || !Story.isDryLand(level, probe.getX(), probe.getZ())) continue;
            var ground = Story.ground(level, x, z);
            // The ground must lie within 12 blocks of the player's height.
            if (Math.abs(ground.getY() - p.getY()) > 12.0) continue;
            var at = new Vec3(ground.getX() + 0.5, ground.getY(), ground.getZ() + 0.5);
            // The whole body box must be clear of collision
            var box = new AABB(
                    at.x - width / 2.0, at.y, at.z - width / 2.0,
                    at.x + width / 2.0, at.y + height, at.z + width / 2.0);
            if (!level.noCollision(box)) continue;
            if (!Sight.sees(p, at.add(0, 1, 0))) continue;
            return at;
        }
        return null;
    }

    /** Dismisses glimpses that timed out, were approached, or were looked away from */
    static void tick(MinecraftServer server)
    {
        if (SHOWN.isEmpty()) return;
        var now = Story.now(server);
        var it = SHOWN.iterator();
        while (it.hasNext())
        {
            var g = it.next();
            // An entity is looked up only in Story.level. One not found there, or dead, is dropped
            // from tracking without a probe.
            var e = Story.level(server).getEntity(g.entity());
            var p = Story.player(server, g.player());
            if (e == null || !e.isAlive())
            {
                it.remove();
                LIVE.remove(g.entity());
                Mimicry.LIVE.remove(g.entity());
                continue;
            }
            String why = null;
            // Checks run in this order and only the first reason counts. The look-away check waits
            // GRACE ticks so a fresh glimpse is not dismissed at once.
            if (p == null || p.level() != e.level()) why = "gone";
            else if (now >= g.until()) why = "time";
            else if (p.distanceTo(e) < NEAR) why = "near";
            else if (now - g.since() > GRACE
                    && !Sight.sees(p, e.position().add(0, g.aimY(), 0))) why = "looked away";
            else if (e instanceof MimicEntity m) m.getLookControl().setLookAt(p, 90.0f, 90.0f);
            if (why != null)
            {
                e.discard();
                it.remove();
                LIVE.remove(g.entity());
                Mimicry.LIVE.remove(g.entity());
                Story.probe("glimpse", "gone " + why);
            }
        }
    }

    /** Forgets every glimpse being tracked */
    public static void clear()
    {
        // Tracking is dropped, but the spawned props are not discarded here.
        for (var g : SHOWN) Mimicry.LIVE.remove(g.entity());
        SHOWN.clear();
        LIVE.clear();
    }

    public static int active()
    {
        return SHOWN.size();
    }
}
