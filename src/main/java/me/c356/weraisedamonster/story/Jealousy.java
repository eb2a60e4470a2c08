/*
 * Runs a story scene in which a pet or farm animal near home disappears on the first night, then
 * the monster gives a collar, pantry food goes and animals vanish by day. nightOne is polled each
 * tick and picks a victim through victim(). It removes the victim at once through take() if no
 * watcher sees it; otherwise, after a timeout, runAway() sends it toward a forest point from
 * forest() until take() removes it. take() ends in done(), which sets "night1_done"; that flag
 * stops nightOne and trackDog and unlocks collar, breadGone and dayTwo. All state lives in the
 * StorySession's flags, timers, refs, places and texts under the key constants, and restoreDog()
 * can undo a run that hasn't finished.
 */
package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.CorpseEntity;
import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.registry.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Сцена «Зависть»: в первую ночь пропадает пёс (или другой фарм-зверь у дома),
 * днём после — ошейник в подарок и пропадания животных.
 */
final class Jealousy {

    /** Момент, с которого ночь 1 ждёт удобного случая забрать жертву. */
    static final String WAIT = "night1_wait";
    /** Флаг: жертва убегает в лес. */
    static final String RUN = "night1_dog_run";

    /**
     * Timer key for the tick the run began; runAway removes the victim once RUN_LIMIT_SECONDS have
     * passed since it.
     */
    static final String RUN_SINCE = "night1_dog_run_since";
    /**
     * Seconds, turned into timer units through T before being compared with tick differences.
     */
    static final int RUN_LIMIT_SECONDS = 30;

    /** Хозяин приручённого пса до побега — чтобы вернуть его, если побег отменён. */
    static final String DOG_OWNER = "dog_owner";

    /**
     * Ref key for a farm animal picked while the dog still exists; victim() returns it first on
     * later checks so the pick stays the same, and take() clears it.
     */
    static final String SUBSTITUTE = "night1_substitute";
    /**
     * Flag key; once set, dogGone reports the dog gone whether or not its entity can still be
     * found.
     */
    static final String DOG_DEAD = "dog_dead";

    /** Последнее известное место живого пса. */
    static final String DOG_LAST = "dog_last";

    /** Если мама дальше этого от дома, лес отсчитывается не от дома. */
    static final double FAR_FROM_HOME = 60.0;

    /** Ночь 1 без ожидания темноты. */
    static final String FORCE = "night1_force";

    /** Начало вручения ошейника. */
    static final String COLLAR_START = "s2_collar_start";

    /** Момент вручения ошейника. */
    static final String COLLAR_GIVE = "s2_collar_give";

    /** Пропадания животных: день счётчика и его значение. */
    static final String VANISH_DAY = "s2_vanish_day";

    /**
     * Timer key used as a counter of vanishings for the day stored under VANISH_DAY; dayTwo resets
     * it to 0 when the day index changes.
     */
    static final String VANISH_COUNT = "s2_vanish_count";

    /** Пропаданий за день не больше этого. */
    static final int VANISH_PER_DAY = 6;

    /** Расстояние до леса, откуда слышен звук унесённой жертвы. */
    static final int FOREST = 30;

    /** Расстояние до леса, куда бежит жертва. */
    static final int RUN_TO = 40;

    /** Дальше этого от ближайшего наблюдателя жертва считается убежавшей. */
    static final double RUN_GONE = 32.0;

    /**
     * Reach passed to ModSounds.fromDirection for the forest sound; take() picks listeners
     * separately by a 96-block distance.
     */
    static final double SOUND_REACH = 32.0;

    /** Тип и облик унесённого зверя. */
    static final String TAKEN_TYPE = "dog_taken_type";

    /**
     * Text key for CorpseEntity.lookOf of the removed victim; TAKEN_TYPE holds its full registry
     * id, such as "minecraft:wolf".
     */
    static final String TAKEN_LOOK = "dog_taken_look";

    /** Пауза между пропаданиями: минимум и разброс, в секундах. */
    static final int VANISH_MIN_SECONDS = 120;

    /**
     * Added as nextInt(VANISH_SPREAD_SECONDS + 1) to the minimum, so each pause is 120 to 180
     * seconds inclusive.
     */
    static final int VANISH_SPREAD_SECONDS = 60;

    /**
     * Only static members; never instantiated.
     */
    private Jealousy() {
    }

    /**
     * Turns a seconds count into the unit the session timers use, through StoryDirector.T, so this
     * scene and the director count time alike.
     */
    static long T(double seconds) {
        return StoryDirector.T(seconds);
    }

    /**
     * Works once every 20 ticks until "night1_done". The night is due when forced, when the level
     * is at night, or once the day index reaches the "s2_day" timer; a negative timer means it is
     * unset, and that check is skipped. It also waits while no session player is online.
     */
    static void nightOne(MinecraftServer server, StorySession session, long now) {
        if (now % 20L != 0L || session.has("night1_done")) {
            return;
        }
        ServerLevel level = Story.level(server);
        long day2 = session.timer("s2_day");
        boolean due = session.has(FORCE)
                || StoryTime.isNight(level)
                || (day2 >= 0 && StoryTime.dayIndex(level) >= day2);
        if (!due || Story.online(server, session).isEmpty()) {
            return;
        }
        // WAIT is only stamped here on the first due check. Later it is re-stamped below while
        // NightDog isn't ready, nobody sleeps and it is still night, so the unseen fallback
        // countdown starts only once one of those holds.
        if (session.timer(WAIT) < 0) {
            session.setTimer(WAIT, now);
        }
        List<ServerPlayer> watchers = Story.watchers(server);
        Animal victim = victim(server, session);
        // With no animal to take, the night still ends, logged as victim "none" with no position.
        if (victim == null) {
            done(server, session, null, "none", false, false);
            return;
        }
        boolean asleep = Story.online(server, session).stream().anyMatch(LivingEntity::isSleeping);
        // Рассвет без принудительного запуска — ждать больше нечего.
        boolean lightAffect = !StoryTime.isNight(level) && !session.has(FORCE);
        if (!NightDog.ready(session) && !asleep && !lightAffect) {
            session.setTimer(WAIT, now);
            return;
        }
        // If the watchers can't see the victim's box, it is removed on the spot as not fled.
        if (Sight.unseen(watchers, victim.getBoundingBox())) {
            take(server, session, victim, false);
            return;
        }
        // На глазах не забрать — после таймаута жертва убегает в лес.
        if (session.has(RUN) || now - session.timer(WAIT) >= T(MonsterConfig.get().unseenFallbackSeconds)) {
            runAway(server, session, victim, watchers, now);
        }
    }

    /**
     * Кого забрать: пса, затем уже выбранного двойника, иначе ближайшего к дому фарм-зверя.
     */
    static Animal victim(MinecraftServer server, StorySession session) {
        // Order: the session dog if it is loaded, alive and not spared; then a stored substitute
        // that is still a live, unspared farm animal; then the farm animal nearest home.
        ServerLevel level = Story.level(server);
        if (session.dog != null && level.getEntity(session.dog) instanceof Animal dog
                && dog.isAlive() && !Story.spared(dog, session.dog)) {
            return dog;
        }
        UUID marked = session.ref(SUBSTITUTE);
        if (marked != null && level.getEntity(marked) instanceof Animal alt
                && alt.isAlive() && Story.farmAnimal(alt) && !Story.spared(alt, null)) {
            return alt;
        }
        BlockPos home = Story.home(server, session);
        Vec3 c = Story.center(home);
        double radius = MonsterConfig.get().homeRadius;
        Animal best = null;
        double bestDistance = Double.MAX_VALUE;
        // The search box is a cube of homeRadius around the home centre, so animals in its
        // corners, farther than the radius, can still be chosen.
        for (Animal a : level.getEntitiesOfClass(Animal.class,
                new AABB(BlockPos.containing(c)).inflate(radius),
                (candidate) -> candidate.isAlive() && Story.farmAnimal(candidate) && !Story.spared(candidate, null))) {
            // Squared distance keeps the same order as real distance, so the smallest value is the
            // nearest animal.
            double distance = a.position().distanceToSqr(c);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = a;
            }
        }
        if (best != null) {
            if (dogGone(level, session)) {
                // Пса больше нет — двойник становится псом.
                session.dog = best.getUUID();
                session.ref(SUBSTITUTE, null);
            } else {
                // The dog exists but isn't eligible, for example unloaded or spared, so the pick
                // is kept as substitute and returned first next time.
                session.ref(SUBSTITUTE, best.getUUID());
            }
            session.setDirty();
        }
        return best;
    }

    /**
     * Пёс пропал: его нет, он мёртв, или его последнее место прогружено, а самого пса там нет.
     */
    static boolean dogGone(ServerLevel level, StorySession session) {
        // No dog recorded, or marked dead, counts as gone.
        if (session.dog == null || session.has(DOG_DEAD)) {
            return true;
        }
        // A loaded dog entity is never gone, even if it isn't alive; victim() rejects dead ones
        // itself.
        if (level.getEntity(session.dog) != null) {
            return false;
        }
        // Not found: gone only when its last known block is loaded. If that chunk is unloaded the
        // dog may just be out of range, and with no DOG_LAST it is not treated as gone.
        BlockPos last = session.place(DOG_LAST);
        return last != null && Molts.loaded(level, last);
    }

    /** Помечает живого пса и запоминает его последнее место. */
    static void trackDog(MinecraftServer server, StorySession session) {
        // Tracking stops once night one is over, so DOG_LAST keeps the last place from before it.
        if (session.dog == null || session.has("night1_done")) {
            return;
        }
        if (!(Story.level(server).getEntity(session.dog) instanceof Animal dog) || !dog.isAlive()) {
            return;
        }
        StoryDog.mark(dog);
        BlockPos at = dog.blockPosition();
        BlockPos last = session.place(DOG_LAST);
        // The place is rewritten only after a move of more than 2 blocks Manhattan; from (0,64,0)
        // to (2,64,1) is 3, so it is stored.
        if (last == null || last.distManhattan(at) > 2) {
            session.place(DOG_LAST, at);
        }
    }

    // ---------------------- кражи ----------------------

    /** Забирает жертву, звучит из леса и глушит звуки вокруг. */
    static void take(MinecraftServer server, StorySession session, Animal victim, boolean run) {
        ServerLevel level = Story.level(server);
        List<ServerPlayer> ps = Story.online(server, session);
        // Visibility is read before the entity is discarded; it only goes into the log line.
        boolean seen = !Sight.unseen(Story.watchers(server), victim.getBoundingBox());
        BlockPos pos = victim.blockPosition();
        boolean dog = victim instanceof Wolf;
        // Path alone, such as "wolf", for the log; the full namespaced id is stored below for
        // later use.
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).getPath();
        Vec3 from = victim.position();
        session.text(TAKEN_TYPE, BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString());
        session.text(TAKEN_LOOK, CorpseEntity.lookOf(victim));
        // discard() removes the entity without a death, so it drops no loot.
        victim.discard();
        // The scene ends here, so the saved owner for a cancelled run and any substitute are
        // dropped.
        session.ref(DOG_OWNER, null);
        session.ref(SUBSTITUTE, null);
        // Sound point FOREST blocks out from home, lifted 1.2 above the ground height.
        Vec3 at = forest(server, session, ps, FOREST, from).add(0, 1.2, 0);
        // Слышат только игроки поблизости от леса.
        List<ServerPlayer> mine = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (p.position().distanceTo(at) < 96.0) {
                mine.add(p);
            }
        }
        // Wolves get DOG_YELP, every other victim CRUNCH, with different values for the fifth
        // argument.
        ModSounds.fromDirection(mine, at, dog ? ModSounds.DOG_YELP : ModSounds.CRUNCH,
                2.5f, dog ? 1.0f : 0.8f, SOUND_REACH);
        Story.probe("yelp", String.format(Locale.ROOT, "sound=%s listeners=%d from=%.1f,%.1f,%.1f",
                dog ? "dog.yelp" : "crunch", mine.size(), at.x, at.y, at.z));
        // Fx.silence around the forest point for all session players.
        Fx.silence(server, ps, at, 4f);
        done(server, session, pos, type, seen, run);
    }

    /**
     * Stores the position under "dog_taken" when there is one (null for the "none" case), sets
     * "night1_done" and logs the result both as a probe and to the mod log.
     */
    static void done(MinecraftServer server, StorySession session, BlockPos pos, String type,
                     boolean seen, boolean run) {
        if (pos != null) {
            session.place("dog_taken", pos);
        }
        session.once("night1_done");
        String line = String.format(Locale.ROOT, "victim=%s seen=%b fled=%b pos=%s",
                type, seen, run, pos == null ? "-" : pos.toShortString());
        Story.probe("dog_taken", line);
        WeRaisedAMonsterMod.LOGGER.info("Story: night 1 — {}", line);
    }

    // ---------------------- бегство пса ----------------------

    /**
     * Жертва убегает в лес; приручённая теряет хозяина. Когда она далеко от наблюдателей
     * или через {@value #RUN_LIMIT_SECONDS} секунд — забирается.
     */
    static void runAway(MinecraftServer server, StorySession session, Animal victim,
                        List<ServerPlayer> seen, long now) {
        // One-time setup for the run, done when once(RUN) returns true: the start tick is stored,
        // and a tame pet is freed from its owner.
        if (session.once(RUN)) {
            session.setTimer(RUN_SINCE, now);
            // The owner's UUID is kept for restoreDog; sitting is cleared and taming removed so
            // the pet follows the navigation order instead of its owner.
            if (victim instanceof TamableAnimal pet && pet.isTame()) {
                EntityReference<LivingEntity> ownerRef = pet.getOwnerReference();
                if (ownerRef != null) {
                    session.ref(DOG_OWNER, ownerRef.getUUID());
                }
                pet.setOrderedToSit(false);
                pet.setInSittingPose(false);
                pet.setTame(false, false);
                pet.setOwnerReference(null);
            }
            Story.probe("dog_runs", victim.blockPosition().toShortString());
        }
        // The target is recomputed on each call RUN_TO blocks out, using the victim's position as
        // the fallback base and height.
        Vec3 to = forest(server, session, Story.online(server, session), RUN_TO, victim.position());
        victim.getNavigation().moveTo(to.x, to.y, to.z, 1.5);
        ServerPlayer witness = Story.nearest(seen, victim.position());
        long since = session.timer(RUN_SINCE);
        // Removed when no watcher remains, the nearest is at least RUN_GONE blocks away, or
        // RUN_LIMIT_SECONDS have passed; since >= 0 skips the time test if the start timer is
        // unset.
        if (witness == null || witness.distanceTo(victim) >= RUN_GONE
                || (since >= 0 && now - since >= T(RUN_LIMIT_SECONDS))) {
            take(server, session, victim, true);
        }
    }

    /** Отменяет незавершённый побег и возвращает пса хозяину. */
    static void restoreDog(MinecraftServer server, StorySession session) {
        UUID owner = session.ref(DOG_OWNER);
        // Only a run still in progress can be undone; after "night1_done" the victim is already
        // gone.
        if (!session.has(RUN) || session.has("night1_done")) {
            return;
        }
        // The pet is re-tamed only if an owner was saved and it is still loaded, alive and
        // untamed; stopping navigation halts the run toward the forest.
        if (owner != null && session.dog != null
                && Story.level(server).getEntity(session.dog) instanceof TamableAnimal pet
                && pet.isAlive() && !pet.isTame()) {
            pet.setTame(true, false);
            pet.setOwnerReference(EntityReference.of(owner));
            pet.getNavigation().stop();
        }
        // Clearing RUN and its timer means nightOne starts a new run only through the WAIT timeout
        // again.
        session.flags.remove(RUN);
        session.clearTimer(RUN_SINCE);
        session.ref(DOG_OWNER, null);
        session.setDirty();
    }

    // ---------------------- геометрия погони ----------------------

    /**
     * Точка в лесу: {@code dist} блоков от дома в сторону от игроков; если игроки у самого дома —
     * за спину маме.
     */
    static Vec3 forest(MinecraftServer server, StorySession session,
                       List<ServerPlayer> ps, double dist, Vec3 fallback) {
        ServerLevel level = Story.level(server);
        Vec3 home = Story.center(Story.home(server, session));
        ServerPlayer mama = Story.mama(server, session, home);
        // If the mother is more than FAR_FROM_HOME from home in this level, the base moves to the
        // fallback point, or to her position when there is none.
        if (mama != null && mama.level() == level && mama.position().distanceTo(home) > FAR_FROM_HOME) {
            home = fallback != null ? fallback : mama.position();
        }
        Vec3 ctr = home;
        // Average x and z of the players, kept at the base height; with no players the centre
        // stays at the base.
        if (!ps.isEmpty()) {
            double mx = 0;
            double mz = 0;
            for (ServerPlayer p : ps) {
                mx += p.getX();
                mz += p.getZ();
            }
            ctr = new Vec3(mx / ps.size(), home.y, mz / ps.size());
        }
        // Points from the players' centre through the base. Base (0,y,0) and centre (10,y,0) give
        // (-10,0,0), which normalises to (-1,0,0); with dist 40 the point is at x = -40.
        Vec3 out = home.subtract(ctr).multiply(1, 0, 1);
        // A centre within 2 blocks of the base gives no direction, so the target goes behind the
        // mother's horizontal look, or north (0,0,-1) if no look is available.
        if (out.lengthSqr() < 4) {
            ServerPlayer who = Story.mama(server, session, home);
            Vec3 look = who == null ? Vec3.ZERO : who.getLookAngle().multiply(1, 0, 1);
            out = look.lengthSqr() < .0001 ? new Vec3(0, 0, -1) : look.scale(-1);
        }
        out = out.normalize();
        int x = (int) Math.floor(home.x + out.x * dist);
        int z = (int) Math.floor(home.z + out.z * dist);
        // Высоту берём только из уже загруженного чанка, иначе — запасную.
        double y = level.getChunkSource().hasChunk(x >> 4, z >> 4)
                ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)
                : fallback != null ? fallback.y : home.y;
        // Block centre, offset by .5 on x and z.
        return new Vec3(x + .5, y, z + .5);
    }

    /**
     * Ускоряет ночь 1: без ожидания темноты, а при {@code bomb} — сразу к побегу.
     */
    static void hurry(StorySession session, long now, boolean bomb) {
        // FORCE makes nightOne skip the wait for darkness.
        session.once(FORCE);
        // With bomb, WAIT is set back so that now - WAIT already exceeds the fallback timeout by
        // one tick; otherwise the wait restarts now. Math.max keeps it at 0 or more early in the
        // world.
        session.setTimer(WAIT, Math.max(0L, bomb
                ? now - T(MonsterConfig.get().unseenFallbackSeconds) - 1
                : now));
        // Both branches set "night1_distractions" to 3; only the gentle path also hurries
        // NightDog.
        if (bomb) {
            session.setTimer("night1_distractions", 3);
        } else {
            NightDog.hurry(session, now);
            session.setTimer("night1_distractions", 3);
        }
    }

    /**
     * Ошейник после ночи 1: днём рядом с мамой монстр показывает ошейник и чуть позже дарит его.
     */
    static void collar(MinecraftServer server, StorySession session, long now, PodkidyshEntity pod) {
        // Works once every 20 ticks, after night one, with the monster present.
        if (now % 20L != 0 || pod == null || !session.has("night1_done")) {
            return;
        }
        ServerPlayer player = Story.mama(server, session, pod.position());
        if (player == null || player.level() != pod.level()) {
            return;
        }
        // Once the collar is given, this path only drives the pantry food loss.
        if (session.has("s2_collar_given")) {
            breadGone(server, session, now, pod, player);
            return;
        }
        // After the presentation starts, the gift happens when its timer is due, or at once if the
        // timer was lost.
        if (session.has(COLLAR_START)) {
            if (session.timer(COLLAR_GIVE) < 0 || session.due(COLLAR_GIVE, now)) {
                give(server, session, now, pod, player);
            }
            return;
        }
        // Starts only by day, with the monster not busy or begging and within 6 blocks of the
        // mother.
        if (!StoryTime.isDay(Story.level(server)) || Care.busy(session, pod, now)
                || Care.begging(pod) || pod.distanceTo(player) > 6.0f) {
            return;
        }
        // With Beats.testOff, it also needs no pending puppet scare and no running scare; in every
        // case the COLLAR beat must be ready.
        if ((!Beats.testOff || !Scares.puppetPending(session, now) && !Scares.running(session))
                && Beats.ready(server, session, now, Beat.COLLAR)) {
            session.once(COLLAR_START);
            Beats.began(session, Beat.COLLAR, now);
            pod.setCarried(new ItemStack(ModRegistries.DOG_COLLAR));
            pod.getLookControl().setLookAt(player, 30f, 30f);
            Care.oneShot(server, pod, "present", null);
            // The gift is scheduled 30 ticks later, while the monster shows the collar and looks
            // at the mother.
            session.setTimer(COLLAR_GIVE, now + 30);
            Story.probe("collar_present", "");
        }
    }

    /** Вручение ошейника маме. */
    static void give(MinecraftServer server, StorySession session, long now,
                     PodkidyshEntity pod, ServerPlayer player) {
        // The flag is set first, so later collar calls go to breadGone instead of giving again.
        session.once("s2_collar_given");
        session.clearTimer(COLLAR_GIVE);
        pod.setCarried(ItemStack.EMPTY);
        Story.give(player, ModRegistries.DOG_COLLAR);
        Fx.say(pod, "s2_collar", session.participant(player.getUUID()));
        // In test mode the pantry is emptied right away instead of waiting for the BREAD_GONE
        // beat.
        if (Beats.testOff) {
            Pantry.purge(server, session, pod, player);
        }
        SeekMe.schedule(session, now);
        ModSounds.at((ServerLevel) pod.level(), Care.mouth(pod), ModSounds.TRILL, .8f, 1.2f);
        // The station guide is scheduled only if no timer for it exists yet.
        if (session.timer("station_guide") < 0) {
            StationVisit.scheduleGuide(session, now);
        }
        Story.probe("collar", player.getGameProfile().name());
    }

    // ---------------------- еда и пропадания ----------------------

    /** После ошейника днём пропадает еда из кладовой. */
    static void breadGone(MinecraftServer server, StorySession session, long now,
                          PodkidyshEntity pod, ServerPlayer player) {
        // Skips once "s2_breakfast_gone" is set, at night, while the monster is busy, or until the
        // BREAD_GONE beat is ready.
        if (session.has("s2_breakfast_gone") || !StoryTime.isDay(Story.level(server))
                || Care.busy(session, pod, now) || !Beats.ready(server, session, now, Beat.BREAD_GONE)) {
            return;
        }
        Pantry.purge(server, session, pod, player);
        Beats.began(session, Beat.BREAD_GONE, now);
    }

    /** Оставляет след пропавшего зверя: перья у курицы, иначе кровь и шерсть или кожа. */
    static String trace(ServerLevel level, Animal animal) {
        // Red dust always; chickens then leave three feathers spread along x at -0.3, 0 and 0.3
        // and along z at 0, 0.2 and 0.4. Other animals get block-break particles and one item:
        // string for sheep, leather otherwise. Returns the trace name for the log.
        Vec3 at = animal.position();
        level.sendParticles(new DustParticleOptions(0x8A0A0A, 1.3f),
                true, true, at.x, at.y + .3, at.z, 30, .4, .2, .4, 0);
        if (animal.getType() == EntityTypes.CHICKEN) {
            for (int i = 0; i < 3; i++) {
                Story.dropTrace(level, at.add(.3 * (i - 1), .2, .2 * i),
                        new ItemStack(Items.FEATHER), new Vec3(0, .05, 0));
            }
            return "feathers";
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState()),
                at.x, at.y + .1, at.z, 40, .5, .05, .5, .05);
        Item tuft = animal.getType() == EntityTypes.SHEEP ? Items.STRING : Items.LEATHER;
        Story.dropTrace(level, at.add(0, .2, 0), new ItemStack(tuft), Vec3.ZERO);
        return "blood";
    }

    /** Пропадания животных: днём незамеченные звери у дома исчезают, оставляя след. */
    static void dayTwo(MinecraftServer server, StorySession session, long now) {
        // Works once every 20 ticks by day, only after night one.
        if (now % 20L != 0 || !session.has("night1_done")) {
            return;
        }
        ServerLevel level = Story.level(server);
        if (!StoryTime.isDay(level)) {
            return;
        }
        long day = StoryTime.dayIndex(level);
        // A new day index resets the per-day counter to 0.
        if (session.timer(VANISH_DAY) != day) {
            session.setTimer(VANISH_DAY, day);
            session.setTimer(VANISH_COUNT, 0);
        }
        // The first call only arms the pause timer, so the first vanishing comes 120–180 seconds
        // later.
        if (session.timer("s2_vanish") < 0) {
            session.setTimer("s2_vanish", now + T(VANISH_MIN_SECONDS
                    + StoryDirector.RND.nextInt(VANISH_SPREAD_SECONDS + 1)));
            return;
        }
        if (!session.due("s2_vanish", now) || session.timer(VANISH_COUNT) >= VANISH_PER_DAY) {
            return;
        }
        List<ServerPlayer> watchers = Story.watchers(server);
        Vec3 c = Story.center(Story.home(server, session));
        double radius = MonsterConfig.get().homeRadius;
        Animal victim = null;
        // Unlike victim(), this also checks the real distance against the radius, and it takes the
        // first unseen animal the query returns, not the nearest.
        for (Animal a : level.getEntitiesOfClass(Animal.class,
                new AABB(BlockPos.containing(c)).inflate(radius),
                (candidate) -> candidate.isAlive() && Story.farmAnimal(candidate) && !Story.spared(candidate, null)
                        && candidate.position().distanceTo(c) <= radius)) {
            if (Sight.unseen(watchers, a.getBoundingBox())) {
                victim = a;
                break;
            }
        }
        if (victim == null) {
            return;
        }
        // The pause is re-armed only after a vanishing; if every animal is seen, the check repeats
        // each second.
        session.setTimer("s2_vanish", now + T(VANISH_MIN_SECONDS
                + StoryDirector.RND.nextInt(VANISH_SPREAD_SECONDS + 1)));
        session.setTimer(VANISH_COUNT, session.timer(VANISH_COUNT) + 1);
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).getPath();
        BlockPos pos = victim.blockPosition();
        // The trace must come before discard() because it reads the animal's position and type.
        String trace = trace(level, victim);
        victim.discard();
        Story.probe("animal_vanished", type + " " + pos.toShortString() + " trace=" + trace);
    }

}
