package me.c356.weraisedamonster.story;

import java.util.List;
import java.util.Locale;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.assets.AssetIds;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.CorpseEntity;
import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * the session 2 scares: a vigil over a parent's bed at night, the taken dog
 * carried like a puppet, and a hunt that ends with meat held out to a parent.
 */
public final class Scares {
    // session keys
    static final String OWNER = "scare";
    static final String BED_DONE = "scare_bed_done";
    static final String BED_PHASE = "scare_bed_phase"; // present = on a parent's bed
    static final String BED_SINCE = "scare_bed_since";
    static final String BED_SEEN = "scare_bed_seen";   // watched since
    static final String BED_PEEK = "scare_bed_peek";
    static final String BED_WITNESS = "scare_bed_witness";
    static final String BED_AT = "scare_bed_at";
    static final String PUPPET_DONE = "scare_puppet_done";
    static final String PUPPET_ON = "scare_puppet_on";
    static final String PUPPET_SINCE = "scare_puppet_since";
    static final String PUPPET_BARK = "scare_puppet_bark"; // periodic bark timer
    static final String PUPPET_WITNESS = "scare_puppet_witness";
    // deadline after which the pending puppet beat is skipped
    static final String PUPPET_WAIT = "scare_puppet_wait";
    static final int PUPPET_WAIT_SECONDS = 180;
    // spot chosen while the parents sleep
    static final String PUPPET_PREP = "scare_puppet_prep";
    public static final String VANILLA = "vanilla:"; // attached puppet encoding: vanilla:<type>|<look>
    public static final double PUPPET_AHEAD = 0.85; // distance in front of the creature where the puppet lands
    static final String SLEEP_AWAY = "sleep_away"; // hold owner while hidden during the parents' sleep
    static final String DINNER_DONE = "scare_dinner_done";
    static final String DINNER_STEP = "scare_dinner_step"; // 1 stalk 2 chase 3 pounce 4 eat 5 offer 6 leave
    static final String DINNER_AT = "scare_dinner_at";
    static final String DINNER_PREY = "scare_dinner_prey";
    static final String DINNER_WITNESS = "scare_dinner_witness";
    static final String DINNER_WAIT = "scare_dinner_wait"; // since prey was first looked for
    static final String OFFERING = "scare_offering"; // meat is held out
    /**
     * 12000 ticks.
     */
    static final long GORE_LIFE = 20 * 600;          // 10 minutes

    /** while set, the scares don't tick and the puppet wait is not armed. */
    public static volatile boolean testPaused;

    static final String PUPPET_DROPPING = "scare_puppet_dropping";
    static final String PUPPET_DROP = "scare_puppet_drop_at";
    static final double DINNER_MIN = 2.5;
    static final long POUNCE_CONTACT_TICKS = 13L; // ticks into the pounce when the bite starts
    static final float KILL_BITE_EVENT = 0.23F;   // seconds into kill_bite when the bite lands
    /**
     * pounceFrom and pounceDir are set when the chase turns into the pounce and read during step
     * 3. They are static and not stored in the session, so they are null after a restart, and the
     * forward carry is then skipped.
     */
    private static Vec3 pounceFrom;
    private static Vec3 pounceDir;

    static { WeRaisedAMonsterMod.LOGGER.debug("Scares loaded"); }

    /** puppet id: "vanilla:" + the taken dog's entity type + "|" + its look. */
    static String puppetId(StorySession s) {
        // Without stored texts, a plain wolf with an empty look is used.
        return VANILLA + s.texts.getOrDefault("dog_taken_type", "minecraft:wolf")
            + "|" + s.texts.getOrDefault("dog_taken_look", "");
    }

    private Scares() {}

    static long T(double seconds) { return MonsterConfig.ticks(seconds); }

    /** free to scare: alive and following, idle, nothing else running. */
    static boolean free(MinecraftServer server, StorySession s, PodkidyshEntity c, long now) {
        return c != null && c.isAlive() && !c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)
            && c.mode() == PodkidyshEntity.Mode.FOLLOW
            && !Care.inScene(s, c) && Care.idle(c, now) && !Orders.blocksTension(server, s)
            && c.shoulderCarrierId() < 0 && !SleepWindow.active(s) && !CarryPlayer.active(s)
            && !FamilyCount.active(s) && !s.has("s4_eating")
            && !NightTwo.running(s)
            && (!s.has("station_guide") || s.has("station_visited")); // never queue behind the station guide
    }

    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (c == null || testPaused) return;
        if (s.state == StoryState.S2) {
            overBed(server, s, now, c);
            puppetAtNight(server, s, now, c);
            puppet(server, s, now, c);
            dinner(server, s, now, c);
        }
    }

    /** a beat is mid-flight. */
    static boolean running(StorySession s) {
        // DINNER_STEP is a timer used as the hunt step (1 to 6); any value above 0 means a hunt is
        // running.
        return s.has(BED_PHASE) || s.has(PUPPET_ON) || s.timer(DINNER_STEP) > 0;
    }

    /**
     * end every running scare immediately for the story test, as if the beat
     * completed, and release the creature.
     */
    public static void endAllForTest(MinecraftServer server) {
        StorySession s = StorySession.get(server);
        PodkidyshEntity c = Story.creature(server, s);
        recover(server, s, c);
        ScaresLate.recover(server, s, c);
        s.flags.remove(OFFERING);
    }

    /**
     * stop every running beat and mark it done; if any was running, clear the
     * creature's action and props and release it.
     */
    static void recover(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        boolean any = false;
        if (s.has(BED_PHASE)) { s.flags.remove(BED_PHASE); s.once(BED_DONE); any = true; }
        if (s.has(PUPPET_ON)) { s.flags.remove(PUPPET_ON); s.once(PUPPET_DONE); any = true; }
        if (s.timer(DINNER_STEP) > 0) { s.clearTimer(DINNER_STEP); s.once(DINNER_DONE); any = true; }
        // The offering is cleared even when no beat was running.
        s.flags.remove(OFFERING);
        if (any && c != null) {
            c.clearAction();
            c.setCarried(ItemStack.EMPTY);
            c.setAttached("");
            c.setFlag(PodkidyshEntity.FLAG_FACE, false);
            c.releaseOrFollow(OWNER, s.favorite);
        }
    }

    // ================================================================ scare 1: over the bed

    /**
     * night: once, climb onto a bed near an indoor parent and keep vigil with
     * sounds, lie down once watched, and peek once near the end.
     */
    static void overBed(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (now % 10 != 0 || s.has(BED_DONE)) return;
        ServerLevel level = (ServerLevel) c.level();
        if (!s.has(BED_PHASE)) {
            if (!StoryTime.isNight(level) || !free(server, s, c, now)) return;
            if (!Beats.ready(server, s, now, Beat.BED_OVER)) return;
            List<ServerPlayer> watchers = Story.watchers(server);
            for (ServerPlayer p : Story.onlineParents(server, s)) {
                // A parent whose eye position can see the sky counts as outdoors and is skipped.
                if (p.level() != level || level.canSeeSky(BlockPos.containing(p.getEyePosition()))) continue;
                BlockPos head = Nights.bedNear(level, p.blockPosition(), 10);
                if (head == null) continue;
                double d = Math.sqrt(head.distSqr(p.blockPosition()));
                // Beds closer than 2 blocks or farther than 11 blocks from the parent are
                // rejected.
                if (d < 2 || d > 11) continue;
                BlockState st = level.getBlockState(head);
                Direction facing = st.getValue(BedBlock.FACING);
                BlockPos foot = head.relative(facing.getOpposite());
                // Midpoint of the head and foot halves of the bed. 0.5625 is the top of a bed,
                // which is 9/16 of a block.
                Vec3 at = new Vec3((foot.getX() + head.getX()) / 2.0 + 0.5, foot.getY() + 0.5625,
                    (foot.getZ() + head.getZ()) / 2.0 + 0.5);
                AABB box = c.getDimensions(c.getPose()).makeBoundingBox(at);
                if (!level.noCollision(c, box)) continue;
                // Both the destination and the current spot must be unseen, so nobody sees the
                // teleport from either end.
                if (!Sight.unseen(watchers, box) || !Sight.unseen(watchers, c.getBoundingBox())) continue;

                c.hold(OWNER, PodkidyshEntity.Mode.STAY);
                c.teleportTo(at.x, at.y, at.z);
                face(c, bedYaw(facing));
                c.setFlag(PodkidyshEntity.FLAG_FACE, true);
                c.playAction("stand_over", true);
                s.once(BED_PHASE);
                Beats.began(s, Beat.BED_OVER, now);
                s.setTimer(BED_SINCE, now);
                s.ref(BED_WITNESS, p.getUUID());
                s.place(BED_AT, head);
                Tension.sceneStarted(s, now);
                bedSounds(level, at);
                Story.probe("scare_bed", "over " + p.getGameProfile().name() + " bed=" + head.toShortString());
                return;
            }
            return;
        }

        // --- vigil ---
        ServerPlayer w = Story.player(server, s.ref(BED_WITNESS));
        // Lying is true once the peek is armed, or after the peek fired and cleared its timer,
        // because the "_lie" flag stays set.
        boolean lying = s.timer(BED_PEEK) >= 0 || s.has(BED_PHASE + "_lie");
        boolean sees = w != null && w.level() == level && w.distanceTo(c) < 12
            && Sight.sees(w, c.position().add(0, c.getBbHeight() * 0.7, 0));
        // watched for a moment: pretend to sleep, with one peek armed for later
        if (!lying && sees) {
            if (s.timer(BED_SEEN) < 0) s.setTimer(BED_SEEN, now);
            else if (now - s.timer(BED_SEEN) >= 30) {
                long t = Care.oneShotThenLoop(server, c, "lie_pretend", "sleep_bed");
                s.once(BED_PHASE + "_lie");
                // the peek waits out its own one-shot instead of leaping up mid-lie
                s.setTimer(BED_PEEK, now + t + 100 + StoryDirector.RND.nextInt(60));
                Participant part = s.participant(w.getUUID());
                // The participant is fetched before the delay. The line is spoken only if the
                // vigil is still running when the one-shot ends.
                Scheduler.after(server, t + 10, () -> {
                    if (c.isAlive() && s.has(BED_PHASE)) Fx.say(c, "s2_bed_place", part);
                });
                Story.probe("scare_bed", "lie down");
            }
        } else if (!lying) {
            s.clearTimer(BED_SEEN);
            // sounds while unwatched
            if ((now - s.timer(BED_SINCE)) % 60 == 0) bedSounds(level, c.position());
        }
        // when lying, fire the single peek once
        if (lying) {
            if (s.timer(BED_PEEK) >= 0 && s.due(BED_PEEK, now)) {
                s.clearTimer(BED_PEEK); // one-shot: fire once, never re-armed
                // sees implies w is non-null, so distanceTo is reached only with a witness.
                if (sees && w.distanceTo(c) < 8) { Care.oneShot(server, c, "peek", "sleep_bed"); Story.probe("scare_bed", "peek"); }
            }
        }
        // ends when the witness is gone, time runs out, or it has lain unwatched
        // long enough - and only while nobody can see it
        boolean away = w == null || w.level() != level || w.distanceTo(c) > 10;
        boolean expired = now - s.timer(BED_SINCE) > 1800L;
        // 1800 ticks is 90 s overall. Lying unwatched ends the vigil after 800 ticks (40 s),
        // counted from the start of the vigil, not from lying down.
        if (!(away || expired || (lying && !sees && now - s.timer(BED_SINCE) > 40 * 20))) return;
        // Even when every condition to end is met, the creature stays on the bed until nobody can
        // see it, so the vigil can outlast its time limit.
        if (!Sight.unseen(Story.watchers(server), c.getBoundingBox())) return;
        endOverBed(server, s, c, w);
    }

    static void bedSounds(ServerLevel level, Vec3 at) {
        ModSounds.at(level, at.add(0, 0.8, 0), ModSounds.BREATH, 1.0F, 0.8F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WOOD_STEP, SoundSource.BLOCKS, 0.9F, 0.55F);
        Story.probe("scare_bed", "sounds");
    }

    static void endOverBed(MinecraftServer server, StorySession s, PodkidyshEntity c, ServerPlayer w) {
        // feathers left on the bed until morning
        BlockPos head = s.place(BED_AT);
        if (head != null) {
            ServerLevel level = (ServerLevel) c.level();
            // Ticks left until the day wraps, with at least 1200. At dayTime 18000 this gives
            // 6000; at 23500 it gives 1200 rather than 500.
            long untilMorning = Math.max(1200L, 24000L - StoryTime.dayTime(level) % 24000L);
            for (int i = 0; i < 3; i++) {
                Vec3 at = new Vec3(head.getX() + 0.5 + (StoryDirector.RND.nextDouble() - 0.5) * 0.5,
                    head.getY() + 0.58, head.getZ() + 0.5 + (StoryDirector.RND.nextDouble() - 0.5) * 0.5);
                Gore.item(server, level, at, "minecraft:feather", 0.45F,
                    StoryDirector.RND.nextFloat() * 360, 90, untilMorning);
            }
            s.places.remove(BED_AT);
        }
        s.flags.remove(BED_PHASE);
        s.flags.remove(BED_PHASE + "_lie");
        s.clearTimer(BED_PEEK);
        s.clearTimer(BED_SEEN);
        s.once(BED_DONE);
        c.clearAction();
        c.setFlag(PodkidyshEntity.FLAG_FACE, false);
        if (w != null && w.level() == c.level()) {
            Vec3 spot = SiteFinder.standBehind((ServerLevel) c.level(), w, c, 90, Story.watchers(server));
            if (spot != null) c.teleportTo(spot.x, spot.y, spot.z);
        }
        c.releaseOrFollow(OWNER, s.favorite);
        Story.probe("scare_bed", "end");
    }

    // =============================================================== scare 2: the puppet

    /** whether the puppet beat is still pending; it is skipped once its wait runs out. */
    static boolean puppetPending(StorySession s, long now) {
        if (s.has(PUPPET_ON)) return true;
        if (s.has(PUPPET_DONE) || s.place("dog_taken") == null) return false;
        // Returns before arming the wait, so a paused test never starts the skip countdown.
        if (testPaused) return false; // the runner drives this beat in its own test
        // bounded wait: the beat is skipped rather than blocking the story forever
        if (s.timer(PUPPET_WAIT) < 0) s.setTimer(PUPPET_WAIT, now + T(PUPPET_WAIT_SECONDS));
        if (s.due(PUPPET_WAIT, now)) {
            s.once(PUPPET_DONE);
            Story.probe("scare_puppet", "skipped wait");
            return false;
        }
        return true;
    }

    /**
     * while every parent sleeps, hide the creature out in the open far from the
     * mama so the puppet can start there; release it once someone is up in
     * daylight and it is unseen.
     */
    static void puppetAtNight(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (now % 20 != 0 || s.has(PUPPET_DONE) || s.has(PUPPET_ON) || !s.has("night1_done")) return;
        if (s.has("s2_collar_given")) return;
        if (s.place("dog_taken") == null) return;
        ServerLevel level = (ServerLevel) c.level();
        List<ServerPlayer> parents = Story.onlineParents(server, s);
        // allMatch on an empty list is true, so the isEmpty guard keeps "all asleep" false when no
        // parent is online.
        boolean allAsleep = !parents.isEmpty() && parents.stream().allMatch(LivingEntity::isSleeping);
        String owner = c.sceneOwner();
        boolean away = SLEEP_AWAY.equals(owner);
        // Unless the creature is already held under SLEEP_AWAY, or a spot exists, flag 4 is set
        // and no scene owner is held, only the choose-a-spot path below runs.
        if (!away && (s.place(PUPPET_PREP) == null || !c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)
            || (owner != null && !owner.isEmpty()))) {
            if (allAsleep && s.place(PUPPET_PREP) == null && c.mode() == PodkidyshEntity.Mode.FOLLOW && !Care.inScene(s, c)) {
                ServerPlayer mama = Story.mama(server, s, c.position());
                if (mama == null || mama.level() != level) return;
                for (int i = 0; i < 24; i++) {
                    double a = StoryDirector.RND.nextDouble() * Math.PI * 2;
                    double r = 24 + StoryDirector.RND.nextDouble() * 8;
                    BlockPos g = Story.ground(level, mama.getX() + Math.cos(a) * r, mama.getZ() + Math.sin(a) * r);
                    Vec3 v = Vec3.atBottomCenterOf(g);
                    AABB box = c.getDimensions(c.getPose()).makeBoundingBox(v);
                    if (level.isLoaded(g) && level.canSeeSky(g) && level.noCollision(c, box) && level.getFluidState(g.below()).isEmpty()) {
                        // The hidden hold expires one full day (24000 ticks) of game time later.
                        c.hold(SLEEP_AWAY, PodkidyshEntity.Mode.HIDDEN, level.getGameTime() + 24000L);
                        c.teleportTo(v.x, v.y, v.z);
                        // the morning puppet starts from here
                        s.place(PUPPET_PREP, g);
                        Story.probe("scare_puppet", "away while asleep " + g.toShortString());
                        return;
                    }
                }
                return;
            }
            return;
        }
        // bring it back when a parent is up in daylight and it is unseen
        BlockPos prep = s.place(PUPPET_PREP);
        // With no parents online, anyMatch is false, so the creature is released only when the
        // prep spot is gone.
        boolean someoneAwake = parents.stream().anyMatch(p -> !p.isSleeping());
        // A missing prep spot also releases it, for example once the day puppet has used and
        // removed the spot.
        if (prep == null || (someoneAwake && StoryTime.isDay(level)
            && Sight.unseen(Story.watchers(server), c.getDimensions(c.getPose()).makeBoundingBox(c.position())))) {
            c.releaseOrFollow(SLEEP_AWAY, s.favorite);
            Story.probe("scare_puppet", "morning out");
        }
    }

    /**
     * day: once, the creature carries the taken dog like a puppet toward the
     * mama, barking with it, and drops the body once close.
     */
    static void puppet(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (s.has(PUPPET_DONE) || !s.has("night1_done")) return;
        if (Beats.testOff && s.has("s2_collar_given")) return;
        if (s.place("dog_taken") == null) { s.once(PUPPET_DONE); return; }
        ServerLevel level = (ServerLevel) c.level();

        if (!s.has(PUPPET_ON)) {
            if (now % 20 != 0 || !StoryTime.isDay(level) || !free(server, s, c, now)) return;
            if (!Beats.ready(server, s, now, Beat.PUPPET)) return;
            ServerPlayer w = Story.mama(server, s, c.position());
            if (w == null || w.level() != level) return;
            List<ServerPlayer> watchers = Story.watchers(server);
            if (!Sight.unseen(watchers, c.getBoundingBox())) return;

            // start out in the open away from where they stand
            Vec3 start = null;
            BlockPos prep = s.place(PUPPET_PREP);
            if (prep != null) { // use the spot chosen while the parents slept
                Vec3 v = Vec3.atBottomCenterOf(prep);
                if (Sight.unseen(watchers, c.getDimensions(c.getPose()).makeBoundingBox(v))) start = v;
                // The prep spot is removed whether or not it was used, so a spot that is now seen
                // is not tried again and the random search takes over.
                s.places.remove(PUPPET_PREP);
            }
            for (int i = 0; i < 16 && start == null; i++) {
                double a = StoryDirector.RND.nextDouble() * Math.PI * 2;
                double r = 24 + StoryDirector.RND.nextDouble() * 8;
                BlockPos g = Story.ground(level, w.getX() + Math.cos(a) * r, w.getZ() + Math.sin(a) * r);
                Vec3 v = Vec3.atBottomCenterOf(g);
                AABB box = c.getDimensions(c.getPose()).makeBoundingBox(v);
                if (level.isLoaded(g) && level.canSeeSky(g) && level.noCollision(c, box)
                    && level.getFluidState(g.below()).isEmpty() && Sight.unseen(watchers, box.inflate(1.5))) start = v;
            }
            if (start == null) return;

            c.hold(OWNER, PodkidyshEntity.Mode.STAY);
            c.teleportTo(start.x, start.y, start.z);
            c.setAttached(puppetId(s));
            s.ref(PUPPET_WITNESS, w.getUUID());
            s.once(PUPPET_ON);
            Beats.began(s, Beat.PUPPET, now);
            s.setTimer(PUPPET_SINCE, now);
            // The first bark comes 60 ticks after the start; later ones come every 80 to 119
            // ticks.
            s.setTimer(PUPPET_BARK, now + 60);
            walkPuppet(c, w, start);
            Tension.sceneStarted(s, now);
            Story.probe("scare_puppet", "start " + w.getGameProfile().name() + String.format(Locale.ROOT, " d=%.1f", start.distanceTo(w.position())));
            return;
        }

        // --- walking toward the witness with the puppet ---
        ServerPlayer w = Story.player(server, s.ref(PUPPET_WITNESS));
        if (w == null || w.level() != level) { endPuppet(server, s, c, null); return; }
        // This string is the same key as PUPPET_DROPPING.
        if (s.has("scare_puppet_dropping")) return; // mid-drop: no path re-issue

        // -sin(yaw), cos(yaw) is the forward direction for Minecraft yaw, so blood drips 0.7
        // blocks in front, where the puppet hangs.
        if (now % 20 == 0) Gore.drip(level, c.position().add(-Math.sin(Math.toRadians(c.yBodyRot)) * 0.7, 0.45, Math.cos(Math.toRadians(c.yBodyRot)) * 0.7));
        // stop now and then to make the puppet bark, then walk on
        if (s.due(PUPPET_BARK, now) && w.distanceTo(c) < 24 && !c.action().equals("puppet_bark")) {
            s.setTimer(PUPPET_BARK, now + 80 + StoryDirector.RND.nextInt(40));
            c.hold(OWNER, PodkidyshEntity.Mode.STAY);
            c.getNavigation().stop();
            long bark = Care.clipTicks(c, "puppet_bark");
            c.playAction("puppet_bark", false);
            Fx.say(c, "s2_puppet_bark", s.participant(w.getUUID()));
            Story.probe("scare_puppet", "bark");
            Scheduler.after(server, bark, () -> {
                // The walk resumes from wherever the bark left it, and not at all if the drop
                // began meanwhile.
                if (c.isAlive() && s.has(PUPPET_ON) && !s.has("scare_puppet_dropping")) walkPuppet(c, w, c.position());
            });
            return;
        }
        // The walk target is 3 blocks from the witness, so 6.5 ends the beat before arrival. 1500
        // ticks (75 s) is the upper bound.
        boolean near = c.distanceTo(w) < 6.5;
        boolean late = now - s.timer(PUPPET_SINCE) > 1500L;
        // end when the witness is close, or after a long bound
        if (near || late) endPuppet(server, s, c, w);
    }

    static final double POUNCE_BLOCKS = 2.0; // how far the pounce carries the creature

    static void walkPuppet(PodkidyshEntity c, ServerPlayer w, Vec3 from) {
        // walk to a spot 3 blocks from the witness, on the side it comes from
        Vec3 d = from.subtract(w.position()).multiply(1, 0, 1);
        // If the start coincides with the witness, fall back to 3 blocks toward +Z.
        Vec3 to = w.position().add(d.lengthSqr() < 0.001 ? new Vec3(0, 0, 3) : d.normalize().scale(3));
        c.goTo(OWNER, to, 0.5, x -> {});
        c.playAction("puppet_walk", true);
    }

    /**
     * with a witness, play the drop and leave the dog's corpse with blood in
     * front of the creature, speak to the witness, then release; otherwise just
     * put the puppet away and release.
     */
    static void endPuppet(MinecraftServer server, StorySession s, PodkidyshEntity c, ServerPlayer w) {
        ServerLevel level = (ServerLevel) c.level();
        // The drop and corpse play only with a witness and a vanilla puppet attached; any other
        // case just clears it.
        if (w != null && c.attached().startsWith(VANILLA)) {
            // keeps the walk from being re-issued during the drop
            s.once("scare_puppet_dropping");
            c.hold(OWNER, PodkidyshEntity.Mode.STAY);
            c.getNavigation().stop();
            // pin the facing during the drop
            face(c, c.yBodyRot);
            c.setFlag(PodkidyshEntity.FLAG_FACE, true);
            long drop = Care.clipTicks(c, "drop_puppet");
            c.playAction("drop_puppet", false);
            Story.probe("scare_puppet", "drop");
            Scheduler.after(server, drop, () -> {
                s.flags.remove("scare_puppet_dropping");
                // PUPPET_ON stays set until the drop clip has played, so running() reports the
                // beat for the whole drop.
                s.flags.remove(PUPPET_ON);
                s.once(PUPPET_DONE);
                if (!c.isAlive()) return;
                Vec3 at = c.position();
                float dogYaw = c.yBodyRot;
                c.setAttached("");
                c.setFlag(PodkidyshEntity.FLAG_FACE, false);
                // the body lies in front of the creature
                Vec3 front = at.add(-Math.sin(Math.toRadians(dogYaw)) * 0.85, 0, Math.cos(Math.toRadians(dogYaw)) * 0.85);
                Gore.corpse(server, level, front,
                    s.texts.getOrDefault("dog_taken_type", "minecraft:wolf"), s.texts.getOrDefault("dog_taken_look", ""), dogYaw, GORE_LIFE);
                s.place(PUPPET_DROP, BlockPos.containing(front));
                Gore.burst(level, front.add(0, 0.3, 0), 18);
                Gore.splat(level, front.add(0.6, 0, -0.3), 0.6F, GORE_LIFE);
                c.lookAt(EntityAnchorArgument.Anchor.EYES, w.getEyePosition());
                Participant part = s.participant(w.getUUID());
                // speak once the turn toward the witness has played
                Scheduler.after(server, 10, () -> { if (c.isAlive()) Fx.say(c, "s2_puppet_drop", part); });
                // let the line land before the creature follows again
                Scheduler.after(server, 50L, () -> {
                    if (c.isAlive()) c.releaseOrFollow(OWNER, s.favorite);
                });
                Story.probe("scare_puppet", "dog lying");
            });
        } else {
            s.flags.remove(PUPPET_ON);
            s.once(PUPPET_DONE);
            c.setAttached("");
            c.releaseOrFollow(OWNER, s.favorite);
            Story.probe("scare_puppet", "drop");
        }
    }

    // ================================================================ scare 3: the dinner

    /**
     * day, after the collar was given: once, the creature stalks and kills a
     * farm animal in front of a parent, eats, then holds a piece of meat out
     * to them for a while before eating it itself.
     */
    static void dinner(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (s.has(DINNER_DONE) || !s.has("s2_collar_given")) return;
        ServerLevel level = (ServerLevel) c.level();
        long step = s.timer(DINNER_STEP);

        if (step <= 0) {
            if (now % 20 != 0 || !StoryTime.isDay(level) || !free(server, s, c, now)) return;
            if (!Beats.ready(server, s, now, Beat.DINNER)) return;
            // Set on the first ready check only and never cleared, so the two-minute sheep
            // fallback counts from the first search.
            if (s.timer(DINNER_WAIT) < 0) s.setTimer(DINNER_WAIT, now);
            for (ServerPlayer w : Story.onlineParents(server, s)) {
                // A parent in another level gets distance 99, which fails the 25-block limit.
                double d = w.level() == level ? w.distanceTo(c) : 99;
                if (d < DINNER_MIN || d > 25 || !Sight.sees(w, c.position().add(0, c.getBbHeight() * 0.5, 0))) continue;
                Animal prey = prey(s, level, c, w);
                // sheep fallback: after two minutes with no prey, spawn one near the creature
                if (prey == null && now - s.timer(DINNER_WAIT) > T(120)) prey = spawnPrey(level, c, w);
                if (prey == null) continue;
                s.ref(DINNER_PREY, prey.getUUID());
                s.ref(DINNER_WITNESS, w.getUUID());
                // DINNER_AT marks the start of each step; t below counts from it.
                s.setTimer(DINNER_STEP, 1);
                Beats.began(s, Beat.DINNER, now);
                s.setTimer(DINNER_AT, now);
                c.hold(OWNER, PodkidyshEntity.Mode.STAY);
                c.lookAt(EntityAnchorArgument.Anchor.EYES, prey.getEyePosition());
                c.playAction("stare", true);
                ModSounds.at(level, Care.mouth(c), ModSounds.GROWL, 1.2F, 0.7F);
                Tension.sceneStarted(s, now);
                Story.probe("scare_dinner", "prey " + prey.getType().toShortString() + " witness " + w.getGameProfile().name());
                return;
            }
            return;
        }

        // --- a hunt is in progress ---
        Animal prey = level.getEntity(s.ref(DINNER_PREY)) instanceof Animal a ? a : null;
        ServerPlayer w = Story.player(server, s.ref(DINNER_WITNESS));
        long t = now - s.timer(DINNER_AT);
        if (step == 1) { // stalking
            if (prey == null || !prey.isAlive()) { endDinner(server, s, c); return; }
            c.lookAt(EntityAnchorArgument.Anchor.EYES, prey.getEyePosition());
            // Stalk for 30 ticks (1.5 s), then chase at speed 1.8.
            if (t >= 30) { s.setTimer(DINNER_STEP, 2); s.setTimer(DINNER_AT, now); c.clearAction(); c.goTo(OWNER, prey.position(), 1.8, x -> {}); }
            return;
        }
        if (step == 2) { // chase
            // The chase gives up after 240 ticks (12 s) without reaching the prey.
            if (prey == null || !prey.isAlive() || t > 240) { endDinner(server, s, c); return; } // lost - the hunt just ends
            // Re-path every 5 ticks, because the prey keeps moving.
            if (now % 5 == 0) c.goTo(OWNER, prey.position(), 1.8, x -> {});
            if (c.distanceTo(prey) < 3.0) {
                // The prey's AI is turned off so it cannot flee or turn while it is placed by
                // script.
                prey.setNoAi(true); // movement is now fully scripted
                c.hold(OWNER, PodkidyshEntity.Mode.STAY);
                c.getNavigation().stop();
                // face the prey and pounce along the line toward it
                Vec3 d0 = prey.position().subtract(c.position()).multiply(1, 0, 1);
                // If the two overlap, the creature's own body yaw gives the direction.
                Vec3 dir = d0.lengthSqr() < 1e-4 ? Vec3.directionFromRotation(0, c.yBodyRot) : d0.normalize();
                float yaw = (float) Story.yawTo(c.getX(), c.getZ(), prey.getX(), prey.getZ());
                face(c, yaw);
                c.setFlag(PodkidyshEntity.FLAG_FACE, true);
                pounceFrom = c.position();
                pounceDir = dir;
                // place the prey where the mouth socket will be after the pounce;
                // without the socket fall back to a short offset along dir
                Vec3 bite = Care.socketIn(c, "socket_mouth", "kill_bite", 0.23F);
                // Offset from the creature to its mouth once the pounce has carried it
                // POUNCE_BLOCKS along dir. The neck goes there, and the body sits half the prey's
                // width further on, so the bite meets the neck.
                Vec3 mouth = (bite != null ? bite.subtract(c.position()) : dir.scale(0.4)).add(dir.scale(POUNCE_BLOCKS));
                Vec3 neck = c.position().add(mouth.x, 0, mouth.z);
                Vec3 body = neck.add(dir.scale(prey.getBbWidth() * 0.5));
                prey.teleportTo(body.x, prey.getY(), body.z);
                // The prey is turned to face the creature.
                prey.setYRot(yaw + 180); prey.setYBodyRot(yaw + 180); prey.setYHeadRot(yaw + 180);
                c.playAction("pounce", false);
                s.setTimer(DINNER_STEP, 3); s.setTimer(DINNER_AT, now);
                Story.probe("scare_dinner", "pounce");
            }
            return;
        }
        if (step == 3) { // pounce -> bite -> kill
            if (prey == null) { endDinner(server, s, c); return; }
            // carry the creature forward over the pounce with a smoothstep
            if (pounceFrom != null && t <= 14) {
                double sec = t / 20.0;
                // Smoothstep over the pounce. u stays 0 until 0.19 s (about tick 4) and reaches 1
                // at 0.65 s (tick 13), so the carry is over by contact. At t = 8: sec 0.4, u ≈
                // 0.457, along = 2 · 0.209 · 2.087 ≈ 0.87 blocks.
                double u = Math.max(0, Math.min(1, (sec - 0.19) / 0.46));
                double along = POUNCE_BLOCKS * u * u * (3 - 2 * u);
                c.setPos(pounceFrom.x + pounceDir.x * along, pounceFrom.y, pounceFrom.z + pounceDir.z * along);
            }
            if (t == POUNCE_CONTACT_TICKS) c.playAction("kill_bite", false);
            long k = t - POUNCE_CONTACT_TICKS; // ticks since contact
            // KILL_BITE_EVENT · 20 = 4.6, which rounds to 5, so the bite lands on pounce tick 13 +
            // 5 = 18. The check is an exact equality, like the kill_bite start above, so it relies
            // on dinner being called on every tick once a hunt has started.
            if (k == Math.round(KILL_BITE_EVENT * 20F)) { // the bite lands
                // Only 1 damage; the prey is removed by discard when the bite clip ends.
                prey.hurtServer(level, level.damageSources().mobAttack(c), 1);
                prey.setSilent(true);
                Gore.burst(level, Care.mouth(c), 24);
            }
            if (k > 5 && now % 4 == 0) {
                // blood from the mouth while the body twitches
                Gore.burst(level, Care.mouth(c), 8);
                prey.teleportTo(prey.getX() + (StoryDirector.RND.nextDouble() - 0.5) * 0.06, prey.getY(),
                    prey.getZ() + (StoryDirector.RND.nextDouble() - 0.5) * 0.06);
            }
            // The kill completes when the kill_bite clip has played out, counted from contact.
            if (k >= Care.clipTicks(c, "kill_bite")) {
                String kind = kindOf(prey);
                Vec3 at = prey.position(); float yaw = prey.getYRot();
                String type = BuiltInRegistries.ENTITY_TYPE
                    .getKey(prey.getType()).toString();
                String look = CorpseEntity.lookOf(prey);
                prey.setSilent(true);
                prey.discard();
                // blood and the animal's corpse left behind
                Gore.burst(level, at.add(0, 0.5, 0), 40);
                Gore.corpse(server, level, at, type, look, yaw, GORE_LIFE);
                s.ref(DINNER_PREY, null);
                // The prey ref is cleared, but its kind is kept under the same key in texts for
                // the meat.
                s.texts.put(DINNER_PREY, kind); // remember what it was for the meat
                c.setFlag(PodkidyshEntity.FLAG_BLOOD, true);
                c.playAction("feed_tear", true);
                s.setTimer(DINNER_STEP, 4); s.setTimer(DINNER_AT, now);
                Story.probe("scare_dinner", "kill " + kind);
            }
            return;
        }
        String kind = s.texts.getOrDefault(DINNER_PREY, "sheep");
        if (step == 4) { // eating (~5s), crunch + gulp
            // A 40-tick eating loop. Chunks at t = 8, 48 and 88 give three crunches before the
            // offer at t ≥ 100.
            long phase = t % 40;
            if (phase == 8) {
                Vec3 m = Care.mouth(c);
                Gore.chunks(level, m, Gore.meatOf(kind), 8);
                Gore.burst(level, m, 10);
                ModSounds.at(level, m, ModSounds.CRUNCH, 1.2F, 1.1F);
                double a1 = StoryDirector.RND.nextDouble() * Math.PI * 2;
                Gore.meat(server, level, c.position().add(Math.cos(a1) * 1.3, 0, Math.sin(a1) * 1.3), "", GORE_LIFE);
            } else if (phase == 25) {
                ModSounds.at(level, Care.mouth(c), ModSounds.GULP, 1.0F, 1.0F);
            } else if (phase == 32) {
                ModSounds.at(level, Care.mouth(c), ModSounds.CHEW, 1.1F, 1.1F);
            }
            if (t >= 100) {
                // turns to the witness and holds a piece of meat out
                if (w != null && w.level() == level) face(c, (float) Story.yawTo(c.getX(), c.getZ(), w.getX(), w.getZ()));
                c.setAttached(AssetIds.MEAT_CHUNKS.get(StoryDirector.RND.nextInt(AssetIds.MEAT_CHUNKS.size())));
                c.playAction("offer_meat", false);
                s.once(OFFERING);
                Fx.say(c, "s2_meat_offer", w == null ? null : s.participant(w.getUUID()));
                s.setTimer(DINNER_STEP, 5); s.setTimer(DINNER_AT, now);
            }
            return;
        }
        if (step == 5) { // holding the meat out - taken by right-click, see onUse
            // 160 ticks is 8 s. If onUse cleared OFFERING, the meat is gone and the creature does
            // not eat it.
            if (t >= 160 || !s.has(OFFERING)) { // taken, or nobody took it: eat it
                if (s.has(OFFERING)) { s.flags.remove(OFFERING); c.setAttached(""); c.playAction("eat_raw", false); ModSounds.at(level, Care.mouth(c), ModSounds.GULP, 1.0F, 1.0F); }
                s.setTimer(DINNER_STEP, 6); s.setTimer(DINNER_AT, now);
            }
            return;
        }
        // step 6: a short pause, then released
        if (t >= 40) endDinner(server, s, c);
    }

    /** a parent right-clicking the creature while meat is held out takes it. */
    static InteractionResult onUse(MinecraftServer server, StorySession s, ServerPlayer p, PodkidyshEntity c) {
        // Only session participants can take the meat. OFFERING is cleared first, so a second
        // click passes.
        if (!s.has(OFFERING) || s.participant(p.getUUID()) == null) return InteractionResult.PASS;
        s.flags.remove(OFFERING);
        ItemStack meat = meatOf(s.texts.getOrDefault(DINNER_PREY, "sheep"));
        c.setAttached("");
        meat.set(DataComponents.CUSTOM_NAME, Component.translatable("weraisedamonster.item.warm_meat"));
        // Dropped at the player's feet when the inventory has no room.
        if (!p.getInventory().add(meat)) p.drop(meat, false);
        Fx.say(c, "s2_meat_took", s.participant(p.getUUID()));
        Story.probe("scare_dinner", "taken by " + p.getGameProfile().name());
        return InteractionResult.SUCCESS;
    }

    static ItemStack meatOf(String kind) { return Gore.meatOf(kind); }

    static void endDinner(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        s.clearTimer(DINNER_STEP);
        s.once(DINNER_DONE);
        s.flags.remove(OFFERING);
        c.setCarried(ItemStack.EMPTY);
        c.setAttached("");
        c.setFlag(PodkidyshEntity.FLAG_FACE, false);
        c.clearAction();
        c.releaseOrFollow(OWNER, s.favorite);
        Story.probe("scare_dinner", "end");
    }

    /** nearest adult farm animal within 20 blocks that the witness can see. */
    static Animal prey(StorySession s, ServerLevel level, PodkidyshEntity c, ServerPlayer w) {
        Animal best = null; double bd = Double.MAX_VALUE;
        for (Animal a : level.getEntitiesOfClass(Animal.class, c.getBoundingBox().inflate(20),
            a -> a.isAlive() && !a.isBaby() && (a.getType() == EntityTypes.SHEEP || a.getType() == EntityTypes.PIG
                || a.getType() == EntityTypes.CHICKEN || a.getType() == EntityTypes.COW)
                // never a spared, leashed or riding animal
                && !Story.spared(a, s.dog) && !a.isLeashed() && !a.isVehicle() && !a.isPassenger())) {
            double d = a.distanceTo(c);
            if (d < bd && Sight.sees(w, a.position().add(0, a.getBbHeight() * 0.5, 0))) { bd = d; best = a; }
        }
        return best;
    }

    /** spawn a sheep near the creature where no player can see it appear. */
    static Animal spawnPrey(ServerLevel level, PodkidyshEntity c, ServerPlayer w) {
        // Every player in the level counts here, not only story watchers.
        List<ServerPlayer> watchers = level.players().stream().map(p -> p).toList();
        for (int i = 0; i < 12; i++) {
            double a = StoryDirector.RND.nextDouble() * Math.PI * 2;
            double r = 8 + StoryDirector.RND.nextDouble() * 5;
            BlockPos g = Story.ground(level, c.getX() + Math.cos(a) * r, c.getZ() + Math.sin(a) * r);
            Vec3 v = Vec3.atBottomCenterOf(g);
            // unseen to every player and collision-cleared before it is added
            Sheep sheep = EntityTypes.SHEEP.create(level, EntitySpawnReason.EVENT);
            if (sheep == null) return null;
            sheep.setPos(v.x, v.y, v.z);
            if (level.isLoaded(g) && level.noCollision(sheep) && level.getFluidState(g.below()).isEmpty()
                && Sight.unseen(watchers, sheep.getBoundingBox().inflate(0.5))) {
                level.addFreshEntity(sheep);
                return sheep;
            }
        }
        return null;
    }

    static String kindOf(Animal a) {
        // Anything that is not a pig, cow or chicken counts as sheep.
        return a.getType() == EntityTypes.PIG ? "pig" : a.getType() == EntityTypes.COW ? "cow"
            : a.getType() == EntityTypes.CHICKEN ? "chicken" : "sheep";
    }

    /** yaw a quarter turn clockwise from the bed's facing, i.e. across the bed. */
    static float bedYaw(Direction facing) {
        double fx = -facing.getStepZ(), fz = facing.getStepX();
        // Worked example: a bed facing north (stepX 0, stepZ -1) gives fx 1, fz 0 and atan2(-1, 0)
        // = -90°. In Minecraft yaw that faces east.
        return (float) Math.toDegrees(Math.atan2(-fx, fz));
    }

    /**
     * Previous-tick rotations are set too, so the client does not interpolate a swing from the old
     * facing.
     */
    static void face(PodkidyshEntity c, float yaw) { c.setYRot(yaw); c.setYBodyRot(yaw); c.setYHeadRot(yaw); c.yRotO = yaw; c.yBodyRotO = yaw; }
}
