/*
 * Runs a story scene in which the session's dog runs to a ground spot beside the nest and digs, a
 * bones prop appears, and the creature walks over, says a line and buries the bones. tick polls
 * once per second; when the AT timer is due and its gates pass, start picks a spot and sets
 * RUNNING. Later ticks go to running, which hands off to dig, and from there Scheduler callbacks
 * chain through bones and firstMama to finish. All progress lives in the StorySession as flags,
 * timers, places and a ref under the dogdig_ keys. Every delayed step that checks RUNNING stops
 * once finish or abort clears it.
 */
package me.c356.weraisedamonster.story;

import java.util.Locale;
import java.util.UUID;

import me.c356.weraisedamonster.entity.GlbPropEntity;
import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Сцена «Пёс откапывает кости»: пёс роет ямку у гнезда, там появляются кости,
 * малыш подходит, говорит первую реплику и закапывает их обратно.
 */
public final class DogDig {
    private DogDig() {}

    /**
     * Session keys: RUNNING, DONE, SKIPPED and WAS_SITTING are flags; AT, STARTED and DIG_AT are
     * timers; SPOT and SIT_AT are places; BONES is an entity ref.
     */
    static final String AT = "dogdig_at";
    static final String RUNNING = "dogdig_running";
    static final String DONE = "dogdig_done";
    static final String BONES = "dogdig_bones";
    static final String SPOT = "dogdig_spot";
    static final String STARTED = "dogdig_started";
    static final String DIG_AT = "dogdig_dig_at";
    static final long AT_SECONDS = 380L;
    /** радиус вокруг гнезда, в котором должен быть кто-то из родителей */
    static final double NEAR = 48.0;
    /** столько тиков пёс бежит к ямке; потом копает и с расстояния до 4 блоков */
    static final long RUN_TICKS = 300L;
    /** сколько длится копка до появления костей */
    static final long DIG_TICKS = 60L;
    /** сцена была отложена: ямки не нашлось или пёс не добежал */
    static final String SKIPPED = "dogdig_skipped";
    /** пёс сидел до начала сцены — после неё его надо снова посадить */
    static final String WAS_SITTING = "dogdig_was_sitting";
    static final String SIT_AT = "dogdig_sit_at";
    /** дальше этого сидящего пса к ямке не поднимаем */
    static final double SIT_FAR = 16.0;

    /** пока стоит — сцена сама не начинается */
    public static volatile boolean testPaused = false;

    static void schedule(StorySession s, long now, long after) {
        // tick does not start the scene before this AT time.
        s.setTimer(AT, now + after);
    }

    static boolean played(MinecraftServer server, StorySession s) {
        // && binds tighter than ||, so this is true when the scene is done, when it was skipped
        // and is not running, or when it is not running and the dog or the nest is missing.
        return s.has(DONE) || s.has(SKIPPED) && !s.has(RUNNING)
            || !s.has(RUNNING) && (Story.dog(server, s) == null || s.place("nest") == null);
    }

    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // Runs only on ticks that are multiples of 20, so about once per second.
        if (now % 20L != 0L || s.has(DONE)) return;
        // A running scene continues even while testPaused is set or AT is not due.
        if (s.has(RUNNING)) {
            running(server, s, now, c);
            return;
        }
        if (testPaused || !s.due(AT, now)) return;
        if (c == null || !Egg.free(s, c, now)) return;
        Wolf dog = Story.dog(server, s);
        BlockPos nest = s.place("nest");
        if (dog == null || nest == null) return;
        if (!familyNear(server, s, nest)) return;
        if (!Beats.ready(server, s, now, Beat.DOG_DIG)) return;
        // Beats.began is recorded only when start succeeds, not when it postpones.
        if (start(server, s, now, dog, nest)) Beats.began(s, Beat.DOG_DIG, now);
    }

    /** Кто-то из родителей в том же мире и не дальше {@link #NEAR} от гнезда. */
    static boolean familyNear(MinecraftServer server, StorySession s, BlockPos nest) {
        for (var p : Story.onlineParents(server, s)) {
            if (p.level() == Story.level(server)
                && p.position().distanceTo(Vec3.atCenterOf(nest)) < NEAR) return true;
        }
        return false;
    }

    /**
     * Ищет ямку рядом с гнездом, начиная со стороны, где стоит пёс, и отправляет пса туда.
     * Не нашлось — сцену откладываем.
     */
    static boolean start(MinecraftServer server, StorySession s, long now, Wolf dog, BlockPos nest) {
        ServerLevel level = Story.level(server);
        Vec3 nc = Story.center(nest);
        // Horizontal direction from the nest centre towards the dog. If the dog stands on the
        // centre (squared length below 1e-4), +X is used so normalize never gets a zero vector.
        Vec3 to = dog.position().subtract(nc).multiply(1, 0, 1);
        to = to.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : to.normalize();
        BlockPos g = null;
        String why = null;
        for (int k = 0; k < 8; k++) {
            // The angle multiplier for k = 0..7 is 0, -1, +1, -2, +2, -3, +3, -4 times 45 degrees.
            // Candidates therefore fan out alternately to both sides of the dog's direction, and
            // the last one is opposite it, each 1.3 blocks from the centre.
            Vec3 spot = nc.add(to.yRot((float) (Math.PI / 4 * (k % 2 == 0 ? 1 : -1) * ((k + 1) / 2))).scale(1.3));
            BlockPos q = Story.ground(level, spot.x, spot.z);
            // Ground more than 2 blocks above or below the nest is rejected.
            if (Math.abs(q.getY() - nest.getY()) > 2) { why = "no_ground"; continue; }
            why = unusable(dog, q);
            if (why == null) { g = q; break; }
            if (!"no_path".equals(why)) break; // дело в самом псе — другие точки не помогут
        }
        // Postpones the scene. SKIPPED is set and AT is re-armed StoryDirector.T(60) later, and
        // the probe reports the last reason found.
        if (g == null) {
            s.once(SKIPPED);
            s.setTimer(AT, now + StoryDirector.T(60));
            Story.probe(SKIPPED, why);
            return false;
        }
        s.place(SPOT, g);
        s.once(RUNNING);
        s.setTimer(STARTED, now);
        // running treats a DIG_AT of zero or more as digging, so an old value would skip the
        // approach.
        s.clearTimer(DIG_AT);
        // Records the sitting order and position before the dog is made to stand, so restoreSit
        // can put it back.
        if (dog.isOrderedToSit()) {
            s.once(WAS_SITTING);
            s.place(SIT_AT, dog.blockPosition());
        }
        dog.setOrderedToSit(false);
        dog.setInSittingPose(false);
        dog.getNavigation().moveTo(g.getX() + 0.5, g.getY(), g.getZ() + 0.5, 1.3);
        Tension.sceneStarted(s, now);
        Story.probe("dogdig_start", g.toShortString());
        return true;
    }

    /** Ведёт пса к ямке; добежал — копает, не добрался за 2×{@link #RUN_TICKS} — сцену откладываем. */
    static void running(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        BlockPos g = s.place(SPOT);
        Wolf dog = Story.dog(server, s);
        if (g == null) { finish(server, s, c, "no_spot"); return; }
        // During digging, running only acts as a watchdog. If 600 ticks pass after the dig began,
        // the scene is ended.
        if (s.timer(DIG_AT) >= 0) { // роем
            if (now - s.timer(DIG_AT) > 20L * 30L) finish(server, s, c, "restart");
            return;
        }
        Vec3 spot = Vec3.atBottomCenterOf(g);
        if (dog == null) { finish(server, s, c, "no_dog"); return; }
        double d = dog.position().distanceTo(spot);
        // The dog has arrived when it is within 1.8 blocks, or after RUN_TICKS when it is within
        // 4. Example: 320 ticks after start with the dog 3.5 blocks away, it digs.
        if (d < 1.8 || now - s.timer(STARTED) > RUN_TICKS && d < 4) {
            dig(server, s, now, dog, g, c);
            return;
        }
        // After 600 ticks without arriving, RUNNING is cleared and DONE is not set. SKIPPED is
        // set, the dog is reseated and AT is re-armed, so tick can try again later.
        if (now - s.timer(STARTED) > RUN_TICKS * 2) {
            s.flags.remove(RUNNING);
            s.once(SKIPPED);
            restoreSit(server, s);
            s.setTimer(AT, now + StoryDirector.T(60));
            Story.probe("dogdig_postponed", String.format(Locale.ROOT, "dog %.1f blocks away", d));
            return;
        }
        // The move order is reissued on each second while the dog is still on its way.
        dog.getNavigation().moveTo(spot.x, spot.y, spot.z, 1.3);
    }

    /** Пёс роет на месте; через {@link #DIG_TICKS} появляются кости. */
    static void dig(MinecraftServer server, StorySession s, long now, Wolf dog, BlockPos g, PodkidyshEntity c) {
        ServerLevel level = Story.level(server);
        // From now on, running takes the watchdog branch.
        s.setTimer(DIG_AT, now);
        Vec3 spot = Vec3.atBottomCenterOf(g);
        dog.getNavigation().stop();
        BlockState ground = level.getBlockState(g.below());
        // Particles use the block under the spot, or dirt when that block is air.
        BlockState dirt = ground.isAir() ? Blocks.DIRT.defaultBlockState() : ground;
        Story.probe("dogdig_dig", String.format(Locale.ROOT, "seen=%b",
            Sight.anyoneSees(Story.watchers(server), spot.add(0, 0.3, 0))));
        // Schedules 15 steps at ticks 0, 4, ..., 56. Each step does nothing once the dog is dead
        // or the scene is no longer running.
        for (long t = 0; t < DIG_TICKS; t += 4) {
            final long tt = t;
            Scheduler.after(server, t, () -> {
                if (!dog.isAlive() || !s.has(RUNNING)) return;
                dog.getNavigation().stop();
                dog.getLookControl().setLookAt(spot.x, spot.y - 0.6, spot.z);
                // tt values 0 and 4 give true, 8 and 12 give false, and the pattern repeats every
                // 16 ticks.
                dog.setIsInterested(tt % 16 < 8); // наклоняет голову попеременно
                // Particles come from a point 0.45 blocks from the dog, measured horizontally
                // towards the spot.
                Vec3 nose = dog.position().add(spot.subtract(dog.position()).multiply(1, 0, 1).normalize().scale(0.45));
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, dirt), true, true,
                    nose.x, nose.y + 0.15, nose.z, 8, 0.15, 0.1, 0.15, 0.15);
                // A sound plays on every second step (ticks 0, 8, ..., 56) with a pitch between
                // 0.9 and 1.1.
                if (tt % 8 == 0) {
                    level.playSound(null, nose.x, nose.y, nose.z, SoundEvents.ROOTED_DIRT_BREAK,
                        SoundSource.NEUTRAL, 0.8f, 0.9f + 0.2f * level.getRandom().nextFloat());
                }
            });
        }
        // The bones appear at tick 60, after the last digging step at 56.
        Scheduler.after(server, DIG_TICKS, () -> bones(server, s, dog, g, dirt));
    }

    static void bones(MinecraftServer server, StorySession s, Wolf dog, BlockPos g, BlockState dirt) {
        if (!s.has(RUNNING)) return;
        ServerLevel level = Story.level(server);
        Vec3 spot = Vec3.atBottomCenterOf(g);
        dog.setIsInterested(false);
        float yaw = (float) Story.yawTo(dog.getX(), dog.getZ(), spot.x, spot.z);
        // The prop is turned 90 degrees from the dog-to-spot heading and lives for 1200 ticks. Its
        // UUID is stored so that the burial, finish or abort can discard it.
        GlbPropEntity bones = StoryDirector.prop(level, "bird_bones", spot.add(0, 0.01, 0), yaw + 90f);
        if (bones != null) {
            bones.setLifeTicks(1200);
            s.ref(BONES, bones.getUUID());
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, dirt), true, true,
            spot.x, spot.y + 0.1, spot.z, 30, 0.3, 0.1, 0.3, 0.2);
        Story.probe("dogdig_bones", String.format(Locale.ROOT, "%.1f,%.1f,%.1f seen=%b",
            spot.x, spot.y, spot.z, Sight.anyoneSees(Story.watchers(server), spot.add(0, 0.1, 0))));
        ServerPlayer owner = dog.getOwner() instanceof ServerPlayer op ? op : null;
        // The dog heads back to its owner only when the owner is a server player.
        if (owner != null) dog.getNavigation().moveTo(owner, 1.0);
        PodkidyshEntity c = Story.creature(server, s);
        // With no creature, or one that is hidden or on a shoulder, the scene ends after 120 ticks
        // and finish removes the bones.
        if (c == null || c.hasFlag(PodkidyshEntity.FLAG_HIDDEN) || c.onShoulder()) {
            Scheduler.after(server, 120, () -> finish(server, s, c, "no_chick"));
            return;
        }
        Care.endBeg(server, s, c);
        // Holds the creature in its current mode for up to 800 ticks.
        c.hold("dogdig", c.mode(), Story.now(server) + 800L);
        // The standing point is 0.9 blocks from the spot towards the dog, so the creature stands
        // between the dog and the bones.
        Vec3 stand = spot.add(spot.subtract(dog.position()).multiply(1, 0, 1).normalize().scale(-0.9));
        // Shared by the arrival callback and the 160-tick fallback, so firstMama runs once
        // whichever fires first.
        final boolean[] done = {false};
        c.goTo("dogdig", stand, 1.45, x -> {
            if (done[0]) return;
            done[0] = true;
            firstMama(server, s, x, spot, dirt);
        });
        Scheduler.after(server, 160L, () -> {
            if (done[0] || !c.isAlive()) return;
            done[0] = true;
            firstMama(server, s, c, spot, dirt);
        });
    }

    /** Малыш смотрит на кости, произносит первую реплику и закапывает их. */
    static void firstMama(MinecraftServer server, StorySession s, PodkidyshEntity c, Vec3 spot, BlockState dirt) {
        if (!s.has(RUNNING)) return;
        c.hold("dogdig", PodkidyshEntity.Mode.STAY);
        float yaw = (float) Story.yawTo(c.getX(), c.getZ(), spot.x, spot.z);
        c.setYRot(yaw);
        c.setYBodyRot(yaw);
        c.setYHeadRot(yaw);
        c.playAction("head_tilt", false);
        ServerPlayer mama = Story.mama(server, s, c.position());
        // The line gets the participant for the player returned by Story.mama, or null when there
        // is none.
        Fx.say(c, "s1_first_mama", mama != null ? s.participant(mama.getUUID()) : null);
        ServerLevel level = (ServerLevel) c.level();
        // Timeline after the line: at 60 it turns and pushes, dirt bursts at 70, 76, ..., 106, the
        // bones go at 104, and the scene ends at 112.
        long bury = 60L;
        Scheduler.after(server, bury, () -> {
            if (!c.isAlive() || !s.has(RUNNING)) return;
            // Turns away from the bones, to face the opposite way while burying.
            float back = yaw + 180;
            c.setYRot(back);
            c.setYBodyRot(back);
            c.setYHeadRot(back);
            c.setFlag(PodkidyshEntity.FLAG_FACE, true);
            c.playAction("push_out", false);
        });
        for (long t = bury + 10; t < bury + 50; t += 6) { // земля летит, пока закапывает
            Scheduler.after(server, t, () -> level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, dirt),
                true, true, spot.x, spot.y + 0.15, spot.z, 10, 0.2, 0.1, 0.2, 0.12));
        }
        Scheduler.after(server, bury + 44L, () -> {
            UUID id = s.ref(BONES);
            // The ref is cleared either way, so finish finds no bones left to remove.
            if (id != null && level.getEntity(id) instanceof GlbPropEntity b) b.discard();
            s.ref(BONES, null);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, dirt), true, true,
                spot.x, spot.y + 0.1, spot.z, 25, 0.25, 0.05, 0.25, 0.1);
            level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.ROOTED_DIRT_PLACE,
                SoundSource.NEUTRAL, 0.7f, 1.1f);
        });
        Scheduler.after(server, bury + 52L, () -> {
            c.setFlag(PodkidyshEntity.FLAG_FACE, false);
            // No RUNNING check is needed here, because finish returns unless the scene is running.
            finish(server, s, c, "buried");
        });
    }

    /** Завершает сцену один раз: убирает кости, возвращает пса на место и отпускает малыша. */
    static void finish(MinecraftServer server, StorySession s, PodkidyshEntity c, String why) {
        // Reached from running(), the no-chick path and the burial. Only the first call while the
        // scene is running does anything.
        if (!s.has(RUNNING) || !s.once(DONE)) return;
        // Clearing RUNNING makes every pending callback that checks it bail out.
        s.flags.remove(RUNNING);
        s.setDirty();
        UUID id = s.ref(BONES);
        if (id != null && Story.level(server).getEntity(id) instanceof GlbPropEntity b) b.discard();
        s.ref(BONES, null);
        restoreSit(server, s);
        // The creature is released only in state S1 and only while this scene owns it, so a scene
        // that took over is left alone.
        if (c != null && c.isAlive() && s.state == StoryState.S1 && "dogdig".equals(c.sceneOwner())) {
            c.clearAction();
            c.release("dogdig", s.favorite);
        }
        Story.probe(DONE, why);
    }

    /** Причина, по которой пёс не может дойти до ямки, или null, если может. */
    static String unusable(Wolf dog, BlockPos g) {
        if (dog.isLeashed()) return "leashed";
        if (dog.isPassenger()) return "riding";
        // A dog that is sitting more than SIT_FAR (16 blocks) from the spot is left sitting.
        if (dog.isOrderedToSit() && dog.position().distanceTo(Vec3.atBottomCenterOf(g)) > SIT_FAR) return "sitting_far";
        Path path = dog.getNavigation().createPath(g, 1);
        // A path counts if its end node is within Manhattan distance 4 of the target, so a partial
        // path that stops close by still passes.
        if (path == null || path.getEndNode() == null || path.getEndNode().asBlockPos().distManhattan(g) > 4) {
            return "no_path";
        }
        return null;
    }

    /** Если пёс сидел до сцены — ведёт его обратно и снова сажает. */
    static void restoreSit(MinecraftServer server, StorySession s) {
        BlockPos at = s.place(SIT_AT);
        // SIT_AT is always removed, so no stale position survives into a later run.
        s.places.remove(SIT_AT);
        // Clears the flag and returns when the dog was not sitting before the scene.
        if (!s.flags.remove(WAS_SITTING)) return;
        Wolf dog = Story.dog(server, s);
        if (dog == null) return;
        if (at != null) dog.getNavigation().moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 1.0);
        // After 100 ticks the dog is seated wherever it is, whether it has reached the old spot or
        // not.
        Scheduler.after(server, 100L, () -> { // ~5 с на дорогу
            if (!dog.isAlive()) return;
            dog.getNavigation().stop();
            dog.setOrderedToSit(true);
            dog.setInSittingPose(true);
        });
    }

    /** Прерывает идущую сцену и прибирает за ней. */
    static void abort(MinecraftServer server, StorySession s, String why) {
        // Acts only on a running scene. DONE is not set, so played and tick do not treat the scene
        // as finished.
        if (!s.flags.remove(RUNNING)) return;
        s.clearTimer(DIG_AT);
        UUID id = s.ref(BONES);
        if (id != null && Story.level(server).getEntity(id) instanceof GlbPropEntity b) b.discard();
        s.ref(BONES, null);
        restoreSit(server, s);
        PodkidyshEntity c = Story.creature(server, s);
        // Releases with null, unlike finish, which passes s.favorite.
        if (c != null) c.release("dogdig", null);
        s.setDirty();
        Story.probe("dogdig_aborted", why);
    }

    /** Запускает сцену сразу, если всё для неё есть. */
    static boolean now(MinecraftServer server, StorySession s) {
        PodkidyshEntity c = Story.creature(server, s);
        Wolf dog = Story.dog(server, s);
        BlockPos nest = s.place("nest");
        // Requires stage 1. It skips the AT, testPaused, familyNear and Beats checks, and
        // Beats.began is not called.
        if (c == null || c.stage() != 1 || dog == null || nest == null
                || s.has(RUNNING) || s.has(DONE)) return false;
        return start(server, s, Story.now(server), dog, nest);
    }
}
