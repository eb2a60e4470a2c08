package me.c356.weraisedamonster.story;

import java.util.UUID;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.registry.ModRegistries;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.phys.Vec3;

/**
 * The creature as the family's pet: a player bonds with it by a right-click and becomes a
 * parent; on the first day it stares at its new parent, moos like a cow and brings its mama a
 * flower; at stage 2 it first echoes a parent's word; at stage 4 it feeds itself on the
 * livestock (or on the animal a parent brings for a FEED_BIG order) and now and then sniffs a
 * parent.
 */
public final class Pet {
    private Pet() {}

    // --- bonding and day one ---------------------------------------------------------------
    /** Flag while the creature stares at the parent it has just bonded with. */
    static final String STARING = "s1_staring";
    static final String STARE_AT = "s1_stare_at";
    static final String STARE_UNTIL = "s1_stare_until";
    static final String STARE_OWNER = "bond";
    static final int STARE_SECONDS = 12;
    /** The stare ends when the parent walks this far off. */
    static final double STARE_AWAY = 8.0;
    /** The flower is handed over only this close. */
    static final double GIFT_NEAR = 4.0;
    /** No cow near for the moo: look again this much later. */
    static final int MOO_RETRY_SECONDS = 30;

    // --- the echo (S2) ----------------------------------------------------------------------
    static final int ECHO_AFTER_SECONDS = 60;
    static final int ECHO_SPREAD_SECONDS = 60;
    static final double ECHO_NEAR = 6.0;

    // --- meals and sniffs (S4) --------------------------------------------------------------
    /** Flag while a meal runs, from the walk to the prey until it has eaten. */
    static final String EATING = "s4_eating";
    static final String PREY = "s4_eat_prey";
    static final String EAT_T0 = "s4_eat_t0";
    static final String BITE = "s4_eat_bite";
    /** Sniffs so far; a count, not a time (see Presence.NON_TIME). */
    static final String SNIFFS = "s4_sniff_count";
    static final String MEAL_OWNER = "meal";
    static final int EAT_FIRST_SECONDS = 180;
    static final int EAT_EVERY_SECONDS = 240;
    static final int EAT_SPREAD_SECONDS = 120;
    static final int EAT_RETRY_SECONDS = 60;
    /** How far it goes for a meal of its own, and how close an animal brought to it must be. */
    static final double HUNT_NEAR = 24.0;
    static final double BROUGHT_NEAR = 6.0;
    /** Walking time before it bites from where it stands, if the prey is within reach by then. */
    static final long REACH_TICKS = 200L;
    static final double REACH_FAR = 4.0;
    /** How long it eats after the bite. */
    static final long EAT_TICKS = 160L;
    static final int SNIFF_FIRST_SECONDS = 90;
    static final int SNIFF_EVERY_SECONDS = 120;
    static final int SNIFF_SPREAD_SECONDS = 60;
    static final int SNIFF_MAX = 3;
    static final double SNIFF_NEAR = 4.0;

    static long T(double seconds) {
        return StoryDirector.T(seconds);
    }

    // =====================================================================
    // Bonding
    // =====================================================================

    /**
     * A player without a role right-clicks the creature in NEST, S1 or S2. If {@link Roles#mayBond}
     * allows it, the player becomes a parent with the next role (the first parent also the
     * favorite), and a bond in NEST moves the story to S1. A refused bond changes nothing and
     * leaves the click unhandled.
     */
    static boolean bond(MinecraftServer server, StorySession s, ServerPlayer p, PodkidyshEntity c) {
        Participant part = s.participant(p.getUUID());
        int parents = s.parents().size();
        if (!Roles.mayBond(s.state, part != null, part != null ? part.role : -1, parents,
                s.nextRole(), MonsterConfig.get().maxPlayers)) {
            Story.probe("bond_refused", p.getGameProfile().name() + " state=" + s.state
                    + (part == null ? " not a participant" : "") + " parents=" + parents);
            return false;
        }
        long now = Story.now(server);
        if (part == null) {
            part = new Participant(p.getUUID(), p.getGameProfile().name());
            s.participants.add(part);
        }
        part.role = s.nextRole();
        if (s.favorite == null) s.favorite = p.getUUID();
        s.setDirty();
        Story.probe("bond", p.getGameProfile().name() + " role=" + part.role + " state=" + s.state);
        WeRaisedAMonsterMod.LOGGER.info("Story: {} bonded with the creature ({}, role {})",
                p.getGameProfile().name(), part.variant(), part.role);
        boolean nest = s.state == StoryState.NEST;
        if (nest) StoryDirector.enter(server, s, StoryState.S1, now);
        ServerLevel level = (ServerLevel) c.level();
        c.getLookControl().setLookAt(p, 30f, 30f);
        ModSounds.at(level, Care.mouth(c), ModSounds.TRILL, 0.9f, 1.4f);
        // The chick leaves the nest staring at its new parent; a bond later on only gets a
        // nuzzle, and none while the creature is busy with something else.
        if (nest || s.state == StoryState.S1 && Egg.free(s, c, now)) {
            stare(server, s, now, c, p);
        } else if (Egg.free(s, c, now)) {
            Care.oneShot(server, c, c.stage() <= 1 ? "nuzzle" : "head_tilt", null);
        }
        return true;
    }

    /** Holds the creature still, facing {@code p}, until tickS1 lets it go. */
    static void stare(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, ServerPlayer p) {
        c.getNavigation().stop();
        c.clearAction();
        c.hold(STARE_OWNER, PodkidyshEntity.Mode.STAY,
                c.level().getGameTime() + T(STARE_SECONDS) + 200L);
        CowWatch.face(c, p.position());
        c.playAction("stare", true);
        s.once(STARING);
        s.ref(STARE_AT, p.getUUID());
        s.setTimer(STARE_UNTIL, now + T(STARE_SECONDS));
        // Only S1 ticks the stare: once the story has left S1, the stare ends when it runs out.
        Scheduler.after(server, T(STARE_SECONDS), () -> {
            if (s.state != StoryState.S1 && s.has(STARING))
                endStare(server, s, c, STARE_OWNER.equals(c.sceneOwner()), "left S1");
        });
    }

    // =====================================================================
    // S1: the stare, the moo and the flower
    // =====================================================================

    static void tickS1(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (c == null) return;
        if (s.has(STARING)) {
            if (now % 5L == 0L) staring(server, s, now, c);
            return;
        }
        if (now % 20L != 0L || !Egg.free(s, c, now)) return;
        // Set on entering S1; each is cleared once it has played.
        if (s.due(StoryKeys.MOO, now)) moo(server, s, now, c);
        else if (s.due(StoryKeys.GIFT_FLOWER, now)) gift(server, s, c);
    }

    static void staring(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        ServerPlayer p = Story.player(server, s.ref(STARE_AT));
        // Another scene, or a restart, took the hold: only the record is dropped.
        if (!STARE_OWNER.equals(c.sceneOwner())) endStare(server, s, c, false, "taken");
        else if (p == null || p.level() != c.level() || c.distanceTo(p) > STARE_AWAY)
            endStare(server, s, c, true, "parent left");
        else if (s.due(STARE_UNTIL, now)) endStare(server, s, c, true, "done");
        else {
            CowWatch.face(c, p.position());
            c.getLookControl().setLookAt(p, 30f, 30f);
        }
    }

    static void endStare(MinecraftServer server, StorySession s, PodkidyshEntity c, boolean ours, String why) {
        ServerPlayer p = Story.player(server, s.ref(STARE_AT));
        s.flags.remove(STARING);
        s.ref(STARE_AT, null);
        s.clearTimer(STARE_UNTIL);
        s.setDirty();
        if (ours) {
            c.clearAction();
            c.release(STARE_OWNER, p != null ? p.getUUID() : s.favorite);
        }
        Story.probe("bond_stare_end", why);
    }

    /** The chick's first moo; once per session, shared with the tension event of that name. */
    static void moo(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (s.has(StoryKeys.MOO) || Tension.moo(server, s, c)) s.clearTimer(StoryKeys.MOO);
        // No cow within earshot yet.
        else s.setTimer(StoryKeys.MOO, now + T(MOO_RETRY_SECONDS));
    }

    /** Once mama is close, the chick presents her the flower; it is bound to her. */
    static void gift(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        ServerPlayer mama = Story.mama(server, s, c.position());
        // The timer stays due until she comes near.
        if (mama == null || mama.level() != c.level() || c.distanceTo(mama) > GIFT_NEAR) return;
        s.clearTimer(StoryKeys.GIFT_FLOWER);
        CowWatch.face(c, mama.position());
        c.getLookControl().setLookAt(mama, 30f, 30f);
        Care.oneShot(server, c, "present", null);
        ModSounds.at((ServerLevel) c.level(), Care.mouth(c), ModSounds.CHIRP, 0.9f, 1.4f);
        Story.give(mama, ModRegistries.GIFT_FLOWER);
        Story.probe("gift_flower", mama.getGameProfile().name());
    }

    // =====================================================================
    // S2: the echo
    // =====================================================================

    /** Once in S2 the creature says a parent's own word back to them, face to face. */
    static void tickS2(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (c == null || now % 20L != 0L || s.has(StoryKeys.ECHO)) return;
        // The first pass only schedules it.
        if (s.timer(StoryKeys.ECHO) < 0) {
            s.setTimer(StoryKeys.ECHO, now + T(ECHO_AFTER_SECONDS
                    + StoryDirector.RND.nextInt(ECHO_SPREAD_SECONDS + 1)));
            return;
        }
        if (!s.due(StoryKeys.ECHO, now) || !Egg.free(s, c, now) || !Beats.free(server, s, now)) return;
        ServerPlayer mama = Story.mama(server, s, c.position());
        if (mama == null || mama.level() != c.level() || c.distanceTo(mama) > ECHO_NEAR) return;
        s.once(StoryKeys.ECHO);
        s.clearTimer(StoryKeys.ECHO);
        Participant part = s.participant(mama.getUUID());
        CowWatch.face(c, mama.position());
        c.getLookControl().setLookAt(mama, 30f, 30f);
        Care.brief(server, c, "mimic_speak", 30L);
        Fx.say(c, part.isMama() ? "s2_echo_mama" : "s2_echo_papa", part);
        Story.probe("s2_echo", mama.getGameProfile().name());
    }

    // =====================================================================
    // S4: meals and sniffs
    // =====================================================================

    static void scheduleS4(StorySession s, long now) {
        s.setTimer(StoryKeys.EAT_NEXT, now + T(EAT_FIRST_SECONDS));
        s.setTimer(StoryKeys.SNIFF_NEXT, now + T(SNIFF_FIRST_SECONDS));
        s.setTimer(SNIFFS, 0);
    }

    static void tickS4(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (s.has(EATING)) {
            if (now % 5L == 0L) meal(server, s, now, c);
            return;
        }
        if (c == null || now % 20L != 0L || !mayEat(s, c, now)) return;
        // An animal brought close during a FEED_BIG order is eaten at once; otherwise it goes
        // hunting on its own schedule, when nothing else is on.
        if (Orders.active(s, Orders.Kind.FEED_BIG)) {
            Animal a = prey(s, c, BROUGHT_NEAR);
            if (a != null) startMeal(s, now, c, a, "brought");
            return;
        }
        if (Orders.current(s) != null) return;
        if (s.due(StoryKeys.EAT_NEXT, now) && Beats.free(server, s, now)) {
            Animal a = prey(s, c, HUNT_NEAR);
            if (a != null) startMeal(s, now, c, a, "own");
            else s.setTimer(StoryKeys.EAT_NEXT, now + T(EAT_RETRY_SECONDS));
            return;
        }
        sniff(server, s, now, c);
    }

    /** Nothing else holds her: following, not asleep, carrying, counting or watching the trap. */
    static boolean mayEat(StorySession s, PodkidyshEntity c, long now) {
        return c.mode() == PodkidyshEntity.Mode.FOLLOW && !c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)
                && !Care.storyAction(c, now) && !SleepWindow.active(s) && !CarryPlayer.active(s)
                && !FamilyCount.active(s) && !s.has("trap_sabotage");
    }

    /** The nearest living livestock within {@code radius} that the story may take. */
    static Animal prey(StorySession s, PodkidyshEntity c, double radius) {
        Animal best = null;
        double bd = Double.MAX_VALUE;
        for (Animal a : c.level().getEntitiesOfClass(Animal.class, c.getBoundingBox().inflate(radius),
                a -> a.isAlive() && Story.farmAnimal(a) && !Story.spared(a, s.dog) && !a.isVehicle())) {
            double d = a.distanceToSqr(c);
            if (d < bd && d <= radius * radius) {
                best = a;
                bd = d;
            }
        }
        return best;
    }

    /** Freezes the prey and sends her to it; {@link #meal} takes it from there. */
    static void startMeal(StorySession s, long now, PodkidyshEntity c, Animal prey, String why) {
        s.once(EATING);
        s.ref(PREY, prey.getUUID());
        s.setTimer(EAT_T0, now);
        s.clearTimer(BITE);
        // Frozen like the silenced animals, so Fx.endSilence can let it go as well.
        prey.setNoAi(true);
        prey.addTag(Fx.SILENCED_TAG);
        prey.getNavigation().stop();
        c.clearAction();
        c.goTo(MEAL_OWNER, prey.position(), 1.2, x -> { }, c.level().getGameTime() + REACH_TICKS + 600L);
        Tension.sceneStarted(s, now);
        Story.probe("s4_meal", why + " " + type(prey) + String.format(java.util.Locale.ROOT,
                " dist=%.1f", c.distanceTo(prey)));
    }

    /** The running meal, every 5 ticks: the walk, the bite, the eating and the end. */
    static void meal(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // Without its hold (another scene, a restart) the meal is over.
        if (c == null || !MEAL_OWNER.equals(c.sceneOwner())) {
            cancelEating(server, s, c);
            return;
        }
        ServerLevel level = (ServerLevel) c.level();
        long bite = s.timer(BITE);
        if (bite >= 0) {
            if (now - bite >= EAT_TICKS) {
                finishMeal(server, s, now, c);
            } else if ((now - bite) % 40L == 0L) {
                ModSounds.at(level, Care.mouth(c), ModSounds.CHEW, 1.0f, 0.8f);
            }
            return;
        }
        UUID id = s.ref(PREY);
        Animal prey = id != null && level.getEntity(id) instanceof Animal a && a.isAlive() ? a : null;
        double d = prey == null ? Double.MAX_VALUE : c.distanceTo(prey);
        boolean late = now - s.timer(EAT_T0) >= REACH_TICKS;
        if (prey == null || late && d > REACH_FAR) {
            cancelEating(server, s, c);
            toMama(server, s, c);
            return;
        }
        if (d <= (c.getBbWidth() + prey.getBbWidth()) / 2 + 1.5 || late) {
            bite(server, s, now, c, prey);
        } else if (now % 20L == 0L) {
            c.goTo(MEAL_OWNER, prey.position(), 1.2, x -> { }, level.getGameTime() + REACH_TICKS + 600L);
        }
    }

    /** The kill: the prey is torn apart where it stands and she settles down to eat. */
    static void bite(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, Animal prey) {
        ServerLevel level = (ServerLevel) c.level();
        c.getNavigation().stop();
        c.hold(MEAL_OWNER, PodkidyshEntity.Mode.STAY, level.getGameTime() + EAT_TICKS + 200L);
        CowWatch.face(c, prey.position());
        c.playAction("eat_animal", false);
        Vec3 at = prey.position().add(0, prey.getBbHeight() * 0.6, 0);
        ModSounds.at(level, at, ModSounds.CRUNCH, 1.6f, 0.8f);
        String what = type(prey);
        String trace = Jealousy.trace(level, prey);
        Gore.corpseOf(server, level, prey);
        prey.discard();
        // Blood on the beak (flag 1) until the morning clears it.
        c.setFlag(PodkidyshEntity.FLAG_BLOOD, true);
        s.setTimer(BITE, now);
        s.ref(PREY, null);
        // An animal brought for the order is the big feed it asked for.
        Orders.done(server, s, Orders.Kind.FEED_BIG, now);
        Story.probe("s4_meal_bite", what + " trace=" + trace);
    }

    static void finishMeal(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        clearMeal(s);
        s.setTimer(StoryKeys.EAT_NEXT, now + T(EAT_EVERY_SECONDS
                + StoryDirector.RND.nextInt(EAT_SPREAD_SECONDS + 1)));
        c.clearAction();
        ModSounds.at((ServerLevel) c.level(), Care.mouth(c), ModSounds.GULP, 1.0f, 0.8f);
        toMama(server, s, c);
        Care.ateSelf(server, s, c, now);
        // Full bellies make animals doze.
        SleepWindow.afterMeal(server, s, now);
        Story.probe("s4_meal_done", "");
    }

    /**
     * Ends a meal before it is over: the prey, if still alive, is let go, and the next meal is
     * tried later. The creature is only let go if the meal still holds it; callers take it over
     * next. A null creature only clears the record.
     */
    static void cancelEating(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        if (!s.has(EATING)) return;
        UUID id = s.ref(PREY);
        if (id != null && Story.level(server).getEntity(id) instanceof Animal a && a.removeTag(Fx.SILENCED_TAG)) {
            a.setNoAi(false);
        }
        clearMeal(s);
        s.setTimer(StoryKeys.EAT_NEXT, Story.now(server) + T(EAT_RETRY_SECONDS));
        if (c != null && MEAL_OWNER.equals(c.sceneOwner())) {
            c.clearAction();
            c.release(MEAL_OWNER);
        }
        Story.probe("s4_meal_cancel", "");
    }

    static void clearMeal(StorySession s) {
        s.flags.remove(EATING);
        s.ref(PREY, null);
        s.clearTimer(EAT_T0);
        s.clearTimer(BITE);
        s.setDirty();
    }

    static void toMama(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        ServerPlayer m = Story.mama(server, s, c.position());
        c.releaseOrFollow(MEAL_OWNER, m != null ? m.getUUID() : s.favorite);
    }

    static String type(Animal a) {
        return net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(a.getType()).getPath();
    }

    /** The SMELL beat: she stops by a parent, sniffs and says she smells them. */
    static void sniff(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (s.timer(SNIFFS) >= SNIFF_MAX || !s.due(StoryKeys.SNIFF_NEXT, now)) return;
        ServerPlayer p = Beats.nearestParent(server, s, c);
        if (p == null || c.distanceTo(p) > SNIFF_NEAR || !Beats.ready(server, s, now, Beat.SMELL)) return;
        Beats.began(s, Beat.SMELL, now);
        c.getNavigation().stop();
        c.holdStill(40);
        CowWatch.face(c, p.position());
        c.getLookControl().setLookAt(p, 30f, 30f);
        Care.oneShot(server, c, "sniff", null);
        ModSounds.at((ServerLevel) c.level(), Care.mouth(c), ModSounds.SNIFF, 1.0f, 0.8f);
        Fx.say(c, "s4_smell", s.participant(p.getUUID()));
        smelled(s, now);
        Story.probe("s4_sniff", p.getGameProfile().name() + " n=" + s.timer(SNIFFS));
    }

    /** A parent has been smelled (here or by the family count): one more sniff, and the next later. */
    static void smelled(StorySession s, long now) {
        s.setTimer(SNIFFS, Math.max(0L, s.timer(SNIFFS)) + 1);
        s.setTimer(StoryKeys.SNIFF_NEXT, now + T(SNIFF_EVERY_SECONDS
                + StoryDirector.RND.nextInt(SNIFF_SPREAD_SECONDS + 1)));
    }
}
