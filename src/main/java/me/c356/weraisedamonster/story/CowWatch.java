package me.c356.weraisedamonster.story;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.CorpseEntity;
import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.AbstractCow;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Stage-three cow lesson: a player is asked to bring a cow, the creature plays
 * with it and eats it while the player watches.
 */
public final class CowWatch {
    static final String AT = "s3_cow_at";
    static final String STARTED = "s3_cow_started";
    static final String EATING = "s3_cow_eating";
    static final String DONE = "s3_cow_done";
    static final String COW = "s3_cow";
    static final String WATCHER = "s3_cow_watcher";
    /** Length of the cow order in seconds. */
    static final int COW_SECONDS = 300;
    /** How close a cow must be to count as brought. */
    static final double NEAR = 6.0;
    static final long WATCH_TICKS = 160L;
    static final String OWNER = "cow";
    /** Set when the lesson is forced; skips the beat readiness check. */
    static final String FORCE = "s3_cow_force";
    static final String SPAWNED = "s3_cow_spawned";
    /** Upper bound for the walk-over checks before the cow counts as unreachable. */
    static final int REACH_MAX_SECONDS = 16;

    private CowWatch() {}

    /**
     * Refused once the lesson is done or outside S3. Otherwise it marks the lesson forced and
     * makes AT due at once.
     */
    static boolean now(StorySession s, long ts) {
        if (s.has(DONE) || s.state != StoryState.S3) return false;
        s.once(FORCE);
        s.setTimer(AT, ts);
        return true;
    }

    static void schedule(StorySession s, long ts, long delay) {
        s.setTimer(AT, ts + delay);
    }

    static void tick(MinecraftServer server, StorySession s, long ts, PodkidyshEntity pod) {
        // Runs once a second, on every 20th tick. It does nothing once the lesson is done or the
        // scene has begun.
        if (ts % 20 != 0 || pod == null || s.has(DONE) || s.has(EATING)) return;
        // Order already out: look for a cow near her.
        if (Orders.active(s, Orders.Kind.COW)) {
            AbstractCow drop = cowNear(pod);
            if (drop != null) {
                ServerPlayer id = Story.player(server, Orders.addressee(s));
                brought(server, s, ts, pod, drop, id);
            } else {
                spawnIfNone(server, s, ts);
            }
            return;
        }
        // STARTED with no active cow order means the order ended without a cow reaching her, so
        // the lesson is missed.
        if (s.has(STARTED)) { end(s, ts, "missed"); return; }
        // Flag 4 on the creature blocks the ask, as does any other open order. A forced lesson
        // skips the beat check.
        if (!s.due(AT, ts) || Orders.current(s) != null || pod.hasFlag(PodkidyshEntity.FLAG_HIDDEN)
                || (!s.has(FORCE) && !Beats.ready(server, s, ts, Beat.COW))) return;
        // A forced lesson gets the full order length. Otherwise S3Day may shorten it, and zero or
        // less skips the lesson.
        long requested = s.has(FORCE) ? MonsterConfig.ticks(COW_SECONDS)
                : S3Day.orderTicks(server, s, ts, MonsterConfig.ticks(COW_SECONDS), 150);
        if (requested <= 0L) { end(s, ts, "skipped"); return; }
        // FORCE is removed once the order is issued, so a retry after a failed issue is still
        // forced.
        ServerPlayer asked = Orders.issueTicks(server, s, Orders.Kind.COW, null, requested, ts,
                s.has(FORCE));
        // Nobody could be addressed, so try again in 40 ticks.
        if (asked == null) { s.setTimer(AT, ts + 40L); return; }
        s.flags.remove(FORCE);
        S3Day.issued(s, requested, MonsterConfig.ticks(COW_SECONDS));
        Beats.began(s, Beat.COW, ts);
        s.once(STARTED);
        pod.getLookControl().setLookAt(asked, 30.0F, 30.0F);
        Fx.say(pod, "s3_cow", s.participant(asked.getUUID()));
        Story.probe("cow_ask", asked.getGameProfile().name());
    }

    /**
     * If the order has run a while and no adult cow is anywhere near the
     * addressee, spawns one out of sight some distance away.
     */
    static void spawnIfNone(MinecraftServer server, StorySession s, long ts) {
        // Elapsed is the total minus the time still left. For example, a total of 6000 with the
        // end 5700 ticks ahead gives 300.
        long elapsed = s.timer("order_total") - (s.timer("order_until") - ts);
        // SPAWNED is also set when a cow is already around, so the search and the spawn happen at
        // most once per lesson.
        if (s.has(SPAWNED) || elapsed < MonsterConfig.ticks(15.0)) return;
        ServerPlayer player = Story.player(server, Orders.addressee(s));
        if (player == null) return;
        ServerLevel level = player.level();
        // Named cows don't count here, just as cowNear never accepts them.
        if (!level.getEntitiesOfClass(AbstractCow.class,
                player.getBoundingBox().inflate(64),
                c -> c.isAlive() && !c.isBaby() && !c.hasCustomName()).isEmpty()) {
            // A cow is already around; spawn nothing.
            s.once(SPAWNED);
            return;
        }
        // Tries up to 24 random spots on a ring 30 to 40 blocks out. If none fits, SPAWNED stays
        // unset and the next second tries again.
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = StoryDirector.RND.nextDouble() * Math.PI * 2;
            double distance = 30 + StoryDirector.RND.nextDouble() * 10;
            BlockPos standing = Story.ground(level,
                    player.getX() + Math.cos(angle) * distance,
                    player.getZ() + Math.sin(angle) * distance);
            Vec3 spot = Vec3.atBottomCenterOf(standing);
            Cow natural = EntityTypes.COW.create(level, EntitySpawnReason.EVENT);
            // If the cow cannot be created, the whole attempt is abandoned for this second.
            if (natural == null) return;
            natural.setPos(spot.x, spot.y, spot.z);
            // Only loaded, open, dry ground that no watcher can see.
            if (!level.isLoaded(standing) || !level.canSeeSky(standing) || !level.noCollision(natural)
                    || !level.getFluidState(standing.below()).isEmpty()
                    || !Sight.unseen(Story.watchers(server), natural.getBoundingBox().inflate(0.5))) continue;
            level.addFreshEntity(natural);
            s.once(SPAWNED);
            ModSounds.at(level, spot.add(0, 1, 0), ModSounds.vanilla("entity.cow.ambient"), 3.0f, 1.0f);
            Story.probe("cow_spawned", standing.toShortString()
                    + String.format(Locale.ROOT, " d=%.0f", spot.distanceTo(player.position())));
            return;
        }
    }

    /** The nearest adult, unnamed, unridden cow within NEAR blocks. */
    static AbstractCow cowNear(PodkidyshEntity pod) {
        AbstractCow best = null;
        for (AbstractCow c : pod.level().getEntitiesOfClass(AbstractCow.class,
                pod.getBoundingBox().inflate(NEAR),
                c -> c.isAlive() && !c.isBaby() && !c.hasCustomName()
                        && !c.isVehicle() && !c.isPassenger())) {
            // Keeps the nearest candidate. On equal distance the first one found stays.
            if (best == null || c.distanceTo(pod) < best.distanceTo(pod)) best = c;
        }
        return best;
    }

    // --- the scene -------------------------------------------------------

    static void brought(MinecraftServer server, StorySession s, long now,
                        PodkidyshEntity pod, AbstractCow cow, ServerPlayer id) {
        ServerLevel level = (ServerLevel) pod.level();
        // Finishing the order and setting EATING first stops tick() from detecting the same cow
        // again.
        Orders.done(server, s, Orders.Kind.COW, now);
        s.once(EATING);
        s.ref(COW, cow.getUUID());
        if (id != null) s.ref(WATCHER, id.getUUID());
        Story.probe("cow_brought", (id == null ? "-" : id.getGameProfile().name())
                + " cow=" + cow.blockPosition().toShortString());
        // Freeze and silence the cow for the scene.
        cow.setNoAi(true);
        // Every exit that leaves the cow alive removes this tag and restores its AI.
        cow.addTag("weraisedamonster_silenced");

        Vec3 cp = cow.position();
        // Stand 1.6 blocks from the cow on her side of it.
        Vec3 side = cp.subtract(pod.position()).multiply(1, 0, 1);
        // If she stands right on the cow, the direction has no length and cannot be normalized, so
        // +x is used instead.
        side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
        // The target lies between her and the cow, 1.6 blocks short of the cow.
        Vec3 stand = cp.subtract(side.scale(1.6));
        // The scene starts once, either when the walk arrives or from the
        // arrival check below.
        boolean[] begun = new boolean[1];
        double startDist = pod.position().distanceTo(stand);
        // The walk gives up after 600 ticks. Its callback does nothing if another scene has taken
        // her.
        pod.goTo(OWNER, stand, 1.1, p -> {
            if (begun[0] || !OWNER.equals(p.sceneOwner())) return;
            begun[0] = true;
            play(server, s, p, cow, id);
        }, level.getGameTime() + 600L);
        // The first check comes 120 ticks in, so waited starts at 6 seconds.
        Scheduler.after(server, 120L, () -> arrival(server, s, pod, cow, id,
                stand, begun, startDist, 6));
    }

    /** Checks the walk over: waits while she keeps closing in, then teleports
     *  her unseen, starts the scene, or gives up if the cow is out of reach. */
    static void arrival(MinecraftServer server, StorySession s, PodkidyshEntity pod,
                        AbstractCow cow, ServerPlayer id, Vec3 stand, boolean[] begun,
                        double lastDist, int waited) {
        if (begun[0]) return;
        if (!pod.isAlive() || !cow.isAlive() || !OWNER.equals(pod.sceneOwner())) {
            begun[0] = true;
            if (cow.isAlive()) { cow.removeTag("weraisedamonster_silenced"); cow.setNoAi(false); }
            end(s, Story.now(server), "interrupted");
            if (pod.isAlive() && OWNER.equals(pod.sceneOwner())) pod.releaseOrFollow(OWNER, s.favorite);
            return;
        }
        double dist = pod.position().distanceTo(stand);
        // A recheck comes every 40 ticks while she gains more than one block per check. Waited
        // goes 6, 8, ... 16, which allows at most five rechecks.
        if (dist < lastDist - 1.0 && waited < REACH_MAX_SECONDS) {
            // Still closing in: check again later.
            Scheduler.after(server, 40L, () -> arrival(server, s, pod, cow, id,
                    stand, begun, dist, waited + 2));
            return;
        }
        // Close the remaining gap only if nobody can see either end of it.
        if (pod.distanceTo(cow) > 3.0F
                && Sight.unseen(Story.watchers(server), pod.getBoundingBox().inflate(0.3))
                && Sight.unseen(Story.watchers(server), pod.getDimensions(pod.getPose())
                        .makeBoundingBox(stand))) {
            pod.teleportTo(stand.x, stand.y, stand.z);
        }
        // Reach is 2 blocks plus half of each body's width.
        if (pod.distanceTo(cow) <= 2.0F + (cow.getBbWidth() + pod.getBbWidth()) / 2) {
            begun[0] = true;
            play(server, s, pod, cow, id);
            return;
        }
        // The cow is out of reach: free it and end the lesson.
        cow.removeTag("weraisedamonster_silenced"); cow.setNoAi(false);
        pod.setFaceOf("");
        if (Orders.active(s, Orders.Kind.WATCH)) Orders.cancel(server, s);
        end(s, Story.now(server), "unreachable");
        pod.releaseOrFollow(OWNER, s.favorite);
    }

    static void play(MinecraftServer server, StorySession s, PodkidyshEntity pod,
                     AbstractCow cow, ServerPlayer id) {
        ServerLevel level = (ServerLevel) pod.level();
        // She is held in place for 600 ticks, which covers the play and the meal.
        pod.hold(OWNER, PodkidyshEntity.Mode.STAY, level.getGameTime() + 600L);
        Story.probe("cow_play", String.format(Locale.ROOT, "%.1f blocks from the cow", pod.distanceTo(cow)));
        // A few playful actions before the meal.
        String[] play = { "head_tilt_90", "nuzzle", "sniff" };
        for (int i = 0; i < play.length; i++) {
            String move = play[i];
            // Actions fire at ticks 10, 42 and 74. Each one checks again that both are alive and
            // the scene is still hers.
            Scheduler.after(server, 10L + i * 32L, () -> {
                if (!pod.isAlive() || !cow.isAlive() || !OWNER.equals(pod.sceneOwner())) return;
                face(pod, cow.position());
                pod.playAction(move, false);
            });
        }
        // Eating starts at 10 + 3 * 32 = 106 ticks, after the last action.
        long eatAt = 10L + play.length * 32L;
        Scheduler.after(server, eatAt, () -> {
            if (pod.isAlive() && OWNER.equals(pod.sceneOwner())) eat(server, s, pod, cow, id);
            else {
                if (cow.isAlive()) { cow.removeTag("weraisedamonster_silenced"); cow.setNoAi(false); }
                end(s, Story.now(server), "interrupted");
            }
        });
    }

    static void eat(MinecraftServer server, StorySession s, PodkidyshEntity pod,
                    AbstractCow cow, ServerPlayer id) {
        if (!pod.isAlive()) return;
        ServerLevel level = (ServerLevel) pod.level();
        long now = Story.now(server);
        face(pod, cow.position());
        pod.playAction("eat_cow", false);
        // The watcher gets a watch order and a camera lock on her.
        if (id != null && !id.hasDisconnected()) {
            Orders.issueTicks(server, s, Orders.Kind.WATCH, id, 200L, now, true);
            Fx.cameraLock(id, pod.getId(), 8.0f);
            Story.probe("cow_watch", id.getGameProfile().name());
            // Her face briefly flickers to the watcher's a few times.
            String name = id.getGameProfile().name();
            // Her face changes at ticks 20, 50, 80 and 110 and reverts 3 ticks later each time.
            for (int i = 0; i < 4; i++) {
                long at = 20L + i * 30L;
                Scheduler.after(server, at, () -> {
                    pod.setFaceOf(name);
                    Story.probe("cow_face_flicker", name);
                });
                Scheduler.after(server, at + 3L, () -> pod.setFaceOf(""));
            }
        }
        // Halfway through the clip the cow is eaten and leaves a corpse.
        long eatClip = Care.clipTicks(pod, "eat_cow");
        // If the cow died meanwhile, no corpse is left and nothing is eaten.
        Scheduler.after(server, eatClip / 2, () -> {
            if (!cow.isAlive()) return;
            Vec3 burst = cow.position().add(0, 0.6, 0);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                    Blocks.REDSTONE_BLOCK.defaultBlockState()),
                    burst.x, burst.y, burst.z, 40, 0.5, 0.4, 0.5, 0.1);
            ModSounds.at(level, burst, ModSounds.CRUNCH, 1.4f, 0.8f);
            if (cow.isLeashed()) cow.dropLeash();
            Gore.corpse(server, level, cow.position(),
                    "minecraft:cow", CorpseEntity.lookOf(cow), cow.getYRot(), 30_000L);
            cow.discard();
            pod.setFlag(PodkidyshEntity.FLAG_BLOOD, true);
            Story.probe("cow_eaten", burst.toString());
        });
        // Finishes after the longer of the clip and WATCH_TICKS, plus 5. For example, a 100-tick
        // clip gives 165.
        Scheduler.after(server, Math.max(eatClip, WATCH_TICKS) + 5L, () -> {
            pod.setFaceOf("");
            Orders.done(server, s, Orders.Kind.WATCH, Story.now(server));
            if (OWNER.equals(pod.sceneOwner())) {
                pod.clearAction();
                pod.releaseOrFollow(OWNER, s.favorite);
            }
            // The lesson ends even if another scene has taken her by now.
            end(s, Story.now(server), "eaten");
        });
    }

    static void face(PodkidyshEntity pod, Vec3 at) {
        float y = (float) Story.yawTo(pod.getX(), pod.getZ(), at.x, at.z);
        pod.setYRot(y); pod.setYBodyRot(y); pod.setYHeadRot(y);
    }

    // --- exit ------------------------------------------------------------

    /** Single exit: marks the lesson done, schedules the next lesson, probes. */
    static void end(StorySession s, long now, String how) {
        // Only the first call gets past this, so later exits such as recovery after an earlier end
        // do nothing.
        if (!s.once(DONE)) return;
        s.flags.remove(EATING);
        s.setTimer("s3_lesson_next", now + S3Day.gapTicks());
        Story.probe("cow_end", how);
        if (S3Day.step(s) == S3DayRules.Step.DONE) Story.probe("s3_chain_done", "lessons, groom, cow");
    }

    // --- restart recovery ------------------------------------------------

    /** A restart mid-scene: frees the cow if it still lives and ends the lesson. */
    static void recover(MinecraftServer server, StorySession s, PodkidyshEntity pod, List<String> out) {
        // Only acts when a restart interrupted the scene after the cow was brought.
        if (!s.has(EATING) || s.has(DONE)) return;
        UUID cow = s.ref(COW);
        if (cow != null && Story.level(server).getEntity(cow) instanceof AbstractCow c && c.isAlive()) {
            c.removeTag("weraisedamonster_silenced");
            c.setNoAi(false);
        }
        if (pod != null) pod.setFaceOf("");
        if (Orders.active(s, Orders.Kind.WATCH)) Orders.cancel(server, s);
        end(s, Story.now(server), "restart");
        out.add("cow scene ended");
    }

    // --- failed orders ---------------------------------------------------

    static void failed(MinecraftServer server, StorySession s, long ts,
                       PodkidyshEntity pod, ServerPlayer id, Participant pp) {
        // Falls back to a peck when there is no creature or no animal could be taken.
        if (pod == null || !Orders.Penalties.takeAnimal(server, s, pod, id)) {
            Orders.Penalties.peck(server, s, pod, id, pp, 1.0f, false, 3);
        }
        Story.probe("cow_missed", id.getGameProfile().name());
    }

    // --- recall handoff --------------------------------------------------

    /** The id of the brought cow. */
    static UUID cow(StorySession s) { return s.ref(COW); }
}
