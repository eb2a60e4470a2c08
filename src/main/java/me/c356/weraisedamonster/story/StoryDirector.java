/*
 * Runs the story as a state machine kept in the server's StorySession. start clears leftovers,
 * resets the session, enters PROLOGUE, recruits players and supplies a dog; reset undoes world
 * effects and clears the helpers' static caches. tick runs once per server tick: it shields the
 * server from story errors, drives the always-on helpers, then the Presence gate, the handler for
 * the current state, and shared systems on a once-a-second cadence set by now % 20. Within this
 * class every state change goes through enter, which winds down the old state's scenes before
 * switching and scheduling the new one. The public command methods check the state and answer with
 * an Outcome whose key is the feedback text.
 */
package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.GlbPropEntity;
import me.c356.weraisedamonster.entity.MimicEntity;
import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.registry.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

/**
 * The story state machine. Each {@link StoryState} has an {@code enter} step
 * and a per-tick handler; the tick also runs the side-systems shared by the
 * bonded states (orders, care, tension and the like).
 *
 * <p>The plumbing lives in {@link Story}; tuning is in
 * {@link me.c356.weraisedamonster.config.MonsterConfig}.</p>
 */
public final class StoryDirector {
    /**
     * One package-wide random source, created with a random seed when the class loads.
     */
    static final RandomSource RND = RandomSource.create();

    /**
     * Only static members; the class is never instantiated.
     */
    private StoryDirector() {}

    // =====================================================================
    // Lifecycle
    // =====================================================================

    /** Seconds to ticks, as the config converts them. */
    static long T(double seconds) {
        // Delegates so pacing settings in MonsterConfig apply to every timer set through T.
        return MonsterConfig.ticks(seconds);
    }

    public static boolean start(MinecraftServer server, ServerPlayer initiator) {
        // The session is fetched per server, so all story state below is read and written through
        // it rather than through fields here.
        StorySession s = StorySession.get(server);
        // A story that is running or already COMPLETED is never restarted here; the caller gets
        // false and nothing changes.
        if (s.state.active() || s.state == StoryState.COMPLETED) return false;
        ServerLevel level = Story.level(server);
        long now = Story.now(server);

        // A new story starts from a clean world: leftovers of an earlier run go first.
        discardStoryEntities(server);
        // startTick is set after reset so the reset cannot wipe it.
        s.reset();
        s.startTick = now;
        // PROLOGUE is entered while the participant list is still empty; the initiator and nearby
        // players are added only afterwards.
        enter(server, s, StoryState.PROLOGUE, now);

        // Recruit nearby players as participants.
        MonsterConfig cfg = MonsterConfig.get();
        // The initiator is always added first, before the maxPlayers check, so with maxPlayers 4
        // at most three others join.
        s.participants.add(new Participant(initiator.getUUID(), initiator.getGameProfile().name()));
        // Only players in the story level are looked at, and distance is measured from the
        // initiator.
        for (ServerPlayer p : level.players()) {
            if (p != initiator
                    && s.participants.size() < cfg.maxPlayers
                    && p.distanceTo(initiator) <= cfg.recruitRadius) {
                s.participants.add(new Participant(p.getUUID(), p.getGameProfile().name()));
            }
        }

        BlockPos origin = initiator.blockPosition();
        s.place("origin", origin);

        // Unlike most timers this slot holds a day index, not a tick.
        s.setTimer("start_day", StoryTime.dayIndex(level));
        // Outside the hook window the prologue waits until day time 1000 and
        // tells the players so.
        long wait = T(cfg.prologueSeconds);
        long dayTime = StoryTime.dayTime(level);
        if (!Prologue.hookWindow(level)) {
            // floorMod gives the ticks until the next day time 1000: at day time 20000 it is
            // floorMod(-19000, 24000) = 5000; at 500 it is 500. The larger of this and the
            // configured prologue wait is used.
            wait = Math.max(wait, Math.floorMod(1000L - dayTime, 24000L));
            s.once("prologue_waits_morning");
            for (ServerPlayer p : Story.online(server, s)) {
                p.sendSystemMessage(Component.translatable("weraisedamonster.story.starts_morning"));
                Story.probe("story_hint", p.getGameProfile().name());
            }
            Story.probe("story_waits_morning", "dayTime=" + dayTime);
        }
        // The hook timer holds an absolute tick, now plus the wait.
        s.setTimer("prologue_hook", now + wait);

        // The dog is set up last, once participants and timers exist.
        spawnDog(level, s, initiator);

        // Birdsong is switched on for the participants who are online.
        Fx.birds(Story.online(server, s), true);

        // Marks the session changed so the new state is saved.
        s.setDirty();
        WeRaisedAMonsterMod.LOGGER.info("Story started by {} with {} participants",
                initiator.getGameProfile().name(), s.participants.size());
        return true;
    }

    /**
     * Uses the initiator's own tame wolf if one is nearby, otherwise spawns a
     * tamed one beside them. Either way the dog is marked as the story dog.
     */
    static void spawnDog(ServerLevel level, StorySession s, ServerPlayer owner) {
        // Searches a box reaching 32 blocks out from the owner's bounding box for wolves the owner
        // has tamed.
        List<Wolf> own = level.getEntitiesOfClass(Wolf.class, owner.getBoundingBox().inflate(32),
                w -> w.isTame() && w.isOwnedBy(owner));
        if (!own.isEmpty()) {
            // With several tame wolves nearby, the first one in the returned list becomes the
            // story dog.
            s.dog = own.getFirst().getUUID();
            StoryDog.mark(own.getFirst());
            s.setDirty();
            return;
        }
        Wolf dog = EntityTypes.WOLF.create(level, EntitySpawnReason.EVENT);
        // If the wolf cannot be created, no dog is set and the session's dog is left as reset left
        // it.
        if (dog == null) return;
        // The spawn point is two blocks ahead along the horizontal part of the look direction.
        Vec3 at = owner.position().add(owner.getLookAngle().multiply(1, 0, 1).normalize().scale(2));
        BlockPos g = Story.ground(level, at.x, at.z);
        // Block coordinates from the ground lookup are centered with +0.5 on x and z.
        dog.setPos(g.getX() + 0.5, g.getY(), g.getZ() + 0.5);
        dog.tame(owner);
        // Persistence keeps the tamed wolf from despawning like an ordinary mob.
        dog.setPersistenceRequired();
        // Marked before it is added to the level, so it is already a story dog when it first
        // appears.
        StoryDog.mark(dog);
        level.addFreshEntity(dog);
        s.dog = dog.getUUID();
        s.setDirty();
    }

    public static void reset(MinecraftServer server) {
        // Everything below runs before s.reset() at the end, because the ritual place, the dog and
        // the trail are still read from the session.
        StorySession s = StorySession.get(server);
        BlockPos ritual = s.place("ritual_center");
        // Only runs when a ritual center was placed; the glow is turned off.
        if (ritual != null) Ritual.tagGlow(Story.level(server), ritual, false);
        Jealousy.restoreDog(server, s);
        // Untag every story dog in every dimension.
        for (ServerLevel level : server.getAllLevels()) {
            // Story dogs may have followed players into other dimensions, so every level is
            // searched.
            for (Wolf e : level.getEntities(EntityTypes.WOLF, StoryDog::is)) {
                e.removeTag("weraisedamonster_story_dog");
            }
        }
        discardStoryEntities(server);
        // Scars are healed for every online player, participant or not.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Care.healScars(p);
        }
        Fx.birds(Fx.all(server), true);
        Fx.skyTint(Fx.all(server), 0, 0f);
        Fx.endSilence(server);
        // Clears the in-memory state of the helper classes; start does not clear these, only reset
        // does.
        Scheduler.clear();
        NightTwo.forgetDoors();
        Glimpse.clear();
        TeleportAudit.clear();
        House.clear();
        HouseWatch.clear();
        OrderHints.clear();
        HomeWindow.clear();
        Trail.clear(server, s);
        Orders.clearScreens(server);
        s.reset();
    }

    /** Removes every story-created entity from every level. */
    static void discardStoryEntities(MinecraftServer server) {
        // Each level is cleared of four entity kinds, then gore: creatures, every mimic, props
        // tagged story or glimpse (prop() tags its props story), and items carrying the story item
        // tag.
        for (ServerLevel level : server.getAllLevels()) {
            // Creatures tagged debug_clip are left alone.
            for (PodkidyshEntity e : level.getEntities(ModRegistries.PODKIDYSH,
                    x -> !x.entityTags().contains("debug_clip"))) {
                e.discard();
            }
            for (MimicEntity e : level.getEntities(ModRegistries.MIMIC, x -> true)) {
                e.discard();
            }
            for (GlbPropEntity e : level.getEntities(ModRegistries.GLB_PROP,
                    x -> "story".equals(x.tag()) || "glimpse".equals(x.tag()))) {
                e.discard();
            }
            for (ItemEntity e : level.getEntities(EntityTypes.ITEM,
                    x -> x.entityTags().contains("weraisedamonster_story_item"))) {
                e.discard();
            }
            Gore.clearAll(level);
        }
    }

    // =====================================================================
    // Tick dispatch
    // =====================================================================

    /** Last time a story tick error was logged, per exception class. */
    private static final Map<Class<?>, Long> LAST_ERROR = new HashMap<>();
    /**
     * Wall-clock milliseconds, so the throttle does not depend on tick rate.
     */
    static final long ERROR_LOG_MS = 10_000L;

    // Lag profiling, enabled with -Dweraisedamonster.profile=true. Every 200
    // ticks the average and peak story tick time are logged.
    private static final boolean PROFILE = Boolean.getBoolean("weraisedamonster.profile");
    /**
     * Running sums for the profile window, reset after each report.
     */
    private static long profNanos, profMax;
    private static int profTicks;

    /** How long a hold may go stale before the watchdog releases the creature. */
    static final long WATCHDOG_TICKS = 600L;

    public static void tick(MinecraftServer server) {
        // t0 is only read when PROFILE is on, so the clock is not read otherwise.
        long t0 = PROFILE ? System.nanoTime() : 0L;
        // A failing story tick must not take the server down with it.
        try {
            // Every story step runs inside tickStory so one catch covers all of it.
            tickStory(server);
        } catch (Throwable e) {
            // Out-of-memory and other VM errors are rethrown; a StackOverflowError is logged and
            // swallowed like any other failure.
            if (e instanceof VirtualMachineError && !(e instanceof StackOverflowError)) throw (VirtualMachineError) e;
            // Logged at most once per ERROR_LOG_MS for each exception class.
            long ms = System.currentTimeMillis();
            Long last = LAST_ERROR.get(e.getClass());
            // Keyed by exception class: a NullPointerException at 0 ms is logged, another at 4000
            // ms is not, one at 10000 ms is logged again, and a different class is logged right
            // away.
            if (last == null || ms - last >= ERROR_LOG_MS) {
                LAST_ERROR.put(e.getClass(), ms);
                WeRaisedAMonsterMod.LOGGER.error("Story tick failed (state {}); the story goes on",
                        StorySession.get(server).state, e);
            }
        }
        if (PROFILE) {
            // Time is measured even when the story tick failed, so failures count toward the
            // profile.
            long dt = System.nanoTime() - t0;
            profNanos += dt;
            profMax = Math.max(profMax, dt);
            // Example: 200 ticks totalling 400,000,000 ns report an average of 400000000 / 1e6 /
            // 200 = 2.000 ms.
            if (++profTicks >= 200) {
                WeRaisedAMonsterMod.LOGGER.info("[story-profile] state={} story tick avg {} ms, max {} ms; server tick avg {} ms",
                        StorySession.get(server).state,
                        String.format(Locale.ROOT, "%.3f", profNanos / 1e6 / profTicks),
                        String.format(Locale.ROOT, "%.2f", profMax / 1e6),
                        String.format(Locale.ROOT, "%.2f", server.getAverageTickTimeNanos() / 1e6));
                profNanos = 0;
                profMax = 0;
                profTicks = 0;
            }
        }
    }

    static void tickStory(MinecraftServer server) {
        // A frozen or stepped tick rate pauses the story.
        if (!server.tickRateManager().runsNormally()) return;
        // The clock sample is taken every 20 overworld game ticks, whether or not a story is
        // running.
        if (server.overworld().getGameTime() % 20L == 0L) S3Day.sampleClock(server.overworld());
        // These helpers run before the session check, so they also run when no story is active.
        Scheduler.tick(server);
        DayClock.tick(server);
        Gore.sweep(server);
        Glimpse.tick(server);
        StorySession s = StorySession.get(server);
        // An inactive session gets Recovery without a creature here; an active one skips this call
        // and gets it below with the creature.
        if (!s.state.active()) Recovery.tick(server, s, null);
        if (!s.state.active()) return;
        // Once-a-second work below keys off now % 20, so it stays in step across the systems.
        long now = Story.now(server);
        PodkidyshEntity creature = Story.creature(server, s);
        // Only bonded states bring a missing creature back; the creature can still be null after
        // this.
        if (s.state.bonded()) creature = ensureCreature(server, s, now, creature);

        Recovery.tick(server, s, creature);
        TeleportAudit.tick(server, s, creature);
        // Dawn ends the story badly, but only while someone is online.
        if (now % 20L == 0L && Hunt.dawnPassed(server, s)
                && !server.getPlayerList().getPlayers().isEmpty()) {
            Endings.bad(server, s, now, "dawn");
            return;
        }
        // Shoulder runs before the Presence gate, so it keeps running while Presence holds the
        // state back.
        Shoulder.tick(server, s, now, creature);
        // While Presence holds the state back, only the pending molts and the
        // guards keep running.
        if (!Presence.tick(server, s, now, creature)) {
            if (now % 20L == 0L) {
                Molts.tickPending(server, s);
                Guards.tickSecond(server, s, now, creature);
            }
            return;
        }
        // Mama following and birdsong are checked once a second.
        if (now % 20L == 0L) {
            followMama(server, s, creature);
            birds(server, s, now);
        }

        if (s.state == StoryState.S1 || s.state == StoryState.S2
                || s.state == StoryState.S3 || s.state == StoryState.S4) {
            ScaresLate.tick(server, s, now, creature);
        }

        House.pushOut(server, s, now, creature);
        HouseWatch.tick(server, s, now, creature);

        // Exactly one state's handlers run per tick; states not listed, such as NONE or COMPLETED,
        // fall to the empty default.
        switch (s.state) {
            case PROLOGUE -> Prologue.tick(server, s, now);
            case NEST -> {
                Prologue.tickNest(server, s, now, creature);
                Egg.tick(server, s, now, creature);
            }
            case S1 -> {
                Pet.tickS1(server, s, now, creature);
                Egg.tick(server, s, now, creature);
                BedNest.tick(server, s, now, creature);
                DogDig.tick(server, s, now, creature);
                Molts.check(server, s, now, creature);
            }
            case S2 -> {
                NightDog.tick(server, s, now, creature);
                Jealousy.nightOne(server, s, now);
                Jealousy.collar(server, s, now, creature);
                Jealousy.dayTwo(server, s, now);
                Pet.tickS2(server, s, now, creature);
                SeekMe.tick(server, s, now, creature);
                Egg.tick(server, s, now, creature);
                StationVisit.tick(server, s, now, creature);
                Scares.tick(server, s, now, creature);
                SleepHint.tick(server, s, now, creature);
                Molts.check(server, s, now, creature);
            }
            case S3 -> {
                Lessons.upkeep(server, s, now, creature);
                Lessons.tick(server, s, now, creature);
                Preening.tick(server, s, now, creature);
                CowWatch.tick(server, s, now, creature);
                HousePractice.tick(server, s, now, creature);
                Mirror.tick(server, s, now, creature);
                SkinCry.tick(server, s, now, creature);
                NightTwo.tick(server, s, now, creature);
                SleepHint.tick(server, s, now, creature);
                Molts.check(server, s, now, creature);
            }
            case MOLT_1, MOLT_2 -> Molts.tick(server, s, now, creature);
            case MOLT_3 -> {
                Molts.tick(server, s, now, creature);
                Nights.morningThree(server, s, now, creature);
            }
            case S4 -> {
                Lessons.upkeep(server, s, now, creature);
                Nights.morningThree(server, s, now, creature);
                CarryPlayer.tick(server, s, now, creature);
                SleepWindow.tick(server, s, now, creature);
                FamilyCount.tick(server, s, now, creature);
                PetLoss.tick(server, s, now, creature);
                Pet.tickS4(server, s, now, creature);
                Hunt.checkTransform(server, s, now, creature);
            }
            case TRANSFORM -> Hunt.tickTransform(server, s, now, creature);
            case HUNT -> Hunt.tick(server, s, now, creature);
            case RITUAL -> Ritual.tick(server, s, now, creature);
            case ENDING_GOOD, ENDING_BAD -> Endings.tick(server, s, now, creature);
            default -> {}
        }

        // A state handler above may have ended the session.
        if (!s.state.active()) return;
        // Shared systems run after the state handler so they see any change it made in the same
        // tick.
        Care.tick(server, s, now, creature);
        watchdog(server, s, now, creature);
        HomeWindow.tick(server, s, now, creature);
        Trap.tickExit(server, s, now, creature);
        Orders.tickWord(server, s, now, creature);

        // Molts.tickPending and Guards.tickSecond run here and in the Presence branch, so they
        // keep their once-a-second pace either way.
        if (now % 20L == 0L) {
            Molts.tickPending(server, s);
            Trap.tickSecond(server, s, now, creature);
            Guards.tickSecond(server, s, now, creature);
            Beats.tick(server, s, now, creature);
            Idle.tick(server, s, now, creature);
            Orders.tick(server, s, now, creature);
            Tension.tick(server, s, now, creature);
        }
    }

    /**
     * Releases a creature that has been held in STAY or GOTO with no story
     * action for too long back to following a parent. A creature hidden for
     * night two is let go once no OPEN order keeps it there.
     */
    static void watchdog(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // Works once a second, and only in caring stages with a creature that is not riding a
        // shoulder.
        if (c == null || now % 20L != 0L || !Care.cares(s) || c.onShoulder()) return;
        if (c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) {
            // A night-two hide is released when night two no longer needs it for the OPEN order;
            // other hidden creatures are left alone.
            if ("night2".equals(c.sceneOwner()) && !NightTwo.hidingForOpen(s)) {
                ServerPlayer to = Story.mama(server, s, c.position());
                c.setFlag(PodkidyshEntity.FLAG_HIDDEN, false);
                // The release goes to the mama nearest the creature, or to the favorite when no
                // mama is found.
                c.release("night2", to != null ? to.getUUID() : s.favorite);
                Story.probe("watchdog_release", "night2 hidden (no OPEN order)");
            }
            return;
        }
        PodkidyshEntity.Mode m = c.mode();
        boolean holding = m == PodkidyshEntity.Mode.STAY || m == PodkidyshEntity.Mode.GOTO;
        // Only STAY and GOTO count as holds, and none is released during a long scene.
        if (!holding || longScene(server, s, now)) return;
        String owner = c.sceneOwner();
        // The staleness rule belongs to the owner object; it gets the mode start tick and
        // WATCHDOG_TICKS (600 ticks, 30 seconds at 20 per second).
        if (!c.owner().stale(true, now, c.modeSince(), WATCHDOG_TICKS)) return;
        // An unowned hold is kept while the creature still has a story action.
        if (Care.storyAction(c, now) && owner == null) return;
        ServerPlayer to = Story.player(server, s.favorite);
        // The favorite is used only if online and in the creature's level; otherwise the mama
        // nearest the creature.
        if (to == null || to.level() != c.level()) to = Story.mama(server, s, c.position());
        if (to == null) return;
        Story.probe("watchdog_release",
                (owner == null ? "unowned" : owner) + " " + m.name().toLowerCase(Locale.ROOT) + " for "
                + (now - c.modeSince()) / 20L + "s -> " + to.getGameProfile().name());
        // A scare-owned hold is first undone by both scare systems, then the action is cleared
        // below.
        if ("scare".equals(owner)) {
            Scares.recover(server, s, c);
            ScaresLate.recover(server, s, c);
        }
        c.clearAction();
        c.follow(to.getUUID());
    }

    /** Scenes during which a long hold is expected and the watchdog stays out. */
    static boolean longScene(MinecraftServer server, StorySession s, long now) {
        // Any single condition is enough; && binds tighter than ||, so the station clause means
        // guide started and station not yet visited. Unset timers read negative in this code, so
        // they never exceed now.
        return StoryTime.isNight(Story.level(server))
                || s.has("station_guide") && !s.has("station_visited")
                || s.has("s1_staring")
                || s.has("s2_seek_active")
                || s.timer("bednest_sleep_until") > now
                || s.has("window_active")
                || s.timer("window_watch_until") > now
                || NightTwo.dragging(s)
                || SleepWindow.active(s)
                || CarryPlayer.active(s)
                || FamilyCount.active(s);
    }

    /** A following creature switches to the current mama when she changes. */
    static void followMama(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        // Only FOLLOW mode in bonded states changes target.
        if (c == null || !s.state.bonded()) return;
        if (c.mode() != PodkidyshEntity.Mode.FOLLOW) return;
        // The favorite is restored first so the mama lookup below can use it.
        Care.restoreFavorite(server, s, c);
        ServerPlayer mama = Story.mama(server, s, c.position());
        // Nothing happens when no mama is found or she is already the target.
        if (mama == null || mama.getUUID().equals(c.followTarget())) return;
        UUID was = c.followTarget();
        c.follow(mama.getUUID());
        // The probe fires only when switching from an earlier target, not on a first assignment.
        if (was != null) Story.probe("follow_switch", mama.getGameProfile().name());
    }

    /**
     * Birdsong after the prologue silence comes back once it is due, and goes
     * quiet for everyone after the first night.
     */
    static void birds(MinecraftServer server, StorySession s, long now) {
        // The silence ends once, when its timer is due; the once() call also guards against firing
        // twice. The song is then set by birdsSing.
        if (s.has("prologue_silence") && !s.has("birds_back") && s.due("birds_back", now)
                && s.once("birds_back"))
            Fx.birds(Story.online(server, s), birdsSing(s));
        // After the first night birdsong is turned off for all players, a single time.
        if (s.has("night1_done") && s.once("birds_gone")) Fx.birds(Fx.all(server), false);
    }

    /** Whether the birds sing in the session's current state. */
    static boolean birdsSing(StorySession s) {
        // Rules are checked in order and the first match wins: COMPLETED, or an active story with
        // finale_dawn, sings even after night one.
        if (s.state == StoryState.COMPLETED || (s.state.active() && s.has("finale_dawn"))) return true;
        // Otherwise an inactive story, or one past night one, is silent.
        if (!s.state.active() || s.has("night1_done") || s.has("birds_gone")) return false;
        // What remains sings unless the prologue silence is on and the birds have not come back
        // yet.
        return !s.has("prologue_silence") || s.has("birds_back");
    }

    // =====================================================================
    // State transitions
    // =====================================================================

    static void enter(MinecraftServer server, StorySession s, StoryState next, long now) {
        // The dog is left as is only when entering S2, the state whose jealousy scenes use it.
        if (next != StoryState.S2) Jealousy.restoreDog(server, s);
        // Wind down whatever the previous state left running.
        PodkidyshEntity rider = Story.creature(server, s);
        if (rider != null && rider.onShoulder()) Shoulder.down(server, s, rider, "state " + next);
        if (s.has("egg_pushing")) Egg.finishPush(server, s, rider);
        DogDig.abort(server, s, "state " + next);
        if (CarryPlayer.active(s))
            CarryPlayer.release(server, s, now, rider, Story.player(server, s.ref("s4_carry_to")), "state " + next);
        SleepWindow.abort(server, s, "state " + next);
        ScaresLate.endFlags(server, s);
        if (s.ref("s3_drag") != null) {
            s.ref("s3_drag", null);
            s.flags.remove("s3_drag_grab");
        }
        NightTwo.forgetSkip(s);
        if (FamilyCount.active(s)) FamilyCount.clear(s);
        // longScene reads these timers and the window flag, so clearing them keeps the watchdog
        // from treating the new state as a long scene.
        s.clearTimer("window_watch_until");
        s.clearTimer("bednest_sleep_until");
        s.flags.remove("window_active");
        if (rider != null) {
            rider.setFlag(PodkidyshEntity.FLAG_FACE, false);
            rider.setFlag(PodkidyshEntity.FLAG_HEAD_TWIST, false);
            rider.setFaceOf("");
        }
        if (next == StoryState.MOLT_1) Egg.cleanNest(server, s);
        // Orders and their sulk flag do not carry over into a new state.
        Orders.cancel(server, s);
        s.flags.remove("order_sulk");
        // Everything above runs while the old state is still set; the stage beats are told of the
        // change only after the switch.
        s.enter(next, now);
        Beats.stageChanged(s, now);
        s.clearTimer("molt_due");
        // moltAt records the entry tick for molting states and is 0 for all others.
        s.moltAt = next.molting() ? now : 0L;

        Care.reset(s, Story.creature(server, s));
        // MOLT_3 gets tension scheduling even though it is not a caring stage.
        if (Care.cares(s) || next == StoryState.MOLT_3) Tension.scheduleStage(s, now);

        ServerLevel level = Story.level(server);
        switch (next) {
            case NEST -> recruitAtNest(server, s);
            case S1 -> {
                // Both timers are absolute ticks: the flower gift 150 and the moo 125 configured
                // seconds after entering S1.
                s.setTimer("gift_flower", now + T(150));
                s.setTimer("moo", now + T(125));
                // Day-one beats are spread over the time left before the molt.
                long[] b = DayOneRules.beats(DayOneRules.available(
                        StoryTime.dayTime(level), MonsterConfig.ticks(MonsterConfig.get().s1MoltAfterBondSeconds)),
                        MonsterConfig.get().pacingScale);
                BedNest.schedule(s, now, b[0]);
                DogDig.schedule(s, now, b[1]);
                Story.probe("day1_beats", "bednest=+" + b[0] / 20 + "s dogdig=+" + b[1] / 20 + "s");
            }
            // s2_day holds a day index worked out from the current day, the day time and whether
            // night one is done.
            case S2 -> s.setTimer("s2_day",
                    MoltTrigger.day2Index(StoryTime.dayIndex(level), StoryTime.dayTime(level), s.has("night1_done")));
            case S3 -> {
                Lessons.schedule(s, now);
                Mirror.schedule(s, now);
            }
            case S4 -> {
                // The S3 phrase and its author are dropped on entering S4.
                s.text("s3_phrase", null);
                s.text("s3_phrase_author", null);
                s.ref("s3_phrase_author", null);
                CarryPlayer.schedule(s, now);
                FamilyCount.schedule(s, now);
                PetLoss.schedule(s, now);
                SleepWindow.schedule(s, now);
                Pet.scheduleS4(s, now);
                // s4_transform_at is the fallback tick for the transformation, from the entry
                // tick, day time and pacing settings.
                s.setTimer("s4_transform_at", FinaleRules.fallbackAt(
                        now, StoryTime.dayTime(level),
                        MonsterConfig.get().pacingScale, MonsterConfig.get().transformFallbackSeconds));
                // s4_day_seen is set on entry only when FinaleRules counts the entry time as
                // daytime.
                if (FinaleRules.daySeenOnEntry(StoryTime.dayTime(level))) s.once("s4_day_seen");
            }
            case TRANSFORM -> Hunt.beginTransform(server, s, now);
            case HUNT -> Hunt.beginHunt(server, s, now);
            case ENDING_GOOD, ENDING_BAD -> Endings.onEnter(s, next, now);
            // Entering COMPLETED also clears the trail.
            case COMPLETED -> Trail.clear(server, s);
            default -> {}
        }
        WeRaisedAMonsterMod.LOGGER.info("Story: -> {}", next);
    }

    /** Adds players near the nest as participants, up to the configured maximum. */
    static void recruitAtNest(MinecraftServer server, StorySession s) {
        MonsterConfig cfg = MonsterConfig.get();
        BlockPos nest = s.place("nest");
        for (ServerPlayer p : Story.level(server).players()) {
            // Stops as soon as the list is full, so players later in the level's list miss out.
            if (s.participants.size() >= cfg.maxPlayers) break;
            // Players already in the list are skipped; with no nest placed nobody is added.
            if (s.participant(p.getUUID()) == null && nest != null
                    && p.position().distanceTo(Story.center(nest)) <= cfg.recruitRadius) {
                s.participants.add(new Participant(p.getUUID(), p.getGameProfile().name()));
                s.setDirty();
                Story.probe("role_join", p.getGameProfile().name() + " participant (nest)");
            }
        }
    }

    /**
     * Recreates the creature next to a parent when it has been missing for
     * 100 ticks while someone is online.
     */
    static PodkidyshEntity ensureCreature(MinecraftServer server, StorySession s, long now, PodkidyshEntity creature) {
        // A present creature resets the missing timer, so the 100-tick count restarts each time it
        // reappears.
        if (creature != null) {
            s.clearTimer("creature_missing");
            return creature;
        }
        // A session that never had a creature has nothing to recreate.
        if (s.creature == null) return null;
        // The countdown is cleared while nobody is online, so it starts fresh when someone joins.
        if (Story.online(server, s).isEmpty()) {
            s.clearTimer("creature_missing");
            return null;
        }
        long missing = s.timer("creature_missing");
        // A negative value means the timer is not set; the first missing tick only records the
        // start.
        if (missing < 0) {
            s.setTimer("creature_missing", now);
            return null;
        }
        // Example: missing since tick 1000, still null at 1099, recreated at 1100.
        if (now - missing < 100) return null;
        List<ServerPlayer> on = Story.online(server, s);
        // The mama is chosen relative to the first online participant's position.
        ServerPlayer fav = Story.mama(server, s, on.getFirst().position());
        // The mama is kept if huntable; otherwise the first living, non-spectator, huntable online
        // parent replaces her, and later ones are not taken because the chosen one is then
        // huntable.
        if (s.state == StoryState.HUNT || s.state == StoryState.RITUAL) {
            // During the hunt the creature comes back at a huntable parent.
            for (ServerPlayer p : Story.onlineParents(server, s))
                if (Roles.huntable(s.participant(p.getUUID())) && p.isAlive() && !p.isSpectator())
                    fav = fav != null && Roles.huntable(s.participant(fav.getUUID())) ? fav : p;
        }
        if (fav == null) return null;
        ServerLevel level = Story.level(server);
        PodkidyshEntity c = ModRegistries.PODKIDYSH.create(level, EntitySpawnReason.EVENT);
        if (c == null) return null;
        c.setPos(fav.position());
        // The stage is never below 1, even for states whose stage is 0.
        c.setStage(Math.max(1, s.state.creatureStage()));
        c.follow(fav.getUUID());
        // The session points at the new creature before it is added; rolled
        // back if the level refuses it.
        UUID old = s.creature;
        s.creature = c.getUUID();
        if (!level.addFreshEntity(c)) {
            s.creature = old;
            return null;
        }
        // In the hunt it comes back behind the player or out of sight.
        String where = "near";
        // In the hunt the fallbacks run in order: behind the player within 18 blocks, else an
        // unseen spot 16 to 24 blocks away near the point one block behind them, else near them.
        if (s.state == StoryState.HUNT) {
            Vec3 spot = null;
            if (Hunt.teleportBehind(level, c, fav, 18.0)) where = "behind";
            else if ((spot = Hunt.unseenSpot(level, c, fav.position(), 16.0, 24.0,
                    fav.position().add(fav.getLookAngle().scale(-1)))) != null) {
                c.teleportTo(spot.x, spot.y, spot.z);
                where = "unseen";
            } else c.teleportNear(fav, false);
        } else c.teleportNear(fav, false);
        s.clearTimer("creature_missing");
        s.setDirty();
        Story.probe("creature_recreated", fav.getGameProfile().name() + " state=" + s.state + " " + where);
        WeRaisedAMonsterMod.LOGGER.info("Story: creature recreated near {}", fav.getGameProfile().name());
        return c;
    }

    // =====================================================================
    // Host API
    // =====================================================================

    /** Result of a story command; the values double as translation keys. */
    public enum Outcome {
        /**
         * DONE has an empty key.
         */
        DONE(""),
        WAITS_FOR_MORNING("commands.weraisedamonster.story.waits_morning"),
        NOT_PROLOGUE("commands.weraisedamonster.story.not_prologue"),
        NO_CREATURE("commands.weraisedamonster.story.no_creature"),
        NOT_MOLT_STAGE("commands.weraisedamonster.story.not_molt_stage"),
        NOT_S2("commands.weraisedamonster.story.not_s2"),
        NOT_S3("commands.weraisedamonster.story.not_s3"),
        NOT_S4("commands.weraisedamonster.story.not_s4"),
        BUSY("commands.weraisedamonster.story.busy"),
        ALREADY_DONE("commands.weraisedamonster.story.already_done"),
        NOTHING_TO_SKIP("commands.weraisedamonster.story.nothing_to_skip"),
        NOT_HUNT("commands.weraisedamonster.story.not_hunt"),
        NOT_RITUAL("commands.weraisedamonster.story.not_ritual"),
        NO_TRAP("commands.weraisedamonster.story.no_trap"),
        NOT_PARENT("commands.weraisedamonster.story.not_parent"),
        NO_BACK("commands.weraisedamonster.story.no_back"),
        OBSERVER("commands.weraisedamonster.story.observer"),
        STORY_OVER("commands.weraisedamonster.story.over"),
        NOT_CARE_STAGE("commands.weraisedamonster.story.not_care_stage"),
        NO_ADDRESSEE("commands.weraisedamonster.story.no_addressee"),
        UNAVAILABLE("commands.weraisedamonster.story.unavailable"),
        NO_SPOT("commands.weraisedamonster.story.no_spot");

        private final String key;
        Outcome(String key) { this.key = key; }
        /** Translation key for the command feedback. */
        public String key() { return key; }
        /**
         * WAITS_FOR_MORNING counts as success, so a hurried prologue that still waits is not
         * reported as a failure.
         */
        public boolean ok() { return this == DONE || this == WAITS_FOR_MORNING; }
    }

    /**
     * Moves the story to the given state. PROLOGUE, NEST and NONE cannot be
     * reached from a later state; observers may not jump while parents exist.
     * Forward jumps hand out the skipped molt shells and make sure a bonded
     * creature exists.
     */
    public static Outcome jumpTo(MinecraftServer server, StoryState target, ServerPlayer source) {
        StorySession s = StorySession.get(server);
        // A completed story refuses every jump, forward or back.
        if (s.state == StoryState.COMPLETED) return Outcome.STORY_OVER;
        // Relies on the enum order: from S2 a jump to NEST gives NO_BACK, while from PROLOGUE it
        // is allowed.
        if ((target == StoryState.PROLOGUE || target == StoryState.NEST || target == StoryState.NONE)
                && s.state.ordinal() > target.ordinal()) return Outcome.NO_BACK;
        Participant asker = s.participant(source.getUUID());
        // Players who are not participants, or whose role is negative, cannot jump an active story
        // once parents exist.
        if (s.state.active() && !s.parents().isEmpty()
                && (asker == null || asker.role < 0)) return Outcome.OBSERVER;
        // An inactive story is started by the jumping player before anything else; start's result
        // is not checked.
        if (!s.state.active()) start(server, source);
        long now = Story.now(server);
        // PROLOGUE and NONE just report DONE; a jump to NONE does not reset the story.
        if (target == StoryState.PROLOGUE || target == StoryState.NONE) return Outcome.DONE;
        if (target == StoryState.NEST) {
            // NEST succeeds if already there or if the prologue throw works now.
            return (s.state == StoryState.NEST || Prologue.throwNow(server, s, now, source))
                    ? Outcome.DONE : Outcome.NO_CREATURE;
        }

        // Backward jumps clear finale state before the creature is touched.
        if (target.ordinal() < s.state.ordinal()) Hunt.clearFinale(Story.level(server), s, target);

        PodkidyshEntity creature = Story.creature(server, s);
        // ensureBond may make the player a participant and parent and create the creature.
        if (target.bonded()) creature = ensureBond(server, s, source, target, creature);
        if (target.molting() && creature == null) return Outcome.NO_CREATURE;

        if (target.bonded()) {
            giveSkippedMolts(s, target, source);
            // From MOLT_2 on, the station is placed for the jumping player.
            if (target.ordinal() >= StoryState.MOLT_2.ordinal())
                StationVisit.placeForJump(server, s, source);
            if (creature != null) releaseForJump(server, s, creature, source, target);
        }

        if (target.molting() && creature != null) {
            // A molt jump enters the stage before the molt and starts the molt from there.
            StoryState before = switch (target) {
                // MOLT_1 starts from S1, MOLT_2 from S2, and any other molt (MOLT_3) from S3.
                case MOLT_1 -> StoryState.S1; case MOLT_2 -> StoryState.S2; default -> StoryState.S3; };
            creature.setStage(before.creatureStage());
            // The creature is set following before enter and the molt start.
            if (creature.mode() != PodkidyshEntity.Mode.FOLLOW) creature.setMode(PodkidyshEntity.Mode.FOLLOW);
            enter(server, s, before, now);
            Molts.start(server, s, now, creature);
            return Outcome.DONE;
        }

        // A stage of 0 leaves the creature's stage as it is.
        int stage = target.creatureStage();
        if (creature != null && stage > 0) creature.setStage(stage);

        // RITUAL is reached through HUNT by calling the creature into the trap.
        if (target == StoryState.RITUAL) {
            enter(server, s, StoryState.HUNT, now);
            // If the trap is not ready the story stays in HUNT and the caller gets NO_TRAP.
            return callNow(server) == Outcome.DONE ? Outcome.DONE : Outcome.NO_TRAP;
        }
        enter(server, s, target, now);
        return Outcome.DONE;
    }

    /**
     * Gives the jumping player each molt shell jumped past, unless they
     * already hold one somewhere or it lies in the trap.
     */
    static void giveSkippedMolts(StorySession s, StoryState target, ServerPlayer to) {
        StoryState[] molts = {StoryState.MOLT_1, StoryState.MOLT_2, StoryState.MOLT_3};
        for (int n = 1; n <= 3; n++) {
            // A molt counts as skipped only when its ordinal is below the target's, so jumping to
            // MOLT_2 skips only MOLT_1.
            if (target.ordinal() <= molts[n - 1].ordinal()) continue;
            if (s.has("molt_shell_" + n)) continue;
            // Both flags are set before the item checks, so a shell is offered at most once per
            // session even if nothing is given.
            s.once("molt_shell_" + n);
            s.once("molt_cleared_" + n);
            // Minus binds tighter than the shift, so the bits are 1, 2 and 4 for molts 1 to 3,
            // matching trapMolts.
            int bit = 1 << n - 1;
            Item item = Molts.moltItem(n);
            // Look through the inventory, the ender chest, the death stash,
            // pending returns and the kept inventory.
            boolean has = false;
            // |= keeps scanning every slot; each match just keeps has true.
            for (int i = 0; i < to.getInventory().getContainerSize(); i++)
                has |= to.getInventory().getItem(i).is(item);
            for (int i = 0; i < to.getEnderChestInventory().getContainerSize(); i++)
                has |= to.getEnderChestInventory().getItem(i).is(item);
            // Stashes and returns store item ids as strings, so they are compared against the
            // registry id.
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            has |= s.deathStash.getOrDefault(to.getUUID(), List.of()).contains(id);
            has |= to.getAttachedOrElse(ModRegistries.DEATH_STASH, List.<String>of()).contains(id);
            has |= s.pendingReturn.getOrDefault(to.getUUID(), List.of()).contains(id);
            CompoundTag kept = to.getAttached(ModRegistries.KEPT_INVENTORY);
            // Each element of the kept inventory's items list holds its item id under stack.id.
            if (kept != null) for (Tag el : kept.getListOrEmpty("items"))
                has |= el instanceof CompoundTag e
                        && id.equals(e.getCompoundOrEmpty("stack").getStringOr("id", ""));
            if ((s.trapMolts & bit) == 0 && !has) {
                Story.give(to, item);
                Story.probe("jump_molt", n + " to " + to.getGameProfile().name());
            }
        }
    }

    /**
     * Clears the creature's action and flags after a jump and, unless the
     * jump is to a molt, sets it following again near the player.
     */
    static void releaseForJump(MinecraftServer server, StorySession s, PodkidyshEntity c, ServerPlayer source, StoryState target) {
        // The action, burning, face and hide states are cleared for every jump, molt or not.
        c.clearAction();
        c.setFlag(PodkidyshEntity.FLAG_BURNING, false);
        c.setFlag(PodkidyshEntity.FLAG_FACE, false);
        s.flags.remove("presence_hid");
        Hunt.endEat(s);
        // The molt sets its own mode.
        if (target.molting()) return;
        // The creature follows the favorite, or the jumping player when there is none.
        c.follow(s.favorite != null ? s.favorite : source.getUUID());
        // No repositioning happens when the creature is in another level.
        if (c.level() != source.level()) return;
        if (target.creatureStage() >= 5) {
            // From stage 5 on it keeps 12 blocks away in the player's view direction.
            if (c.distanceTo(source) < 12) {
                Vec3 look = source.getLookAngle().multiply(1, 0, 1);
                // Looking straight up or down flattens to nearly zero, so the fixed offset 12
                // blocks along +z is used instead.
                Vec3 at = source.position().add(look.lengthSqr() < 1.0E-4
                        ? new Vec3(0, 0, 12) : look.normalize().scale(12));
                BlockPos g = Story.ground(source.level(), at.x, at.z);
                // x and z are kept exact; only the height comes from the ground lookup.
                c.teleportTo(at.x, g.getY(), at.z);
            }
        } else if (c.distanceTo(source) > 16) c.teleportNear(source, false);
    }

    /**
     * Makes the jumping player a participant and the first parent while no
     * parents exist, and creates the creature if it is missing.
     */
    static PodkidyshEntity ensureBond(MinecraftServer server, StorySession s, ServerPlayer source, StoryState target, PodkidyshEntity creature) {
        Participant p = s.participant(source.getUUID());
        // A stranger becomes a participant only while no parents exist; otherwise p stays null and
        // no bond is made.
        if (p == null && s.parents().isEmpty()) {
            p = new Participant(source.getUUID(), source.getGameProfile().name());
            s.participants.add(p);
            s.setDirty();
            Story.probe("role_join", source.getGameProfile().name() + " participant (stage jump)");
            WeRaisedAMonsterMod.LOGGER.info("Story: {} made a participant by the stage jump to {} (no parents yet)",
                    source.getGameProfile().name(), target);
        }
        // The new or existing participant becomes parent with role 0 and the favorite, but only
        // while there are no parents and the role is negative.
        if (p != null && s.parents().isEmpty() && p.role < 0) { p.role = 0; s.favorite = p.uuid; s.setDirty(); }
        // An existing creature is kept; a new one is built only when none can be found.
        if (creature != null || (s.creature != null && Story.creature(server, s) != null)) return creature;
        ServerLevel level = Story.level(server);
        PodkidyshEntity c = ModRegistries.PODKIDYSH.create(level, EntitySpawnReason.EVENT);
        if (c == null) return null;
        // From stage 5 on it appears 12 blocks away, otherwise 3.
        Vec3 look = source.getLookAngle().multiply(1, 0, 1);
        // Placement follows the same look rule as releaseForJump: 12 blocks from stage 5 on, 3
        // below.
        double away = target.creatureStage() >= 5 ? 12 : 3;
        Vec3 at = source.position().add(look.lengthSqr() < 1.0E-4
                ? new Vec3(0, 0, away) : look.normalize().scale(away));
        BlockPos g = Story.ground(level, at.x, at.z);
        c.setPos(at.x, g.getY(), at.z);
        // As in ensureCreature, the stage is at least 1.
        c.setStage(Math.max(1, target.creatureStage()));
        c.follow(s.favorite != null ? s.favorite : source.getUUID());
        // Same reference commit and rollback as in ensureCreature.
        UUID old = s.creature;
        s.creature = c.getUUID();
        if (!level.addFreshEntity(c)) {
            s.creature = old;
            return null;
        }
        s.setDirty();
        WeRaisedAMonsterMod.LOGGER.info("Story: creature created for the jump to {}", target);
        return c;
    }

    /** Hurries the current state to its next step. */
    public static Outcome skip(MinecraftServer server) {
        StorySession s = StorySession.get(server);
        long now = Story.now(server);
        return switch (s.state) {
            // A prologue that cannot be hurried waits for morning.
            case PROLOGUE -> Prologue.hurry(server, s, now) ? Outcome.DONE : Outcome.WAITS_FOR_MORNING;
            case S1 -> {
                // Making molt_due the current tick marks the molt as due now.
                s.setTimer("molt_due", now);
                yield Outcome.DONE;
            }
            case S2 -> skipS2(server, s, now);
            case S3 -> {
                // In S3 night two's open scene is hurried first; only after it is done does a skip
                // make the molt due.
                if (!s.has("night2_open_done")) NightTwo.hurry(s, now);
                else s.setTimer("molt_due", now);
                yield Outcome.DONE;
            }
            case MOLT_1, MOLT_2, MOLT_3 -> {
                PodkidyshEntity c = Story.creature(server, s);
                Molts.hurry(s, now, c);
                // MOLT_3 reports a wait while the creature stays hidden and the molt rules do not
                // yet let it return.
                boolean waits = s.state == StoryState.MOLT_3 && c != null && c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)
                        && !Molts.mayReturn(s, now, 3, level(server));
                yield waits ? Outcome.WAITS_FOR_MORNING : Outcome.DONE;
            }
            // In S4 a skip first tries the sleep window; if that cannot be hurried the
            // transformation starts.
            case S4 -> SleepWindow.hurry(server, s, now) ? Outcome.DONE : transformNow(server);
            case TRANSFORM -> {
                Hunt.hurryTransform(s, now);
                yield Outcome.DONE;
            }
            case HUNT -> callNow(server);
            case RITUAL -> Ritual.lightNow(server, s, null) ? Outcome.DONE : Outcome.NOTHING_TO_SKIP;
            case ENDING_GOOD, ENDING_BAD -> Endings.hurry(server, s, now) ? Outcome.DONE : Outcome.NOTHING_TO_SKIP;
            default -> Outcome.NOTHING_TO_SKIP;
        };
    }

    /** Shorthand for the story level. */
    static ServerLevel level(MinecraftServer server) {
        return Story.level(server);
    }

    /** Starts the transformation right away from S4. */
    public static Outcome transformNow(MinecraftServer server) {
        StorySession s = StorySession.get(server);
        // Only S4 leads to the transformation, and it needs a creature present.
        if (s.state != StoryState.S4) return Outcome.NOT_S4;
        if (Story.creature(server, s) == null) return Outcome.NO_CREATURE;
        enter(server, s, StoryState.TRANSFORM, Story.now(server));
        return Outcome.DONE;
    }

    /** Calls the creature into the ready trap, by the living parent nearest to it. */
    public static Outcome callNow(MinecraftServer server) {
        StorySession s = StorySession.get(server);
        if (s.state != StoryState.HUNT) return Outcome.NOT_HUNT;
        PodkidyshEntity c = Story.creature(server, s);
        if (c == null) return Outcome.NO_CREATURE;
        // Both a placed trap and a ready trap are needed.
        if (s.trap == null || !Trap.ready(server)) return Outcome.NO_TRAP;
        List<ServerPlayer> callers = new ArrayList<>();
        for (ServerPlayer p : Story.onlineParents(server, s)) {
            Participant part = s.participant(p.getUUID());
            // Eaten, dead and spectating parents cannot call.
            if (part != null && !part.eaten && p.isAlive() && !p.isSpectator()) callers.add(p);
        }
        ServerPlayer caller = Story.nearest(callers, Story.center(s.trap));
        // No eligible caller is reported as NO_CREATURE.
        if (caller == null) return Outcome.NO_CREATURE;
        Ritual.call(server, s, Story.now(server), c, caller);
        return Outcome.DONE;
    }

    /** Lights the ritual now. */
    public static Outcome lightNow(MinecraftServer server, ServerPlayer by) {
        StorySession s = StorySession.get(server);
        if (s.state != StoryState.RITUAL) return Outcome.NOT_RITUAL;
        return Ritual.lightNow(server, s, by) ? Outcome.DONE : Outcome.ALREADY_DONE;
    }

    /** Lets the creature catch the given huntable player now, unless it is already eating. */
    public static Outcome eatMe(MinecraftServer server, ServerPlayer p) {
        StorySession s = StorySession.get(server);
        // A null player is answered like a wrong state.
        if (s.state != StoryState.HUNT || p == null) return Outcome.NOT_HUNT;
        // Only huntable participants can be caught.
        if (!Roles.huntable(s.participant(p.getUUID()))) return Outcome.NOT_PARENT;
        PodkidyshEntity c = Story.creature(server, s);
        if (c == null) return Outcome.NO_CREATURE;
        if (Hunt.eating(s)) return Outcome.BUSY;
        Hunt.catchNow(server, s, Story.now(server), c, p);
        return Outcome.DONE;
    }

    /** Plays the night-two knock now. */
    public static Outcome knockNow(MinecraftServer server) {
        StorySession s = StorySession.get(server);
        if (s.state != StoryState.S3) return Outcome.NOT_S3;
        // A knock that was already played gives ALREADY_DONE.
        return NightTwo.openNow(s, Story.now(server)) ? Outcome.DONE : Outcome.ALREADY_DONE;
    }

    /** Opens the S4 sleep window now. */
    public static Outcome hideNow(MinecraftServer server) {
        StorySession s = StorySession.get(server);
        if (s.state != StoryState.S4) return Outcome.NOT_S4;
        return SleepWindow.now(server, s) ? Outcome.DONE : Outcome.BUSY;
    }

    /** Plays the S4 pet loss now. */
    public static Outcome tripNow(MinecraftServer server) {
        StorySession s = StorySession.get(server);
        if (s.state != StoryState.S4) return Outcome.NOT_S4;
        return PetLoss.now(server, s) ? Outcome.DONE : Outcome.UNAVAILABLE;
    }

    /** Skips S2 step by step: the first night, then the station visit, then the molt. */
    static Outcome skipS2(MinecraftServer server, StorySession s, long now) {
        // Each call advances one step: the first hurries night one, the next marks the station
        // visited, and the one after makes the molt due.
        if (!s.has("night1_done")) Jealousy.hurry(s, now, true);
        else if (s.has("station_guide") && s.place("station") != null) {
            if (!s.has("station_visited")) {
                s.once("station_visited");
                s.setTimer("station_visited_at", now);
                PodkidyshEntity c = Story.creature(server, s);
                // A visible creature is sent back to follow the favorite.
                if (c != null && s.favorite != null && !c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) c.follow(s.favorite);
            } else s.setTimer("molt_due", now);
        } else StationVisit.hurry(s, now);
        return Outcome.DONE;
    }

    /** Hurries the first-night dog scene in S2. */
    public static Outcome dogNow(MinecraftServer server) {
        StorySession s = StorySession.get(server);
        if (s.state != StoryState.S2) return Outcome.NOT_S2;
        if (s.has("night1_done")) return Outcome.ALREADY_DONE;
        Jealousy.hurry(s, Story.now(server), false);
        return Outcome.DONE;
    }

    /** Hurries the station guide in S2. */
    public static Outcome guideNow(MinecraftServer server) {
        StorySession s = StorySession.get(server);
        if (s.state != StoryState.S2) return Outcome.NOT_S2;
        if (s.has("station_visited")) return Outcome.ALREADY_DONE;
        StationVisit.hurry(s, Story.now(server));
        return Outcome.DONE;
    }

    /** Plays the S3 skin cry now. */
    public static Outcome lureNow(MinecraftServer server) {
        StorySession s = StorySession.get(server);
        if (s.state != StoryState.S3) return Outcome.NOT_S3;
        return SkinCry.now(s) ? Outcome.DONE : Outcome.ALREADY_DONE;
    }

    /** Hurries the prologue hook. */
    public static Outcome hookNow(MinecraftServer server) {
        StorySession s = StorySession.get(server);
        if (s.state != StoryState.PROLOGUE) return Outcome.NOT_PROLOGUE;
        return Prologue.hurry(server, s, Story.now(server)) ? Outcome.DONE : Outcome.WAITS_FOR_MORNING;
    }

    /** Starts the molt now from S1, S2 or S3. */
    public static Outcome moltNow(MinecraftServer server) {
        StorySession s = StorySession.get(server);
        if (s.state != StoryState.S1 && s.state != StoryState.S2 && s.state != StoryState.S3)
            return Outcome.NOT_MOLT_STAGE;
        PodkidyshEntity c = Story.creature(server, s);
        // A hidden creature counts as absent for starting a molt.
        if (c == null || c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) return Outcome.NO_CREATURE;
        Molts.start(server, s, Story.now(server), c);
        return Outcome.DONE;
    }

    /** Seconds until the next molt, or -1 if none is known. */
    public static long secondsToMolt(MinecraftServer server) {
        StorySession s = StorySession.get(server);
        long now = Story.now(server);
        long due = s.timer("molt_due");
        // A due tick in the past gives 0; division truncates, so 59 ticks left shows as 2 seconds.
        if (due >= 0L) return Math.max(0L, (due - now) / 20L);
        if (s.state == StoryState.S1) {
            MonsterConfig cfg = MonsterConfig.get();
            // In S1 with no molt due, the time left comes from the fallback rule, using the ticks
            // since the state began.
            return MoltTrigger.s1FallbackLeft(now - s.stateTick, cfg.pacingScale, cfg.s1MoltAfterBondSeconds) / 20L;
        }
        return -1L;
    }

    /**
     * Issues an order now, optionally to a named addressee; a non-positive
     * duration uses the order's configured length.
     */
    public static Outcome orderNow(MinecraftServer server, Orders.Kind kind, int seconds, String playerName) {
        StorySession s = StorySession.get(server);
        if (!Care.cares(s)) return Outcome.NOT_CARE_STAGE;
        PodkidyshEntity c = Story.creature(server, s);
        if (c == null || c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) return Outcome.NO_CREATURE;
        // A null or empty name means no addressee is named.
        boolean named = playerName != null && !playerName.isEmpty();
        ServerPlayer to = named ? server.getPlayerList().getPlayerByName(playerName) : null;
        // A named player must be online and among the current addressees.
        if (named && (to == null || !Orders.addressees(server, s).contains(to))) return Outcome.NO_ADDRESSEE;
        // seconds * 20L is done in long, so 15 seconds becomes 300 ticks; zero or less uses the
        // order kind's configured length.
        long ticks = seconds > 0 ? seconds * 20L : MonsterConfig.ticks(kind.seconds);
        // A refused issue is also reported as NO_ADDRESSEE.
        return Orders.issueTicks(server, s, kind, to, ticks, Story.now(server), true) != null
                ? Outcome.DONE : Outcome.NO_ADDRESSEE;
    }

    /** Plays the named care-stage event now. */
    public static Outcome dayOneNow(MinecraftServer server, String event, ServerPlayer p) {
        StorySession s = StorySession.get(server);
        if (!Care.cares(s)) return Outcome.NOT_CARE_STAGE;
        if (Story.creature(server, s) == null) return Outcome.NO_CREATURE;
        // Unknown event names yield false and so UNAVAILABLE.
        boolean ok = switch (event) {
            case "egg_break" -> Egg.breakNow(server, s);
            case "egg_hatch" -> Egg.hatchNow(server, s, p);
            case "bednest" -> BedNest.now(server, s);
            case "dogdig" -> DogDig.now(server, s);
            case "shoulder" -> Shoulder.now(server, s, p);
            case "seek" -> SeekMe.now(server, s);
            case "lesson" -> Lessons.now(server, s);
            case "groom" -> Preening.now(s, Story.now(server));
            case "cow" -> CowWatch.now(s, Story.now(server));
            case "skin_cry" -> SkinCry.now(s);
            case "night2" -> NightTwo.hurry(s, Story.now(server));
            case "carry" -> CarryPlayer.now(server, s);
            case "family" -> FamilyCount.now(server, s);
            case "sleep" -> SleepWindow.now(server, s);
            case "pets" -> PetLoss.now(server, s);
            case "breakfast" -> {
                PodkidyshEntity cr = Story.creature(server, s);
                // Breakfast always succeeds: the gone flag is cleared first, then the pantry is
                // purged.
                s.flags.remove("s2_breakfast_gone");
                Pantry.purge(server, s, cr, p);
                yield true;
            }
            default -> false;
        };
        return ok ? Outcome.DONE : Outcome.UNAVAILABLE;
    }

    /** Fires a tension event now. */
    public static Outcome tensionNow(MinecraftServer server, Tension.Event e) {
        StorySession s = StorySession.get(server);
        // MOLT_3 is accepted here as well as the caring stages, matching where enter schedules
        // tension.
        if (!Care.cares(s) && s.state != StoryState.MOLT_3) return Outcome.NOT_CARE_STAGE;
        if (Story.creature(server, s) == null) return Outcome.NO_CREATURE;
        return Tension.fireNow(server, e) ? Outcome.DONE : Outcome.UNAVAILABLE;
    }

    /** Shows the player a glimpse of the creature. */
    public static Outcome glimpseNow(MinecraftServer server, ServerPlayer p, Glimpse.Mode mode) {
        StorySession s = StorySession.get(server);
        if (!s.state.bonded()) return Outcome.NOT_CARE_STAGE;
        // A null player and a failed show both give NO_SPOT; the number 4 is passed straight to
        // Glimpse.show.
        return p != null && Glimpse.show(server, s, p, mode, 4) ? Outcome.DONE : Outcome.NO_SPOT;
    }

    /** Places a GLB prop tagged as story property and returns it. */
    public static GlbPropEntity prop(ServerLevel level, String asset, Vec3 pos, float yaw) {
        GlbPropEntity e = ModRegistries.GLB_PROP.create(level, EntitySpawnReason.EVENT);
        // Returns null when the entity cannot be created.
        if (e == null) return null;
        e.setPos(pos);
        e.setYRot(yaw);
        // The story tag is what lets discardStoryEntities remove the prop on start and reset.
        e.setModel(asset, "", true).setTag("story");
        level.addFreshEntity(e);
        return e;
    }
}
