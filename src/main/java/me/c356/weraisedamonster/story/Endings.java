package me.c356.weraisedamonster.story;

import java.util.List;
import java.util.Locale;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.MimicEntity;
import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.registry.ModRegistries;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The two endings, good and bad, and the cleanup that completes the story.
 */
public final class Endings {

    // ---- session timer keys -------------------------------------------------
    /** The tick the epilogue is over. */
    static final String END_AT = "ending_end_at";
    /** Bad: the tick the ending began. */
    static final String BAD_T0 = "ending_bad_t0";
    /** Bad: the current step of the ending. */
    static final String BAD_STEP = "ending_bad_step";
    /** Bad: the tick the take-off begins. */
    static final String TAKEOFF_AT = "ending_takeoff_at";
    /** Bad: the creature's Y*100 at take-off. */
    static final String LIFT_FROM = "ending_lift_from";
    /** Bad: the tick the one distant cuckoo sounds. */
    static final String CUCKOO_AT = "ending_cuckoo_at";
    /** Bad: ticks of ending morning still to run. */
    static final String MORNING_LEFT = "ending_morning_left";
    /** Bad: the size of one morning batch (derived from the total on entry). */
    static final String MORNING_STEP = "ending_morning_step";
    /** Bad: the tick since which all players have been alive. */
    static final String ALIVE_AT = "ending_alive_at";

    /** Ticks from the end of an ending to completion. */
    static final long EPILOGUE = 200L;
    /** How long the bad ending waits for everyone to be alive before going on anyway. */
    static final long RESPAWN_WAIT = 300L;
    /** Pause after the thank-you, then the take-off. */
    static final long THANKS_PAUSE = 50L;
    /** How long everyone must have been alive before the thank-you. */
    static final long LOOK_AROUND = 60L;
    /** The climb: blocks per lift step (every other tick). */
    static final double LIFT = 0.5;
    /** Above this (blocks), gone regardless of sight. */
    static final double LIFT_MAX = 40.0;
    /** Above here, gone as soon as the sky can't see her. */
    static final double LIFT_UNSEEN = 8.0;
    /** Pause after take-off, then the one distant cuckoo. */
    static final long CUCKOO_DELAY = 80L;
    /** How far away the wrong cuckoo seems to be. */
    static final double CUCKOO_DISTANCE = 60.0;

    private Endings() {}

    /** Arms the timers for an entered ending. */
    static void onEnter(StorySession s, StoryState next, long now) {
        if (next == StoryState.ENDING_GOOD) {
            s.setTimer(END_AT, now + EPILOGUE);
        } else if (next == StoryState.ENDING_BAD) {
            s.setTimer(BAD_T0, now);
            s.setTimer(BAD_STEP, 0);
            // Leftover timers must go. In particular, a stale LIFT_FROM would make flight() lift
            // the creature before take-off, and a stale ALIVE_AT could skip the look-around.
            for (String k : List.of(END_AT, TAKEOFF_AT, LIFT_FROM, CUCKOO_AT, MORNING_LEFT,
                    MORNING_STEP, ALIVE_AT)) {
                s.clearTimer(k);
            }
        }
    }

    /** The good ending: the rite is over. */
    public static void good(MinecraftServer server, StorySession s, long now) {
        s.once("hunt_over");
        s.once("finale_dawn");
        StoryDirector.enter(server, s, StoryState.ENDING_GOOD, now);
        Fx.birds(Fx.all(server), true);
        Fx.skyTint(Fx.all(server), 0, 2.0f);
        Story.probe("ending_good", "");
        WeRaisedAMonsterMod.LOGGER.info("Story: good ending (the rite is over, dawn)");
    }

    /** The bad ending: records where the hunt ended and holds the creature. */
    public static void bad(MinecraftServer server, StorySession s, long now, String why) {
        s.once("hunt_over");
        PodkidyshEntity c = Story.creature(server, s);
        // The hunt's end is recorded only once. It falls back to the mama's spot, and if neither
        // exists nothing is recorded, leaving the cuckoo and the feather to their own fallbacks.
        if (s.place("hunt_end") == null) {
            ServerPlayer mama = Story.mama(server, s, Vec3.ZERO);
            BlockPos at = c != null ? c.blockPosition() : mama != null ? mama.blockPosition() : null;
            if (at != null) s.place("hunt_end", at);
        }
        Hunt.endEat(s);
        StoryDirector.enter(server, s, StoryState.ENDING_BAD, now);
        // Stops whatever she was doing and pins her in place for the ending.
        if (c != null) {
            c.clearAction();
            c.hold("ending", PodkidyshEntity.Mode.STAY);
        }
        Story.probe("ending_bad", why);
        WeRaisedAMonsterMod.LOGGER.info("Story: bad ending ({})", why);
    }

    /** Advances the current ending. */
    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // Good: wait out the epilogue.
        if (s.state == StoryState.ENDING_GOOD) {
            // Arms the epilogue if it was not set on entry.
            if (s.timer(END_AT) < 0L) s.setTimer(END_AT, now + EPILOGUE);
            if (s.due(END_AT, now)) complete(server, s, now, "good");
            return;
        }
        if (s.state != StoryState.ENDING_BAD) return;
        // A negative start tick means the timers were never armed for this ending, so arm them now
        // before reading any step.
        if (s.timer(BAD_T0) < 0L) onEnter(s, StoryState.ENDING_BAD, now);
        ServerLevel level = Story.level(server);
        // An unset step reads as negative and is clamped to step 0.
        int step = (int) Math.max(0, s.timer(BAD_STEP));
        // Keeps the creature climbing once it has taken off.
        flight(server, s, now, c);
        switch (step) {
            case 0 -> {
                // Thank only once everyone has been alive for a moment, or after the
                // respawn wait runs out.
                boolean alive = true;
                // With nobody online, alive stays true.
                for (ServerPlayer p : Story.online(server, s)) alive &= p.isAlive();
                if (!alive) {
                    s.clearTimer(ALIVE_AT);
                } else if (s.timer(ALIVE_AT) < 0L) {
                    s.setTimer(ALIVE_AT, now);
                }
                // ALIVE_AT is reset by any death, so this needs LOOK_AROUND (60) unbroken ticks
                // with everyone alive.
                boolean ready = alive && now - s.timer(ALIVE_AT) >= LOOK_AROUND;
                // Once RESPAWN_WAIT (300 ticks) has passed since the ending began, the thank-you
                // goes ahead even with someone dead.
                if (!ready && now - s.timer(BAD_T0) < RESPAWN_WAIT) return;
                thanks(server, s, c);
                s.setTimer(TAKEOFF_AT, now + THANKS_PAUSE);
                s.setTimer(BAD_STEP, 1);
            }
            case 1 -> {
                if (s.due(TAKEOFF_AT, now)) {
                    takeoff(level, s, c);
                    s.setTimer(CUCKOO_AT, now + CUCKOO_DELAY);
                    s.setTimer(BAD_STEP, 2);
                }
            }
            case 2 -> {
                if (s.due(CUCKOO_AT, now)) {
                    distantCuckoo(server, s, level);
                    long total = FinaleRules.ticksToMorning(StoryTime.dayTime(level));
                    s.setTimer(MORNING_LEFT, total);
                    s.setTimer(MORNING_STEP, FinaleRules.dawnStep(total));
                    s.setTimer(BAD_STEP, 3);
                    Story.probe("bad_morning_start", "dayTime=" + StoryTime.dayTime(level) + " add=" + total);
                }
            }
            case 3 -> {
                long left = s.timer(MORNING_LEFT);
                if (left > 0) {
                    // Advance the clock every other tick, a batch at a time.
                    if (now % 2L == 0L) {
                        // Each batch is at least 1 and never more than what is left, so the clock
                        // lands exactly on morning. For example, 250 left in batches of 100 gives
                        // 100, 100, 50.
                        long add = Math.min(Math.max(1, s.timer(MORNING_STEP)), left);
                        StoryTime.add(server, add);
                        s.setTimer(MORNING_LEFT, left - add);
                    }
                    // The feather and the epilogue wait until all of the morning has been added.
                    return;
                }
                s.once("finale_dawn"); // the morning is over
                feather(server, s, level);
                s.setTimer(END_AT, now + EPILOGUE);
                s.setTimer(BAD_STEP, 4);
            }
            // Step 4 and anything above only wait out the epilogue.
            default -> {
                if (s.due(END_AT, now)) complete(server, s, now, "bad");
            }
        }
    }

    /** The creature thanks the players before leaving. */
    static void thanks(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        List<ServerPlayer> ps = Story.online(server, s);
        // The nearest player is the one she looks at and speaks to.
        ServerPlayer near = c != null ? Story.nearest(ps, c.position()) : null;
        if (c != null) {
            c.hold("ending", PodkidyshEntity.Mode.STAY);
            // lookAt only makes sense within the same level.
            if (near != null && near.level() == c.level()) c.lookAt(EntityAnchorArgument.Anchor.EYES, near.getEyePosition());
            c.playAction("stare", true);
            // With no player near her, she addresses the favorite instead.
            Fx.say(c, "s5_thanks", near != null ? s.participant(near.getUUID()) : s.participant(s.favorite));
        }
        // Players far from her or elsewhere hear it as a whisper.
        for (ServerPlayer p : ps) {
            // Players within 40 blocks in her level hear her speak. Everyone else, or everyone
            // when there is no creature, gets the whisper.
            if (c == null || p.level() != c.level() || p.distanceTo(c) > 40f) {
                Fx.whisper(p, "s5_thanks", s.participant(p.getUUID()), null, 5);
            }
        }
        Story.probe("bad_thanks", near != null ? near.getGameProfile().name() : "-");
    }

    /** She starts to rise. */
    static void takeoff(ServerLevel level, StorySession s, PodkidyshEntity c) {
        if (c == null) {
            Story.probe("bad_takeoff", "no creature");
            return;
        }
        c.clearAction();
        c.hold("ending", PodkidyshEntity.Mode.STAY);
        c.noPhysics = true;
        c.setNoGravity(true);
        c.setDeltaMovement(Vec3.ZERO);
        // Timers hold longs, so Y is kept in hundredths. For example, Y 64.37 is stored as 6437.
        // Having this key is what makes flight() start.
        s.setTimer(LIFT_FROM, Math.round(c.getY() * 100));
        Vec3 at = c.position();
        ModSounds.at(level, at.add(0, 2, 0), ModSounds.WINGS, 4f, 0.7f);
        ModSounds.at(level, at, ModSounds.FEATHERS, 2f, 0.6f);
        level.sendParticles(ParticleTypes.POOF, true, true, at.x, at.y + 0.3, at.z, 40, 1.4, 0.2, 1.4, 0.06);
        Story.probe("bad_takeoff", String.format(Locale.ROOT, "y=%.1f", c.getY()));
    }

    /** Lifts the creature until it is high enough or out of sight, then removes it. */
    static void flight(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (c == null || !s.timers.containsKey(LIFT_FROM)) return;
        long from = s.timer(LIFT_FROM);
        // Set again on every tick, not only at take-off, so the climb keeps running without
        // collision or gravity.
        c.noPhysics = true;
        c.setNoGravity(true);
        ServerLevel level = (ServerLevel) c.level();
        // Blocks climbed since take-off. For example, from 6437 with Y 72.37 gives 8.0.
        double risen = c.getY() - from / 100.0;
        boolean unseen = Sight.unseen(Story.watchers(server), c.getBoundingBox());
        // At 0.5 blocks every other tick, 8 blocks takes about 32 ticks and passing 40 takes about
        // 162, so she goes unseen early or is removed after about 160 ticks at most.
        if (risen > LIFT_MAX || (risen >= LIFT_UNSEEN && unseen)) {
            c.discard();
            // The session no longer points at the removed creature.
            s.creature = null;
            s.setDirty();
            Story.probe("bad_gone", String.format(Locale.ROOT, "risen=%.1f unseen=%b", risen, unseen));
            return;
        }
        if (now % 2L == 0L) {
            // Velocity is zeroed first so the teleport is the only movement.
            c.setDeltaMovement(Vec3.ZERO);
            c.teleportTo(c.getX(), c.getY() + LIFT, c.getZ());
        }
        if (now % 16L == 0L) {
            ModSounds.at(level, c.position().add(0, 2, 0), ModSounds.WINGS, 3f, 0.75f);
            level.sendParticles(ParticleTypes.CLOUD, true, false, c.getX(), c.getY() - 0.5, c.getZ(), 6, 1.2, 0.2, 1.2, 0.02);
        }
    }

    /** One cuckoo call from far off, in a random direction. */
    static void distantCuckoo(MinecraftServer server, StorySession s, ServerLevel level) {
        BlockPos end = s.place("hunt_end");
        List<ServerPlayer> ps = Story.online(server, s);
        // Falls back from the hunt's end to the first online player, then to the origin.
        Vec3 base = end != null ? Vec3.atCenterOf(end)
                : !ps.isEmpty() ? ps.getFirst().position() : Vec3.ZERO;
        double a = level.getRandom().nextDouble() * Math.PI * 2;
        // The call comes 60 blocks out horizontally and 20 up, at a random bearing.
        Vec3 from = base.add(Math.cos(a) * CUCKOO_DISTANCE, 20, Math.sin(a) * CUCKOO_DISTANCE);
        ModSounds.fromDirection(ps, from, ModSounds.CUCKOO_DISTANT, 4f, 1f, 40.0);
        Story.probe("bad_cuckoo", String.format(Locale.ROOT, "dir=%.0f", Math.toDegrees(a)));
    }

    /** Drops a cuckoo feather where the hunt ended. */
    static void feather(MinecraftServer server, StorySession s, ServerLevel level) {
        BlockPos end = s.place("hunt_end");
        if (end == null) {
            ServerPlayer mama = Story.mama(server, s, Vec3.ZERO);
            // Falls back to the mama, then to the level's respawn point.
            end = mama != null ? mama.blockPosition() : level.getRespawnData().pos();
        }
        BlockPos g = end;
        // Use the spot only if it is open with solid ground under it; otherwise find the ground.
        boolean free = level.getBlockState(g).getCollisionShape(level, g).isEmpty()
                && !level.getBlockState(g.below()).getCollisionShape(level, g.below()).isEmpty();
        if (!free) g = Story.ground(level, end.getX() + 0.5, end.getZ() + 0.5);
        Story.dropStoryItem(level, Vec3.atBottomCenterOf(g).add(0, 0.2, 0), new ItemStack(ModRegistries.CUCKOO_FEATHER), Vec3.ZERO);
        Story.probe("bad_feather", g.toShortString() + " dayTime=" + StoryTime.dayTime(level));
    }

    /**
     * Ends the run: clears scars, removes every creature and copy, heals the players and
     * enters COMPLETED.
     */
    public static void complete(MinecraftServer server, StorySession s, long now, String kind) {
        for (Participant p : s.participants) {
            p.scars = 0;
        }
        s.setDirty();
        // Every dimension, except the debug creatures.
        int creatures = 0;
        int copies = 0;
        for (ServerLevel level : server.getAllLevels()) {
            // Creatures tagged debug_clip survive completion.
            for (PodkidyshEntity c : level.getEntities(ModRegistries.PODKIDYSH,
                    e -> !e.entityTags().contains("debug_clip"))) {
                c.discard();
                creatures++;
            }
            for (MimicEntity m : level.getEntities(ModRegistries.MIMIC, e -> true)) {
                m.discard();
                copies++;
            }
        }
        s.creature = null;
        Fx.endSilence(server);
        if (s.trap != null) Trap.scatter(server, s, Story.level(server));
        Story.probe("completed_cleanup", "creatures=" + creatures + " copies=" + copies);
        // Heal scars, and restore health if configured.
        boolean restore = MonsterConfig.get().restoreMaxHealthOnFinale;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Care.healScars(p);
            // Dead players are not healed to full.
            if (restore && p.isAlive()) p.setHealth(p.getMaxHealth());
        }
        List<ServerPlayer> all = Fx.all(server);
        Fx.birds(all, true);
        Fx.skyTint(all, 0, 1.0f);
        Fx.screen(all, "silence", 0f, 1f);
        // These flags are set here too, so an ending skipped through hurry() still marks them.
        s.once("hunt_over");
        s.once("finale_dawn");
        StoryDirector.enter(server, s, StoryState.COMPLETED, now);
        Story.probe("completed", kind);
        WeRaisedAMonsterMod.LOGGER.info("Story completed: {}", kind);
    }

    /** Completes an ending right away, skipping its wait. */
    static boolean hurry(MinecraftServer server, StorySession s, long now) {
        // Returns false, doing nothing, outside the two endings.
        if (s.state != StoryState.ENDING_GOOD && s.state != StoryState.ENDING_BAD) return false;
        complete(server, s, now, s.state == StoryState.ENDING_GOOD ? "good" : "bad");
        return true;
    }
}
