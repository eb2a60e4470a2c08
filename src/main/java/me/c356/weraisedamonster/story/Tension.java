/*
 * Runs short unsettling events around the creature during quiet stretches of the story. tick
 * checks once per second whether any other scene is running; if nothing is, and the NEXT timer is
 * due and the gap rules allow it, it picks an event set from the story state and the creature's
 * stage. It then tries the events from a random start, skipping the last one fired, until one of
 * them reports success through fire. State lives in StorySession timers and flags, in two static
 * maps of player positions and in a static sceneOn flag. Many effects finish later through
 * Scheduler.after callbacks.
 */
package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.random.RandomGenerator;

import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Tension {

    /**
     * Holds only static members and is never instantiated.
     */
    private Tension() {}

    /**
     * Each event carries the stage whose set it belongs to when picked through of(). The two
     * events with stage -1 are never picked that way, since tick clamps the stage to 1..4.
     */
    public enum Event {
        HUSH(1), STARE_COW(1), DISTANT_CUCKOO(1), FREEZE_STARE(1), MOO(1),
        ECHO_BEHIND(2), FEATHER_PUFF(2), DOOR_SCRATCH(2), PILLOW_FEATHER(2),
        OWN_STEPS(3), DOOR_AJAR(3), GLIMPSE(3), CHEST_JINGLE(3),
        CLAW_MARKS(4), CARCASS(4), FAR_STARE(4), BONES(4), BREATH(4),
        CHAT_WHISPER(-1), PHRASE_ECHO(-1);

        public final int stage;

        Event(int stage) {
            this.stage = stage;
        }

        /**
         * The lower-cased constant name, e.g. DOOR_AJAR gives "door_ajar". parse matches it back
         * with a linear scan and returns null for an unknown id.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Event parse(String id) {
            for (Event e : values()) {
                if (e.id().equals(id)) {
                    return e;
                }
            }
            return null;
        }

        /**
         * The molt set mixes events from stages 2, 3 and 4 rather than following the creature's
         * stage.
         */
        public static List<Event> molt3() {
            return List.of(DOOR_SCRATCH, OWN_STEPS, BREATH, FAR_STARE);
        }

        /**
         * Used while the creature is asleep in S4.
         */
        public static List<Event> asleep() {
            return List.of(CLAW_MARKS, CARCASS, BONES);
        }

        /**
         * Returns a new list in declaration order. For example, stage 1 yields HUSH, STARE_COW,
         * DISTANT_CUCKOO, FREEZE_STARE and MOO.
         */
        public static List<Event> of(int stage) {
            List<Event> out = new ArrayList<>();
            for (Event e : values()) {
                if (e.stage == stage) {
                    out.add(e);
                }
            }
            return out;
        }
    }

    /**
     * Session timer keys: when the next event may fire, when a scene was last seen running, and
     * the ordinal of the last event fired.
     */
    static final String NEXT = "tension_next";
    static final String SCENE_AT = "tension_scene_at";
    static final String LAST = "tension_last";

    /**
     * Static rather than per session; it only makes the start and end of a running scene each get
     * one probe line.
     */
    private static boolean sceneOn;

    /**
     * Checked after the scene bookkeeping, so SCENE_AT keeps updating while events are paused.
     */
    public static volatile boolean testPaused;

    static final RandomGenerator RND = new Random();

    /**
     * Set after an event fires outside its own window and cleared by pauseStarted. Together these
     * allow at most one event per quiet pause.
     */
    static final String PAUSE_DONE = "tension_pause_done";

    /**
     * Marks that the molt's first event has fired. Until then tick skips the NEXT timer and the
     * gap check during MOLT_3.
     */
    static final String MOLT3_FIRST = "tension_molt3_first";

    /**
     * 120 game ticks, so the molt's first event waits six seconds after the state began.
     */
    static final int MOLT3_FIRST_TICKS = 6 * 20;

    /**
     * Set once the 'come' call has been used, after which echoBehind picks it only one time in
     * three.
     */
    static final String CALLED = "tension_echo_called";
    static final String ECHO_HOLD = "echo_behind";

    /**
     * Opening a new pause lets the next one carry an event again.
     */
    static void pauseStarted(StorySession s) {
        s.flags.remove(PAUSE_DONE);
    }

    /**
     * Clearing MOLT3_FIRST here means a later molt again gets its quick first event.
     */
    static void scheduleStage(StorySession s, long now) {
        s.setTimer(NEXT, now + scaled(TensionRules.firstDelay(RND)));
        s.flags.remove(MOLT3_FIRST);
    }

    /**
     * tick calls this on every check while a scene runs, so the stored value ends up as the time
     * that scene was last seen running.
     */
    public static void sceneStarted(StorySession s, long now) {
        s.setTimer(SCENE_AT, now);
    }

    static long lastScene(StorySession s) {
        long t = s.timer(SCENE_AT);
        // With no scene recorded, a far-past value stands in. It is quartered so that differences
        // taken from it stay well inside long range, where Long.MIN_VALUE itself would overflow.
        return t < 0 ? Long.MIN_VALUE / 4 : t;
    }

    /**
     * True means an event must not fire now. During MOLT_3 only a missing creature blocks. Without
     * care or without a creature it reports busy. While the creature sleeps in S4 only orders
     * block. Otherwise any one of the listed scenes blocks.
     */
    static boolean sceneRunning(MinecraftServer server, StorySession s, PodkidyshEntity c, long now) {
        if (s.state == StoryState.MOLT_3) {
            return c == null;
        }
        if (!Care.cares(s) || c == null) {
            return true;
        }
        if (s.state == StoryState.S4 && SleepWindow.asleep(s)) {
            return Orders.blocksTension(server, s);
        }
        // The hunger_beg timer counts as a running scene in every state except S3.
        return Orders.blocksTension(server, s)
                || Care.inScene(s, c) || Care.storyAction(c, now)
                || (s.timer("hunger_beg") >= 0 && s.state != StoryState.S3)
                || Scares.running(s) || ScaresLate.running(s)
                || SleepWindow.active(s) || CarryPlayer.active(s) || FamilyCount.active(s)
                || (s.state == StoryState.S1 && (s.has("dogdig_running") || s.has("egg_pushing")));
    }

    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // Runs on every twentieth game tick only, and only with a creature present and care on.
        // The one exception is the molt, which runs without care.
        if (c == null || (!Care.cares(s) && s.state != StoryState.MOLT_3) || now % 20 != 0) {
            return;
        }
        // Positions are recorded before any early return, so the two position maps shift once per
        // check. ownSteps relies on that to tell a moving player from a standing one.
        rememberPositions(server, s);
        boolean running = sceneRunning(server, s, c, now);
        if (running) {
            // Stamping the time on every busy check makes the quiet gap count from the end of the
            // scene, not its start.
            sceneStarted(s, now);
            if (!sceneOn) {
                sceneOn = true;
                Story.probe("tension_scene", "start t=" + now);
            }
            return;
        }
        if (sceneOn) {
            sceneOn = false;
            Story.probe("tension_scene", "end t=" + now);
        }
        if (testPaused) {
            return;
        }
        boolean moltFirst = s.state == StoryState.MOLT_3 && !s.has(MOLT3_FIRST);
        // The first molt event waits for MOLT3_FIRST_TICKS after stateTick. Once that has passed,
        // the NEXT and gap checks below are skipped for it.
        if (moltFirst && now - s.stateTick < MOLT3_FIRST_TICKS) {
            return;
        }
        if (!moltFirst) {
            // An unset timer is only scheduled here, so the first quiet check after a reset never
            // fires.
            if (s.timer(NEXT) < 0) {
                scheduleStage(s, now);
                return;
            }
            if (!s.due(NEXT, now)) {
                return;
            }
            // The gap is measured in story ticks between now and the last scene seen running.
            if (!TensionRules.mayFire(Orders.storyTicks(now), Orders.storyTicks(lastScene(s)), false)) {
                return;
            }
        }
        // test mode, the molt and the sleeping window fire on their own;
        // otherwise one event per quiet pause
        boolean ownWindow = Beats.testOff || s.state == StoryState.MOLT_3
                || (s.state == StoryState.S4 && SleepWindow.asleep(s));
        // Outside its own window an event needs a quiet pause from Beats.inPause, checked with a
        // 30-second scaled window, and no earlier event in that same pause.
        if (!ownWindow && (s.has(PAUSE_DONE)
                || !Beats.inPause(server, s, now, MonsterConfig.ticks(30)))) {
            return;
        }
        // The set is chosen by state. For example, a creature at stage 0 draws from stage 1 and
        // one at stage 6 from stage 4.
        List<Event> set = s.state == StoryState.MOLT_3 ? Event.molt3()
                : (s.state == StoryState.S4 && SleepWindow.asleep(s)) ? Event.asleep()
                : Event.of(Math.max(1, Math.min(4, c.stage())));
        long last = s.timer(LAST);
        // LAST holds an ordinal. Unset or out of range gives -1, and so does an event missing from
        // this set, in which case nothing is skipped.
        int lastIdx = last < 0 || last >= Event.values().length ? -1 : set.indexOf(Event.values()[(int) last]);
        // Walking from a random start wraps around the set. With four events and first = 2 the
        // order is 2, 3, 0, 1, dropping lastIdx unless the set holds a single event.
        int first = TensionRules.pick(set.size(), lastIdx, RND);
        for (int k = 0; k < set.size(); k++) {
            int i = (first + k) % set.size();
            if (i == lastIdx && set.size() > 1) {
                continue;
            }
            if (fire(server, s, now, c, set.get(i))) {
                // The first success books the next event with a fresh delay and marks the pause or
                // the molt as used.
                s.setTimer(NEXT, now + scaled(TensionRules.nextDelay(RND)));
                if (!ownWindow) {
                    s.once(PAUSE_DONE);
                }
                if (s.state == StoryState.MOLT_3) {
                    s.once(MOLT3_FIRST);
                }
                return;
            }
        }
        // nothing could fire; try again soon
        s.setTimer(NEXT, now + MonsterConfig.ticks(10));
    }

    // story ticks to scaled game ticks
    static long scaled(long storyTicks) {
        // storyTicks / 20 gives seconds for MonsterConfig.ticks. For example, 600 story ticks
        // becomes ticks(30.0).
        return MonsterConfig.ticks(storyTicks / 20.0);
    }

    /**
     * Fires one event directly, skipping the timers, the pause and the scene checks. It keeps only
     * the creature and care condition that tick also uses.
     */
    public static boolean fireNow(MinecraftServer server, Event e) {
        StorySession s = StorySession.get(server);
        PodkidyshEntity c = Story.creature(server, s);
        return c != null && (Care.cares(s) || s.state == StoryState.MOLT_3)
                && fire(server, s, Story.now(server), c, e);
    }

    /**
     * Returns whether the effect took place. Each handler returns false when its own preconditions
     * fail, and only a success records LAST and writes a probe line.
     */
    static boolean fire(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, Event e) {
        List<ServerPlayer> ps = targets(server, s);
        if (ps.isEmpty()) {
            return false;
        }
        boolean ok = switch (e) {
            case HUSH -> hush(server, s, ps);
            case STARE_COW -> stareCow(server, s, c, ps);
            case DISTANT_CUCKOO -> distantCuckoo(ps);
            case FREEZE_STARE -> freezeStare(server, s, now, c);
            case MOO -> moo(server, s, c);
            case ECHO_BEHIND -> echoBehind(server, s, now, c, ps);
            case FEATHER_PUFF -> featherPuff(server, ps);
            case DOOR_SCRATCH -> doorSound(server, s, ps, false);
            case PILLOW_FEATHER -> pillowFeather(server, ps);
            case OWN_STEPS -> ownSteps(server, ps);
            case DOOR_AJAR -> doorAjar(server, s);
            case GLIMPSE -> glimpse(server, s, c, ps, Glimpse.Mode.CREATURE, 3);
            case CHEST_JINGLE -> chestJingle(server, s, ps);
            case CLAW_MARKS -> doorSound(server, s, ps, true);
            case CARCASS -> carcass(server, ps);
            case FAR_STARE -> glimpse(server, s, c, ps, Glimpse.Mode.CREATURE, 5);
            case BONES -> bones(server, s);
            case BREATH -> breath(ps);
            // never fired from here
            case CHAT_WHISPER, PHRASE_ECHO -> false;
        };
        if (ok) {
            s.setTimer(LAST, e.ordinal());
            Story.probe("tension", e.id() + " stage=" + c.stage() + " t=" + now);
        }
        return ok;
    }

    /**
     * Player positions as of the latest check, keyed by player id.
     */
    static final Map<UUID, Vec3> LAST_POS = new HashMap<>();

    /**
     * Online story players who are alive and not spectating. Each event draws from this list, and
     * an empty list makes fire return false.
     */
    static List<ServerPlayer> targets(MinecraftServer server, StorySession s) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : Story.online(server, s)) {
            if (p.isAlive() && !p.isSpectator()) {
                out.add(p);
            }
        }
        return out;
    }

    // the birds and the dog go quiet for five seconds
    static boolean hush(MinecraftServer server, StorySession s, List<ServerPlayer> ps) {
        // Only when the birds are singing, so the silence can be heard.
        if (!StoryDirector.birdsSing(s)) {
            return false;
        }
        Fx.birds(ps, false);
        Fx.screen(ps, "silence", 5, 1.0f);
        Wolf dog = Story.dog(server, s);
        // A dog that was already silent keeps its state and gets no tag, so the timer never makes
        // it speak.
        boolean wasSilent = dog != null && dog.isSilent();
        if (dog != null && !wasSilent) {
            dog.setSilent(true);
            dog.addTag(HUSH_TAG);
        }
        // After 100 ticks the birds go back to whatever birdsSing says at that moment, not simply
        // to singing.
        Scheduler.after(server, 100, () -> {
            Fx.birds(targets(server, s), StoryDirector.birdsSing(s));
            // only give the voice back to a dog we took it from
            if (dog != null && dog.isAlive() && dog.removeTag(HUSH_TAG)) {
                dog.setSilent(false);
            }
        });
        return true;
    }

    /**
     * Marks a dog silenced by hush, so the restore can tell it apart.
     */
    static final String HUSH_TAG = "weraisedamonster_hushed";

    // the nearest visible cow or sheep freezes and stares at the creature for six seconds
    static boolean stareCow(MinecraftServer server, StorySession s, PodkidyshEntity c, List<ServerPlayer> ps) {
        boolean any = false;
        for (ServerPlayer p : ps) {
            Animal best = null;
            double bd = Double.MAX_VALUE;
            for (Animal a : p.level().getEntitiesOfClass(Animal.class, p.getBoundingBox().inflate(24),
                    a -> a.isAlive() && !a.isNoAi() && !a.isVehicle()
                    && (a instanceof Cow || a.getType() == EntityTypes.SHEEP)
                    && !Story.spared(a, s.dog))) {
                double d = a.distanceToSqr(p);
                if (d < bd && Sight.sees(p, a.position().add(0, a.getBbHeight() * 0.7, 0))) {
                    best = a;
                    bd = d;
                }
            }
            if (best == null) {
                continue;
            }
            Animal a = best;
            // the creature's head height
            Vec3 look = c.position().add(0, c.getBbHeight() * 0.6, 0);
            // With AI off the animal keeps the pose. The SILENCED tag lets the timer switch AI
            // back on only for animals frozen here.
            a.setNoAi(true);
            a.addTag(SILENCED);
            a.getNavigation().stop();
            // the head turns fully; the body follows only as far as needed
            // to keep the head within 70 degrees of it
            float yaw = (float) me.c356.weraisedamonster.story.Story.yawTo(
                    a.getX(), a.getZ(), look.x, look.z);
            // For example, with a target yaw of 100 and a body at 0 the turn is 100, past 70, so
            // the body moves to 30 and the head to 100.
            float turn = Mth.wrapDegrees(yaw - a.yBodyRot);
            if (Math.abs(turn) > 70f) {
                float body = yaw - Math.signum(turn) * 70f;
                a.setYRot(body);
                a.setYBodyRot(body);
            }
            a.setYHeadRot(yaw);
            // head pitch follows the creature's actual height, clamped to 60 degrees
            double dy = look.y - a.getEyeY();
            double flat = Math.hypot(look.x - a.getX(), look.z - a.getZ());
            // Minecraft pitch is positive when looking down, hence the minus. A target 2 up and 2
            // across gives -45 degrees, and the result is clamped to ±60.
            a.setXRot((float) Math.max(-60, Math.min(60, -Math.toDegrees(Math.atan2(dy, flat)))));
            // 120 ticks is the six-second stare.
            Scheduler.after(server, 120, () -> {
                if (a.removeTag(SILENCED)) {
                    a.setNoAi(false);
                }
            });
            any = true;
        }
        return any;
    }

    /**
     * Tag for animals frozen by stareCow, removed when they are released.
     */
    static final String SILENCED = "weraisedamonster_silenced";

    /**
     * Plays the call 40 blocks from each player's eyes, toward their thickest leaf cover. Returns
     * true whenever it is reached, since fire only calls it with at least one player.
     */
    static boolean distantCuckoo(List<ServerPlayer> ps) {
        for (ServerPlayer p : ps) {
            Vec3 dir = thicket(p.level(), p.position(), null);
            Vec3 src = p.getEyePosition().add(dir.scale(40));
            ModSounds.fromDirection(List.of(p), src, ModSounds.CUCKOO_DISTANT, 1.0f, 1.0f, 12);
        }
        return true;
    }

    // the creature stops and stares into the trees for four seconds
    static boolean freezeStare(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // Only while the creature follows and is not busy, begging or hidden, so the freeze does
        // not cut into another activity.
        if (c.mode() != PodkidyshEntity.Mode.FOLLOW || Care.busy(s, c, now)
                || Care.begging(c) || c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) {
            return false;
        }
        // without trees around, stare away from mama
        ServerPlayer mama = me.c356.weraisedamonster.story.Story.mama(server, s, c.position());
        // A flat vector from mama to the creature. It is null without a mama, in which case
        // thicket falls back to a random direction.
        Vec3 away = mama == null ? null
                : c.position().subtract(mama.position()).multiply(1, 0, 1);
        Vec3 dir = thicket((ServerLevel) c.level(), c.position(), away);
        // The stare point is 20 blocks out toward the trees, raised 1.5 blocks.
        Vec3 point = c.position().add(dir.scale(20)).add(0, 1.5, 0);
        // The hold allows 200 ticks, but the timer below releases it at 80.
        c.hold("freeze_stare", PodkidyshEntity.Mode.STAY, now + 200);
        // stare is a pose that holds for the whole window, not a twitch
        c.playAction("stare", true);
        // generation guard: an older freeze's timer must not stand this creature
        // back up in the middle of the one we are running now
        String played = c.action();
        int start = c.actionStartTick();
        float yaw = (float) me.c356.weraisedamonster.story.Story.yawTo(
                c.getX(), c.getZ(), point.x, point.z);
        // The facing is re-applied nine times, at 0, 10, ... 80 ticks, so it holds for the whole
        // four seconds. Each callback stops once the action has changed or restarted.
        for (int t = 0; t <= 80; t += 10) {
            Scheduler.after(server, t, () -> {
                if (!c.isAlive() || !c.action().equals(played)
                        || c.actionStartTick() != start) {
                    return;
                }
                c.setYRot(yaw);
                c.setYBodyRot(yaw);
                c.setYHeadRot(yaw);
                c.getLookControl().setLookAt(point.x, point.y, point.z, 30f, 30f);
            });
        }
        // 80 ticks in, the stare ends.
        Scheduler.after(server, 80, () -> {
            if (!c.isAlive()) {
                return;
            }
            // only stand down the stare we played; the hold is released either way
            if (c.action().equals(played) && c.actionStartTick() == start) {
                c.clearAction();
            }
            // Without a favorite set the hold is not released here.
            if (s.favorite != null) {
                c.release("freeze_stare", s.favorite);
            }
        });
        return true;
    }

    // the creature mimics a cow, once per session and only with a cow nearby
    static boolean moo(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        // The "moo" flag limits it to one time per session. It needs a living cow within a box
        // grown by 16 blocks around the creature.
        if (s.has("moo") || c.level().getEntitiesOfClass(Cow.class,
                c.getBoundingBox().inflate(16), LivingEntity::isAlive).isEmpty()) {
            return false;
        }
        s.once("moo");
        ModSounds.at((ServerLevel) c.level(), me.c356.weraisedamonster.story.Care.mouth(c),
                ModSounds.MOO_MIMIC, 1.0f, 1.0f);
        Story.probe("moo", "tension");
        return true;
    }

    // of eight compass directions, the one with the most leaf cover 12 to 28 blocks out;
    // without any leaves the fallback direction, else a random one
    static Vec3 thicket(net.minecraft.server.level.ServerLevel level, Vec3 from, Vec3 fallback) {
        Vec3 best = null;
        int bestLeaves = 0;
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            int leaves = 0;
            for (int r = 12; r <= 28; r += 4) {
                int x = (int) Math.floor(from.x + d.x * r);
                int z = (int) Math.floor(from.z + d.z * r);
                var pos = new net.minecraft.core.BlockPos(x, (int) from.y, z);
                if (level.isLoaded(pos) && level.getHeight(
                        net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                        x, z) > level.getHeight(
                        net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        x, z)) {
                    leaves++;
                }
            }
            if (leaves > bestLeaves) {
                bestLeaves = leaves;
                best = d;
            }
        }
        if (best != null) {
            return best;
        }
        // A near-zero fallback cannot be normalized, so it is treated as missing.
        if (fallback != null && fallback.lengthSqr() > 1e-4) {
            return fallback.normalize();
        }
        double a = RND.nextDouble() * Math.PI * 2;
        return new Vec3(Math.cos(a), 0, Math.sin(a));
    }

    // the creature appears behind a player and speaks. the 'come' call is used
    // while it has never been heard, and after that one time in three.
    static final double[] CALL_DIST = {10, 12, 8};
    static final double[] WORD_DIST = {3, 4};
    static final int SPEAK_AFTER = 5;

    static boolean echoBehind(MinecraftServer server, StorySession s, long now,
            PodkidyshEntity c, List<ServerPlayer> ps) {
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) c.level();
        // no other scare running and not mid-sentence
        if (Scares.free(server, s, c, now)
                && c.talkStartTick() + c.talkTicks() <= level.getGameTime()) {
            // nobody may see it vanish
            if (!Sight.unseen(level.players(), c.getBoundingBox())) {
                return false;
            }
            // Without CALLED the call is certain; after that it is a one-in-three roll.
            boolean call = !s.has(CALLED) || RND.nextInt(3) == 0;
            // A shuffled copy, so no player is always tried first. Players in another level are
            // skipped, as is anyone the creature cannot be placed behind.
            java.util.List<ServerPlayer> order = new ArrayList<>(ps);
            java.util.Collections.shuffle(order, RND);
            for (ServerPlayer p : order) {
                if (p.level() != level || !placeBehind(level, c, p, call ? CALL_DIST : WORD_DIST)) {
                    continue;
                }
                var part = s.participant(p.getUUID());
                // The coin flip only matters for words. A player with no participant record gets
                // the mama line.
                boolean eat = RND.nextBoolean();
                boolean papa = part != null && !part.isMama();
                String line = call ? "s2_echo_come"
                        : eat ? "s2_echo_eat"
                        : papa ? "s2_echo_papa" : "s2_echo_mama";
                // hold it still, facing the player, while it speaks
                c.hold("echo_behind", PodkidyshEntity.Mode.STAY, now + 200);
                float yaw = (float) me.c356.weraisedamonster.story.Story.yawTo(
                        c.getX(), c.getZ(), p.getX(), p.getZ());
                c.setYRot(yaw);
                c.setYBodyRot(yaw);
                c.setYHeadRot(yaw);
                c.getLookControl().setLookAt(p, 30f, 30f);
                if (call) {
                    s.once(CALLED);
                }
                Story.probe("echo_behind_at", line + " from=" + String.format(java.util.Locale.ROOT, "%.1f", c.distanceTo(p)));
                final var speaker = p;
                // After five ticks the line plays only if the creature still belongs to the
                // echo_behind hold, so a scene that took it over in between cancels the line.
                Scheduler.after(server, SPEAK_AFTER, () -> {
                    if (!c.isAlive() || !"echo_behind".equals(c.sceneOwner())) {
                        return;
                    }
                    c.getLookControl().setLookAt(speaker, 30f, 30f);
                    Care.brief(server, c, "mimic_speak", 30);
                    Fx.say(c, call ? "s2_echo_come"
                            : eat ? "s2_echo_eat"
                            : papa ? "s2_echo_papa" : "s2_echo_mama", part);
                    Story.probe("echo_behind", line + " from=" + String.format(java.util.Locale.ROOT, "%.1f", c.distanceTo(speaker)));
                });
                // the call holds a little longer than a word
                Scheduler.after(server, SPEAK_AFTER + (call ? 80 : 60), () -> {
                    if (c.isAlive() && s.favorite != null) {
                        c.release("echo_behind", s.favorite);
                    }
                });
                return true;
            }
            return false;
        }
        return false;
    }

    // try each distance in turn; false if none of them works
    static boolean placeBehind(net.minecraft.server.level.ServerLevel level, PodkidyshEntity c,
            ServerPlayer p, double[] dists) {
        for (double d : dists) {
            if (me.c356.weraisedamonster.story.Hunt.teleportBehind(level, c, p, d)) {
                return true;
            }
        }
        return false;
    }

    static boolean featherPuff(MinecraftServer server, List<ServerPlayer> ps) {
        // One random target. The spot is six blocks behind their flat look direction, and a player
        // looking straight up or down falls back to +z.
        ServerPlayer p = ps.get(RND.nextInt(ps.size()));
        // six blocks behind them
        net.minecraft.server.level.ServerLevel level = p.level();
        Vec3 back = p.getLookAngle().multiply(1, 0, 1);
        back = back.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : back.normalize();
        net.minecraft.core.BlockPos g = me.c356.weraisedamonster.story.Story.ground(
                level, p.getX() - back.x * 6, p.getZ() - back.z * 6);
        Vec3 at = new Vec3(g.getX() + 0.5, g.getY() + 0.4, g.getZ() + 0.5);
        // only where the player isn't looking
        if (Sight.sees(p, at)) {
            return false;
        }
        ModSounds.at(level, at, ModSounds.vanilla("entity.chicken.hurt"), 1.0f, 0.75f);
        // the burst waits up to five seconds to be seen by its player; if nobody
        // looks, only the feather is left behind
        int[] done = {0};
        for (int t = 5; t <= 100; t += 5) {
            int tick = t;
            Scheduler.after(server, t, () -> {
                if (done[0] != 0) {
                    return;
                }
                if ((p.isAlive() && Sight.sees(p, at)) || tick == 100) {
                    done[0] = 1;
                    if (tick < 100) {
                        level.sendParticles(new net.minecraft.core.particles.ItemParticleOption(
                                net.minecraft.core.particles.ParticleTypes.ITEM,
                                net.minecraft.world.item.Items.FEATHER),
                                at.x, at.y, at.z, 30, 0.4, 0.4, 0.4, 0.06);
                        ModSounds.at(level, at, ModSounds.FEATHERS, 0.8f, 1.2f);
                    }
                    me.c356.weraisedamonster.story.Story.dropStoryItem(level, at,
                            new ItemStack(Items.FEATHER), new Vec3(0, 0.05, 0));
                    Story.probe("tension_feathers", tick < 100 ? "seen" : "trace");
                }
            });
        }
        return true;
    }

    // the lower half of the door nearest to home, so it is always the same door
    static BlockPos homeDoor(MinecraftServer server, StorySession s) {
        BlockPos home = me.c356.weraisedamonster.story.Story.home(server, s);
        net.minecraft.server.level.ServerLevel level = me.c356.weraisedamonster.story.Story.level(server);
        if (home == null || !level.isLoaded(home)) {
            return null;
        }
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        for (BlockPos q : BlockPos.betweenClosed(home.offset(-8, -3, -8), home.offset(8, 3, 8))) {
            BlockState st = level.getBlockState(q);
            if (st.getBlock() instanceof DoorBlock && st.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER
                    && q.distSqr(home) < bd) {
                bd = q.distSqr(home);
                best = q.immutable();
            }
        }
        return best;
    }

    /**
     * The same scan as homeDoor, matching any chest block.
     */
    static BlockPos homeChest(MinecraftServer server, StorySession s) {
        BlockPos home = me.c356.weraisedamonster.story.Story.home(server, s);
        net.minecraft.server.level.ServerLevel level = me.c356.weraisedamonster.story.Story.level(server);
        if (home == null || !level.isLoaded(home)) {
            return null;
        }
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        for (BlockPos q : BlockPos.betweenClosed(home.offset(-8, -3, -8), home.offset(8, 3, 8))) {
            if (level.getBlockState(q).getBlock() instanceof ChestBlock && q.distSqr(home) < bd) {
                bd = q.distSqr(home);
                best = q.immutable();
            }
        }
        return best;
    }

    // only with a player within 32 blocks of the door
    static boolean doorSound(MinecraftServer server, StorySession s,
            List<ServerPlayer> ps, boolean claws) {
        BlockPos door = homeDoor(server, s);
        if (door == null || ps.stream().noneMatch(p -> p.blockPosition().distSqr(door) < 32 * 32)) {
            return false;
        }
        net.minecraft.server.level.ServerLevel level = me.c356.weraisedamonster.story.Story.level(server);
        Vec3 at = Vec3.atCenterOf(door);
        // the door's block state, for the claw particles
        net.minecraft.world.level.block.state.BlockState st = level.getBlockState(door);
        // Four sounds 7 ticks apart, at 0, 7, 14 and 21. Claws rise in pitch, 0.6, 0.65, 0.7,
        // 0.75, and add block particles, while the brushing stays at 0.6.
        for (int i = 0; i < 4; i++) {
            int k = i;
            Scheduler.after(server, i * 7, () -> {
                ModSounds.at(level, at, ModSounds.vanilla(claws
                        ? "entity.zombie.attack_wooden_door" : "item.brush.brushing.generic"),
                        claws ? 0.7f : 1.0f, claws ? 0.6f + 0.05f * k : 0.6f);
                if (claws) {
                    level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                            net.minecraft.core.particles.ParticleTypes.BLOCK, st),
                            at.x, at.y, at.z, 12, 0.3, 0.5, 0.3, 0.05);
                }
            });
        }
        return true;
    }

    // a feather appears on a player's respawn bed while nobody looks
    static boolean pillowFeather(MinecraftServer server, List<ServerPlayer> ps) {
        net.minecraft.server.level.ServerLevel level = me.c356.weraisedamonster.story.Story.level(server);
        for (ServerPlayer p : ps) {
            if (p.getRespawnConfig() == null) {
                continue;
            }
            var gp = p.getRespawnConfig().respawnData().globalPos();
            if (gp.dimension() != level.dimension() || !level.isLoaded(gp.pos())) {
                continue;
            }
            net.minecraft.core.BlockPos bed = gp.pos();
            net.minecraft.world.level.block.state.BlockState st = level.getBlockState(bed);
            if (!(st.getBlock() instanceof net.minecraft.world.level.block.BedBlock)) {
                continue;
            }
            Vec3 base = new Vec3(bed.getX() + 0.5, bed.getY() + 0.6, bed.getZ() + 0.5);
            if (!Sight.unseenSmall(level.players(), base, 0.2, 0.2)) {
                continue;
            }
            net.minecraft.world.entity.item.ItemEntity e = me.c356.weraisedamonster.story.Story.dropStoryItem(
                    level, base, new ItemStack(Items.FEATHER), Vec3.ZERO);
            e.setNoGravity(true);
            return true;
        }
        return false;
    }

    // the player's own footsteps, echoed
    static boolean ownSteps(MinecraftServer server, List<ServerPlayer> ps) {
        boolean any = false;
        for (ServerPlayer p : ps) {
            Vec3 was = PREV_POS.get(p.getUUID());
            // a moving player gets steps ahead of them
            if (was != null && p.onGround() && was.distanceTo(p.position()) > 0.6) {
                any |= me.c356.weraisedamonster.story.Mirror.stepsAhead(server, p);
                continue;
            }
            // a player standing still hears three steps on their own surface,
            // a pace and a half behind them
            if (was == null || was.distanceTo(p.position()) > 0.15 || !p.onGround()) {
                continue;
            }
            net.minecraft.server.level.ServerLevel level = p.level();
            // The step sound of the block underfoot, so the echo matches the surface they stand
            // on.
            net.minecraft.sounds.SoundEvent step = level
                    .getBlockState(p.blockPosition().below()).getSoundType().getStepSound();
            Vec3 back = p.getLookAngle().multiply(1, 0, 1);
            back = back.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : back.normalize();
            Vec3 at = p.position().subtract(back.scale(1.5));
            // Three steps 9 ticks apart from 1.5 blocks behind, heard only by that player.
            for (int i = 0; i < 3; i++) {
                Scheduler.after(server, i * 9, () ->
                        ModSounds.fromDirection(List.of(p), at, step, 0.5f, 1.0f, 3));
            }
            any = true;
        }
        return any;
    }

    /**
     * Shifts the latest positions into PREV_POS and records the current ones, so a player who went
     * offline drops out of both maps after two checks.
     */
    static void rememberPositions(MinecraftServer server, StorySession s) {
        Map<UUID, Vec3> now = new HashMap<>();
        for (ServerPlayer p : Story.online(server, s)) {
            now.put(p.getUUID(), p.position());
        }
        // PREV_POS holds the positions from the previous check
        PREV_POS.clear();
        PREV_POS.putAll(LAST_POS);
        LAST_POS.clear();
        LAST_POS.putAll(now);
    }

    /**
     * Positions from the check before the latest, compared against the current ones by ownSteps.
     */
    static final Map<UUID, Vec3> PREV_POS = new HashMap<>();

    // the home door opens by itself, only while nobody can see it
    static boolean doorAjar(MinecraftServer server, StorySession s) {
        BlockPos door = homeDoor(server, s);
        net.minecraft.server.level.ServerLevel level = me.c356.weraisedamonster.story.Story.level(server);
        if (door == null) {
            return false;
        }
        net.minecraft.world.level.block.state.BlockState st = level.getBlockState(door);
        // Fails if the block is no longer a door, is already open, or if any player in the level
        // can see the door's two-block column.
        if (!(st.getBlock() instanceof DoorBlock d) || d.isOpen(st)
                || !Sight.unseen(level.players(), new AABB(door).expandTowards(0, 1, 0))) {
            return false;
        }
        // No entity is passed as the one opening it.
        d.setOpen(null, level, st, door, true);
        // a low, slow creak
        ModSounds.at(level, Vec3.atCenterOf(door),
                ModSounds.vanilla("block.wooden_door.open"), 1.0f, 0.55f);
        return true;
    }

    // the home chest jingles, with a player within 24 blocks of it
    static boolean chestJingle(MinecraftServer server, StorySession s, List<ServerPlayer> ps) {
        // Needs the home chest and a target within 24 blocks of it. The jingle then plays twice,
        // 12 ticks apart.
        BlockPos chest = homeChest(server, s);
        if (chest == null || ps.stream().noneMatch(p -> p.blockPosition().distSqr(chest) < 24 * 24)) {
            return false;
        }
        net.minecraft.server.level.ServerLevel level = me.c356.weraisedamonster.story.Story.level(server);
        for (int i = 0; i < 2; i++) {
            Scheduler.after(server, i * 12, () ->
                    ModSounds.at(level, Vec3.atCenterOf(chest), ModSounds.TAG_JINGLE, 0.7f, 0.95f));
        }
        return true;
    }

    // shared by the near-glimpse (3) and the far one (5)
    static boolean glimpse(MinecraftServer server, StorySession s, PodkidyshEntity c,
            List<ServerPlayer> ps, Glimpse.Mode mode, int seconds) {
        // Returns at the first player for whom Glimpse.show succeeds, so at most one player sees
        // it per event.
        for (ServerPlayer p : ps) {
            // not for a player who can see the creature itself right now
            if (mode == Glimpse.Mode.CREATURE && !c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)
                    && Sight.sees(p, c.position().add(0, c.getBbHeight() * 0.6, 0))) {
                continue;
            }
            if (Glimpse.show(server, s, p, mode, seconds)) {
                return true;
            }
        }
        return false;
    }

    // bones and leather left on dry ground out of sight of every player
    static boolean carcass(MinecraftServer server, List<ServerPlayer> ps) {
        // One random target. Spots are tried at 18, 22 and 14 blocks ahead on the flat look
        // direction, then 12 and 16 behind.
        ServerPlayer p = ps.get(RND.nextInt(ps.size()));
        net.minecraft.server.level.ServerLevel level = p.level();
        Vec3 look = p.getLookAngle().multiply(1, 0, 1);
        look = look.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : look.normalize();
        // ahead of the player first, then behind
        for (double d : new double[]{18, 22, 14, -12, -16}) {
            double x = p.getX() + look.x * d, z = p.getZ() + look.z * d;
            // A spot is skipped when it is unloaded, not dry land, more than 8 blocks above or
            // below the player, or visible to any player in the level.
            if (!level.isLoaded(net.minecraft.core.BlockPos.containing(x, p.getY(), z))
                    || !me.c356.weraisedamonster.story.Story.isDryLand(level, (int) Math.floor(x), (int) Math.floor(z))) {
                continue;
            }
            net.minecraft.core.BlockPos g = me.c356.weraisedamonster.story.Story.ground(level, x, z);
            Vec3 base = new Vec3(g.getX() + 0.5, g.getY(), g.getZ() + 0.5);
            if (Math.abs(g.getY() - p.getY()) > 8 || !Sight.unseenSmall(level.players(), base, 0.4, 0.4)) {
                continue;
            }
            // Three bones and a leather, the leather offset slightly so the two do not stack on
            // one spot.
            me.c356.weraisedamonster.story.Story.dropStoryItem(level, base.add(0, 0.2, 0),
                    new ItemStack(Items.BONE, 3), Vec3.ZERO);
            me.c356.weraisedamonster.story.Story.dropStoryItem(level, base.add(0.3, 0.2, 0.2),
                    new ItemStack(Items.LEATHER), Vec3.ZERO);
            return true;
        }
        return false;
    }

    // bones turn up in the first empty slot of the home chest
    static boolean bones(MinecraftServer server, StorySession s) {
        // Needs a chest block entity at the home chest position. A chest with no empty slot makes
        // the event fail.
        BlockPos chest = homeChest(server, s);
        if (chest == null
                || !(me.c356.weraisedamonster.story.Story.level(server).getBlockEntity(chest) instanceof
                        net.minecraft.world.level.block.entity.ChestBlockEntity box)) {
            return false;
        }
        for (int i = 0; i < box.getContainerSize(); i++) {
            if (box.getItem(i).isEmpty()) {
                // Two bones go into the lowest empty slot. setChanged marks the chest so the
                // change is saved.
                box.setItem(i, new ItemStack(Items.BONE, 2));
                box.setChanged();
                return true;
            }
        }
        return false;
    }

    // breathing just behind each player's head
    static boolean breath(List<ServerPlayer> ps) {
        // Plays breath 0.6 blocks behind each player's eyes on their flat look direction, with +z
        // as the fallback for a straight up or down look. Returns true for any non-empty list.
        for (ServerPlayer p : ps) {
            Vec3 back = p.getLookAngle().multiply(1, 0, 1);
            back = back.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : back.normalize();
            me.c356.weraisedamonster.story.ModSounds.fromDirection(List.of(p),
                    p.getEyePosition().subtract(back.scale(0.6)), me.c356.weraisedamonster.story.ModSounds.BREATH, 0.6f, 1.0f, 1);
        }
        return true;
    }
}
