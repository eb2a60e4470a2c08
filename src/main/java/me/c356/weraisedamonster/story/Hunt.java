package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.MimicEntity;
import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.registry.ModRegistries;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The last transformation (scene 4 into 5) and the hunt: he chases the parents,
 * sniffs out their trail, smashes doors in his way and eats whoever he catches.
 */
public final class Hunt {
    private Hunt() {}

    /** Timer: how long the transformation still waits for unplayed scene-4 scenes. */
    static final String TRANSFORM_WAIT = "transform_scenes_wait";
    /**
     * Flags mark each played beat. TF_GROW, TF_PETAL, TF_ROAR and TF_DONE are timers that say when
     * each beat is due.
     */
    static final String TF_SAID = "tf_said";
    static final String TF_GROW = "tf_grow";
    static final String TF_GROWN = "tf_grown";
    static final String TF_PETAL = "tf_petal";
    static final String TF_PETALED = "tf_petaled";
    static final String TF_ROAR = "tf_roar";
    static final String TF_ROARED = "tf_roared";
    static final String TF_DONE = "tf_done";
    static final String TF_OVER = "tf_over";
    /** Skip the walk to mama and speak at once. */
    static final String TF_HURRY = "tf_hurry";
    /** He was invisible and seen when the transformation began, so he waits to emerge. */
    static final String TF_HIDDEN = "tf_hidden";
    /** When he started waiting hidden; see {@link #TF_HIDDEN_MAX}. */
    static final String TF_HIDDEN_SINCE = "tf_hidden_since";
    /** After this long hidden he is put next to mama anyway. */
    static final long TF_HIDDEN_MAX = 1200L;

    /** Longest walk to mama before he speaks anyway. */
    static final long TF_WALK = 160L;
    /** How far from mama he stops to speak. */
    static final double TF_DISTANCE = 6.0;
    /** Pause between speaking and growing. */
    static final long TF_PAUSE = 60L;
    static final double ARRIVED = 1.7;

    /** When he last saw his target. */
    static final String SEEN_AT = "hunt_seen_at";

    /** Where his target was last seen. */
    static final String TRACE = "hunt_trace";
    /** Sniff in progress until this time. */
    static final String SNIFF_UNTIL = "hunt_sniff_until";
    /**
     * Set once he has sniffed at the current trace. Cleared when the target is seen again or
     * changes.
     */
    static final String SNIFFED = "hunt_sniffed";

    /** Door he is swiping at. */
    static final String DOOR = "hunt_door";
    /** When the swiped door breaks. */
    static final String DOOR_AT = "hunt_door_at";
    /** Since when a seen target has stood within near reach without being grabbed. */
    static final String NEAR_SINCE = "hunt_near_since";
    /** Door he has smashed and now guards. */
    static final String GAP = "hunt_gap";
    /** How long he keeps guarding the gap. */
    static final String GAP_UNTIL = "hunt_gap_until";
    /** Axis of the smashed door: 0 = facing along X, 1 = along Z. */
    static final String GAP_AXIS = "hunt_gap_axis";

    /** Start of the eat sequence. */
    static final String EAT_T0 = "hunt_eat_t0";
    /** Next step of the eat sequence, an index into {@link #EAT_AT}. */
    static final String EAT_STEP = "hunt_eat_step";
    /** Since when he has been unloaded while eating. */
    static final String EAT_LOST = "hunt_eat_lost";

	/** The call from the hay has been handled and is not repeated while the caller stays there. */
	static final String CALL_BLOCKED = "hunt_call_blocked";

    static final double SPEED = 1.1;
	/**
	 * Beyond this, or in another level, he does not chase but teleports behind the target when
	 * unseen.
	 */
	static final double FAR = 48.0;

    // ------------------------------------------------------------------- death titles

    public static final String DEATH_KEY_MAMA = "weraisedamonster.death.eaten.mama";
    public static final String DEATH_KEY_PAPA = "weraisedamonster.death.eaten.papa";

	/** Ticks after the grab at which each step of the eat sequence plays. */
	static final int[] EAT_AT = {20, 26, 42, 50, 58, 74, 86};

    // ------------------------------------------------------------------- count from the dark

    /** Set when the transformation hands over to the hunt; makes the hunt open with the count. */
    static final String INTRO = "hunt_intro";
    /** While this timer is set the hunt is still counting; ask {@link #counting}. */
    static final String COUNT_UNTIL = "hunt_count_until";
    /** The count line has been spoken. */
    static final String COUNT_SAID = "hunt_count_said";
    /** Length of the count. */
    static final long COUNT_TICKS = 240L;
    /** How far into the count his voice comes. */
    static final long COUNT_VOICE_AFTER = 40L;
    static final double COUNT_DISTANCE = 30.0;

    /** Flag prefix for players locked out after being eaten. */
    static final String LOCKED = "eaten_locked:";

	/**
	 * A negative timer means unset.
	 */
	public static boolean counting(StorySession s) {
		return s.timer(COUNT_UNTIL) >= 0;
	}

	/**
	 * Turns a setting in seconds into ticks through MonsterConfig.ticks.
	 */
	static long T(double s) {
		return MonsterConfig.ticks(s);
	}

    /** Forget the trail and the sniff. */
    static void forgetTrail(StorySession s) {
        s.clearTimer(SEEN_AT);
        s.clearTimer(NEAR_SINCE);
        s.clearTimer(SNIFF_UNTIL);
        s.flags.remove(SNIFFED);
        s.places.remove(TRACE);
        s.setDirty();
    }

    // ------------------------------------------------------------------- clean-up

    /** Clears the finale state of every stage at or after the one being returned to. */
	static void clearFinale(ServerLevel level, StorySession s, StoryState target) {
		// Each check also holds for every earlier target, so returning to an earlier stage clears
		// all later finale state.
		if (target.ordinal() < StoryState.RITUAL.ordinal()) {
			if (s.has("ritual_lit")) {
                for (int n = 1; n <= 3; n++) {
                    s.flags.remove("molt_shell_" + n);
					s.flags.remove("molt_cleared_" + n);
                }
            }
            BlockPos center = s.place("ritual_center");
            if (center != null) Ritual.tagGlow(level, center, false);
            { for (String k : List.of("ritual_ready", "ritual_lit", "finale_dawn", CALL_BLOCKED)) s.flags.remove(k); }
            s.clearTimer("ritual_t0");
            s.places.remove("ritual_center");
		}
        if (target.ordinal() < StoryState.HUNT.ordinal()) {
            for (String k : List.of("hunt_dawn", "hunt_fallback", SEEN_AT, SNIFF_UNTIL, DOOR_AT, NEAR_SINCE, GAP_UNTIL, EAT_T0, EAT_STEP, EAT_LOST)) s.clearTimer(k);
            s.flags.remove("hunt_over");
            // Returning to before the hunt makes every parent huntable again.
            for (Participant p : s.participants) { p.eaten = false; s.flags.remove(LOCKED + p.uuid); }
            s.ref("hunt_target", null);
            s.ref("hunt_victim", null);
            s.places.remove("hunt_end");
        }
        if (target.ordinal() < StoryState.TRANSFORM.ordinal()) {
            s.clearTimer("s4_transform_at");
            for (String k : List.of(TF_SAID, TF_GROWN, TF_PETALED, TF_ROARED, TF_OVER, TF_HURRY)) s.flags.remove(k);
		}
        s.setDirty();
	}

	// ------------------------------------------------------------------- 4 -> 5

	static void checkTransform(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
		// Runs once a second and only in scene 4.
		if (now % 20 != 0 || s.state != StoryState.S4) return;
		ServerLevel level = Story.level(server);
		if (StoryTime.isDay(level)) s.once("s4_day_seen");
		// The fallback time is computed once and kept.
		if (s.timer("s4_transform_at") < 0) s.setTimer("s4_transform_at", FinaleRules.fallbackAt(now, StoryTime.dayTime(level), MonsterConfig.get().pacingScale, MonsterConfig.get().transformFallbackSeconds, Beats.testOff ? 1.0 : MonsterConfig.get().dayLengthFactor));
		if (!FinaleRules.transformDue(StoryTime.isSunset(level), s.has("s4_day_seen"), now, s.timer("s4_transform_at"))) return;

		// Unplayed scene-4 scenes hold the transformation back for a while.
		if (!Scares.testPaused) {
            List<String> missing = MustPlay.s4Missing(s);
            // The grace for unplayed scenes starts on the first check after the transformation
            // became due, and is set only once.
            if (s.timer(TRANSFORM_WAIT) < 0) s.setTimer(TRANSFORM_WAIT, now + MonsterConfig.ticks(480));
            // Unplayed scenes hold it back only until TRANSFORM_WAIT runs out.
            if (!missing.isEmpty() && !s.due(TRANSFORM_WAIT, now)) { if (s.once("transform_waits_scenes")) Story.probe("transform_waits", "scenes " + missing); return; }
        }
		PodkidyshEntity c2 = c;
		// The wait is probed only when the beats are not ready. A missing creature or mama, or an
		// unfinished pause, returns silently.
		if (c2 == null || Story.mama(server, s, c2.position()) == null || !Beats.stageReady(s) || !Beats.pauseOver(s, now)) { if (!Beats.stageReady(s) && s.once("transform_waits_beats")) Story.probe("transform_waits", "beats tier=" + BeatRules.currentTier(4, Beats.done(s))); return; }
		StoryDirector.enter(server, s, StoryState.TRANSFORM, now);
	}

	static void beginTransform(MinecraftServer server, StorySession s, long now) {
		for (String k : List.of(TF_SAID, TF_GROWN, TF_PETALED, TF_ROARED, TF_OVER, TF_HURRY, TF_HIDDEN)) s.flags.remove(k);
        for (String k : List.of(TF_GROW, TF_PETAL, TF_ROAR, "tf_done", TF_HIDDEN_SINCE)) s.clearTimer(k);
        Trap.end(s);
        // Remove every copy of him in all levels.
        int copies = 0;
        // Copies in every level are removed, not only in his own.
        for (ServerLevel l : server.getAllLevels()) {
            for (MimicEntity m : l.getEntities(ModRegistries.MIMIC, e -> true)) {
				m.discard();
				copies++;
			}
        }
        if (copies > 0) s.once("bed_copy_gone");
		PodkidyshEntity c = Story.creature(server, s);
		Pet.cancelEating(server, s, c);
		if (c == null) return;
		boolean hidden = c.hasFlag(PodkidyshEntity.FLAG_HIDDEN);
		c.clearAction();
		if (!hidden) c.hold("hunt", PodkidyshEntity.Mode.STAY);
		ServerPlayer mama = Story.mama(server, s, c.position());
		String from = "near";
		// He is moved only if he has flag 4, is in another level than mama, or is more than 24
		// blocks from her.
		if (mama != null && (hidden || c.level() != mama.level() || c.distanceTo(mama) > 24)) {
			// Far from mama or hidden: move him closer, but only where nobody sees it happen.
			ServerLevel ml = mama.level();
			boolean unseenHere = hidden || Sight.unseen(((ServerLevel) c.level()).players(), c.getBoundingBox());
			// An unseen spot is searched only in mama's level and only when nobody sees him where
			// he stands. The bearing points at his current position, so he moves the least.
			Vec3 spot = c.level() != ml ? null : unseenHere ? unseenSpot(ml, c, mama.position(), 14, 18, c.position()) : null;
            if (!unseenHere) from = "seen";
            else if (spot != null) {
                c.teleportTo(spot.x, spot.y, spot.z);
				from = "unseen";
            }
            else if (c.level() == ml && teleportBehind(ml, c, mama, 16)) from = "behind";
            else from = "stays";
        }
        // Flagged and still seen where he stands: the transformation waits for emergeForTransform.
        if (hidden && "stays".equals(from) && !Sight.unseen(((ServerLevel) c.level()).players(), c.getBoundingBox())) { s.once(TF_HIDDEN); s.setTimer(TF_HIDDEN_SINCE, now); from = "hidden"; }
        else if (c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) c.hold("hunt", PodkidyshEntity.Mode.STAY);
        Story.probe("transform_start", "hidden=" + hidden + " from=" + from + " copies=" + copies);
		WeRaisedAMonsterMod.LOGGER.info("Story: the last transformation (sunset of day 3)");
	}

	static void tickTransform(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
		if (c == null) return;
		ServerLevel level = (ServerLevel) c.level();
		ServerPlayer mama = Story.mama(server, s, c.position());

		if (s.has(TF_HIDDEN) && !emergeForTransform(s, now, c, mama)) return;

		if (!s.has(TF_SAID)) {
			// Walk up to mama first; nothing grows until he has spoken.
			long t = now - s.stateTick;
			Vec3 spot = mama == null || mama.level() != c.level() ? null : spotNear(level, mama, c, TF_DISTANCE);
			// He keeps walking only while all of these hold: more than 7.7 from mama, more than
			// 1.7 from the spot, under TF_WALK ticks, and not hurried. Otherwise he speaks where
			// he is.
			if (spot != null && c.distanceTo(mama) > TF_DISTANCE + 1.7 && Math.hypot(spot.x - c.getX(), spot.z - c.getZ()) > 1.7 && t < TF_WALK && !s.has(TF_HURRY)) {
				// goTo is reissued only when the spot has drifted more than 2 blocks, so he is not
				// re-pathed every tick.
				if (c.mode() != PodkidyshEntity.Mode.GOTO || c.moveTarget() == null || c.moveTarget().distanceTo(spot) > 2) c.goTo("hunt", spot, 1.0, x -> {});
				return;
			}
			s.once(TF_SAID);
			c.hold("hunt", PodkidyshEntity.Mode.STAY);
			c.clearAction();
			if (mama != null) c.lookAt(EntityAnchorArgument.Anchor.EYES, mama.getEyePosition());
			c.playAction("stare", true);
			Fx.say(c, "s4_cant", mama != null ? s.participant(mama.getUUID()) : s.participant(s.favorite));
			ModSounds.at(level, c.position().add(0, 2, 0), ModSounds.BREATH, 1.5F, 0.7F);
			s.setTimer(TF_GROW, now + TF_PAUSE);
			Story.probe("transform_cant", String.format(Locale.ROOT, "d=%.1f", mama != null ? c.distanceTo(mama) : -1f));
			return;
		}
		if (c.mode() != PodkidyshEntity.Mode.STAY) c.hold("hunt", PodkidyshEntity.Mode.STAY);
		if (mama != null && now % 10 == 0 && mama.level() == c.level()) c.getLookControl().setLookAt(mama, 30, 30);

		if (s.due(TF_GROW, now) && s.once(TF_GROWN)) {
			c.setStage(5);
			c.playAction("emerge", false);
			Vec3 mid = c.position().add(0, 1.6, 0);
			ModSounds.at(level, mid, ModSounds.BOOM, 3.0F, 0.8F);
			ModSounds.at(level, mid, ModSounds.MOLT, 2.0F, 0.6F);
			level.sendParticles(ParticleTypes.POOF, true, true, mid.x, mid.y, mid.z, 40, 0.8, 1.2, 0.8, 0.06);
			level.sendParticles(new DustParticleOptions(0x6A6070, 1.4F), true, true, mid.x, mid.y + 0.5, mid.z, 50, 1.0, 1.5, 1.0, 0.1);
			Fx.screen(near(level, c.position(), 32), "shake", 1.6F, 1.2F);
			// Each beat waits for the previous clip to finish.
			s.setTimer(TF_PETAL, now + Care.clipTicks(c, "emerge"));
			Story.probe("transform_emerge", "stage=" + c.stage());
		}
		if (s.due(TF_PETAL, now) && s.once(TF_PETALED)) {
			c.playAction("petal_open", false);
			ModSounds.at(level, c.position().add(0, 3.0, 0), ModSounds.CRUNCH, 2.0F, 0.5F);
			s.setTimer(TF_ROAR, now + Care.clipTicks(c, "petal_open"));
			Story.probe("transform_petal", "");
		}
		if (s.due(TF_ROAR, now) && s.once(TF_ROARED)) {
			c.playAction("roar", false);
			Vec3 mouth = c.position().add(0, c.getBbHeight() * 0.85, 0);
			ModSounds.at(level, mouth, ModSounds.ROAR, 5.0F, 0.7F);
			ModSounds.at(level, mouth, ModSounds.BOOM, 4.0F, 0.6F);
			List<ServerPlayer> ps = near(level, c.position(), 32);
			Fx.screen(ps, "shake", 2.5F, 2.0F);
			Fx.silence(server, near(level, c.position(), 64), mouth, 60);
			s.setTimer(TF_DONE, now + Care.clipTicks(c, "roar"));
			Story.probe("transform_roar", "shaken=" + ps.size());
		}
		// Each beat is chained to the length of the previous clip, so the hunt starts only when
		// the roar clip has ended.
		if (s.due(TF_DONE, now) && s.once(TF_OVER)) {
			c.clearAction();
			s.once(INTRO);
			StoryDirector.enter(server, s, StoryState.HUNT, now);
		}
	}

	/**
	 * Brings him back out while he is hidden for the transformation: to an unseen spot
	 * near mama, behind her, where he stands if nobody sees him, or next to her after
	 * {@link #TF_HIDDEN_MAX}.
	 *
	 * @return true once he is out and the transformation may go on.
	 */
	static boolean emergeForTransform(StorySession s, long now, PodkidyshEntity c, ServerPlayer mama) {
		if (!c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) {
            s.flags.remove(TF_HIDDEN);
			return true;
		}
		// The emergence is tried once a second and never without mama.
		if (now % 20 != 0 || mama == null) return false;
		ServerLevel ml = mama.level();
		String how = null;
		Vec3 spot = c.level() != ml
				? null
				: unseenSpot(ml, c, mama.position(), 14, 24, c.position());
		if (spot != null) { c.teleportTo(spot.x, spot.y, spot.z); how = "unseen spot"; }
		else if (c.level() == ml && teleportBehind(ml, c, mama, 16)) how = "behind";
		else if (Sight.unseen(((ServerLevel) c.level()).players(), c.getBoundingBox())) how = "unseen here";
		else if (s.timer(TF_HIDDEN_SINCE) >= 0 && now - s.timer(TF_HIDDEN_SINCE) > TF_HIDDEN_MAX) {
			// The time-out is counted only when TF_HIDDEN_SINCE was set.
			c.teleportNear(mama, false);
			how = "timeout";
		}
		if (how == null) return false;
		s.flags.remove(TF_HIDDEN);
		s.clearTimer(TF_HIDDEN_SINCE);
		c.hold("hunt", PodkidyshEntity.Mode.STAY);
		// Resetting stateTick restarts the TF_WALK window in tickTransform, so the walk to mama
		// counts from when he came out.
		s.stateTick = now;
		s.setDirty();
		Story.probe("transform_emerge_hidden", how);
		return true;
	}

	/** Skips the rest of the transformation, grows him at once and starts the hunt. */
	static String finishTransform(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
		boolean roared = s.has(TF_ROARED);
		// All beats are marked done, so tickTransform plays none of them again.
		for (String k : List.of(TF_SAID, TF_GROWN, TF_PETALED, TF_ROARED, TF_OVER)) s.once(k);
		for (String k : List.of(TF_GROW, TF_PETAL, TF_ROAR, "tf_done", TF_HIDDEN_SINCE)) s.clearTimer(k);
		s.flags.remove(TF_HIDDEN);
		c.setStage(5);
		c.clearAction();
		if (!c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) c.hold("hunt", PodkidyshEntity.Mode.STAY);

		ServerPlayer mama = Story.mama(server, s, c.position());
		String moved = "";
		// He is moved away only if he is within 12 blocks of mama in her level: first behind her,
		// else to a ring of 16 to 24 blocks starting at the bearing one block behind her.
		if (mama != null && mama.level() == c.level() && c.distanceTo(mama) < 12) {
			ServerLevel level = (ServerLevel) c.level();
			Vec3 spot = null;
			if (teleportBehind(level, c, mama, 18)) moved = ", moved behind";
			else if ((spot = unseenSpot(level, c, mama.position(), 16, 24, mama.position().subtract(mama.getLookAngle()))) != null) {
				c.teleportTo(spot.x, spot.y, spot.z);
				moved = ", moved out of sight";
			}
		}
		s.once(INTRO);
		StoryDirector.enter(server, s, StoryState.HUNT, now);
		return "transform finished: stage 5, hunt (roared before: " + roared + moved + ")";
	}

	/**
	 * The count that opens the hunt. When his voice is due he moves to a spot out of sight
	 * behind the nearest huntable parent, then speaks the count; if no such spot is found he
	 * waits until shortly before the count ends and speaks from where he stands.
	 */
	static void countFromDark(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
		ServerLevel level = (ServerLevel) c.level();

		// The voice is due COUNT_VOICE_AFTER into the count. A count started at 1000 ends at 1240,
		// and his voice is due from 1040.
		if (!s.has(COUNT_SAID) && now >= s.timer(COUNT_UNTIL) - COUNT_TICKS + COUNT_VOICE_AFTER) {
			List<ServerPlayer> alive = new ArrayList<>(Story.onlineParents(server, s));
			alive.removeIf(p -> !p.isAlive() || p.isSpectator() || !Roles.huntable(s.participant(p.getUUID())));
			ServerPlayer near = Story.nearest(alive, c.position());
			String moved = "stays";
			if (near != null && near.level() == level) {
				Vec3 from = near.position().subtract(near.getLookAngle().scale(10));
				// The ring of 26 to 34 blocks around the parent is searched starting from the
				// bearing of a point 10 blocks behind their gaze.
				Vec3 spot = unseenSpot(level, c, near.position(), 26, 34, from);
                // Without a hidden spot this returns and retries every tick until 60 ticks before
                // the end (1180 in the example), then speaks from where he stands.
                if (spot == null && now < s.timer(COUNT_UNTIL) - 60) return;
                if (spot != null) {
					c.teleportTo(spot.x, spot.y, spot.z);
					moved = "moved"; c.setFlag(PodkidyshEntity.FLAG_HIDDEN, false);
				}
            }

            s.once(COUNT_SAID);
			c.clearAction();
			// He holds still until COUNT_TICKS + COUNT_VOICE_AFTER past the moment he speaks,
			// which outlasts the count itself.
			c.hold("hunt", PodkidyshEntity.Mode.STAY, level.getGameTime() + COUNT_TICKS + COUNT_VOICE_AFTER);
			if (near != null) CowWatch.face(c, near.position());
			Fx.sayAt(level, c.getEyePosition(), "s5_hunt_count", near != null ? s.participant(near.getUUID()) : null, null, 5, 0);
			ModSounds.at(level, c.getEyePosition(), ModSounds.BREATH, 3.0F, 0.5F);
			Story.probe("hunt_count", String.format(Locale.ROOT, "%s, %.1f blocks from %s, seen=%b", moved, near != null ? c.distanceTo(near) : -1f, near != null ? near.getGameProfile().name() : "-", !Sight.unseen(level.players(), c.getBoundingBox())));
        }
        // Clearing the timer ends counting(), so the next tick runs the chase.
        if (now >= s.timer(COUNT_UNTIL)) { s.clearTimer(COUNT_UNTIL); Story.probe("hunt_count_done", ""); }
	}

	/** Makes the transformation beat that is waiting happen now. */
	static void hurryTransform(StorySession s, long now) {
		// Before he has spoken, hurrying only cuts the walk. After that, the first beat not yet
		// played is made due now.
		if (!s.has(TF_SAID)) { s.once(TF_HURRY); return; }
		for (String[] k : new String[][] {{TF_GROW, TF_GROWN}, {TF_PETAL, TF_PETALED}, {TF_ROAR, TF_ROARED}, {"tf_done", TF_OVER}}) {
			if (!s.has(k[1])) { s.setTimer(k[0], now); return; }
		}
	}

	static Vec3 spotNear(ServerLevel level, ServerPlayer mama, PodkidyshEntity c, double dist) {
		Vec3 d = c.position().subtract(mama.position()).multiply(1, 0, 1);
		// Horizontal direction from mama to him. If they stand at the same spot, her gaze is used;
		// if that is vertical, +X.
		if (d.lengthSqr() < 0.0001) d = mama.getLookAngle().multiply(1, 0, 1);
		d = d.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0) : d.normalize();
		Vec3 at = mama.position().add(d.scale(dist));
		BlockPos g = Story.ground(level, at.x, at.z);
		return new Vec3(at.x, g.getY(), at.z);
	}

	/**
	 * A spot between {@code min} and {@code max} from {@code center} where he fits and no
	 * player can see him, searched outward from the bearing towards {@code from}.
	 */
	static Vec3 unseenSpot(ServerLevel level, PodkidyshEntity c, Vec3 center, double min, double max, Vec3 from) {
		List<ServerPlayer> watchers = new ArrayList<>(level.players());
		Vec3 d = from.subtract(center).multiply(1, 0, 1);
		double base = d.lengthSqr() < 0.0001 ? 0 : Math.atan2(d.z, d.x);
		// Three rings (min, middle, max) with 24 bearings each. The bearings run 0, -15, +15, -30,
		// +30 … degrees around the bearing towards `from`, ending at -180 on k = 23, so the whole
		// circle is tried nearest-first before moving out a ring.
		for (double r : new double[] {min, (min + max) / 2, max})
			for (int k = 0; k < 24; k++) {
                // Alternate left and right of the bearing in 15 degree steps.
				double a = base + (k % 2 == 0 ? 1 : -1) * ((k + 1) / 2) * 0.2617993877991494;
				BlockPos g = Story.ground(level, center.x + Math.cos(a) * r, center.z + Math.sin(a) * r);
                // Spots more than 4 blocks above or below the center are rejected, so he does not
                // appear on roofs or in pits.
                if (Math.abs(g.getY() - center.y) > 4) continue;
                if (!fits(level, c, g)) continue;
				Vec3 at = new Vec3(g.getX() + 0.5, g.getY(), g.getZ() + 0.5);
				if (Sight.unseen(watchers, c.getDimensions(c.getPose()).makeBoundingBox(at))) return at;
			}
		return null;
	}

	static boolean fits(ServerLevel level, PodkidyshEntity c, BlockPos g) { return fits(level, c, g, true); }

	/**
	 * Whether he can stand at {@code g}: sturdy ground below, no collision, no liquid.
	 *
	 * @param natural also require the ground below to be natural
	 */
	static boolean fits(ServerLevel level, PodkidyshEntity c, BlockPos g, boolean natural) {
		AABB box = c.getDimensions(c.getPose()).makeBoundingBox(new Vec3(g.getX() + 0.5, g.getY(), g.getZ() + 0.5));
		BlockState below = level.getBlockState(g.below());
		return below.isFaceSturdy(level, g.below(), Direction.UP)
				&& (!natural || SiteFinder.naturalGround(below))
				&& level.noCollision(c, box)
				&& !level.containsAnyLiquid(box);
	}

	static List<ServerPlayer> near(ServerLevel level, Vec3 at, double r) {
		List<ServerPlayer> out = new ArrayList<>();
		// Squared distances avoid a square root; the radius is inclusive.
		for (ServerPlayer p : level.players()) if (p.position().distanceToSqr(at) <= r * r) out.add(p);
		return out;
	}

	// ------------------------------------------------------------------- the hunt

	static void beginHunt(MinecraftServer server, StorySession s, long now) {
        ServerLevel level = Story.level(server);
		// Both deadlines are set only if unset, so re-entering the hunt keeps the existing dawn
		// and fallback.
		if (s.timer("hunt_dawn") < 0) s.setTimer("hunt_dawn", FinaleRules.dawnAt(level.getOverworldClockTime()));
        if (s.timer("hunt_fallback") < 0) s.setTimer("hunt_fallback", now + T(MonsterConfig.get().huntFallbackSeconds));
        for (String k : List.of(SEEN_AT, SNIFF_UNTIL, DOOR_AT, EAT_T0, EAT_STEP, NEAR_SINCE, GAP_UNTIL)) s.clearTimer(k);
        s.flags.remove(SNIFFED);
		s.places.remove(TRACE);
		s.places.remove(DOOR);
		s.places.remove(GAP);
		s.ref("hunt_victim", null);
		s.ref("hunt_target", null);
		// Coming from the transformation, the hunt opens with the count.
		if (s.flags.remove(INTRO)) { s.setTimer(COUNT_UNTIL, now + COUNT_TICKS); s.flags.remove(COUNT_SAID); }
        PodkidyshEntity c = Story.creature(server, s);
        if (c != null) {
			if (c.stage() != 5) c.setStage(5);
            c.setFlag(PodkidyshEntity.FLAG_BURNING, false);
            c.clearAction();
            c.hold("hunt", PodkidyshEntity.Mode.STAY);
        }
        Story.probe("hunt_start", "dawn_in=" + (s.timer("hunt_dawn") - level.getOverworldClockTime()));
	}

	/** Whether the dawn that ends the hunt has come, during the hunt or an unlit ritual. */
    static boolean dawnPassed(MinecraftServer server, StorySession s) {
        // Unlit ritual counts too, so dawn can still end things after the hunt.
        long dawn = s.timer("hunt_dawn");
        return dawn >= 0
             && (s.state == StoryState.HUNT || (s.state == StoryState.RITUAL && !s.has("ritual_lit")))
             && Story.level(server).getOverworldClockTime() >= dawn;
    }

    /** Someone is being eaten. */
    public static boolean eating(StorySession s) { return s.ref("hunt_victim") != null; }

	static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
		ServerLevel level = Story.level(server);

		if (eating(s)) {
			if (c != null) { s.clearTimer(EAT_LOST); tickEat(server, s, now, c); }
            // While he is not loaded the meal is paused; after a while it is given up.
            else {
				// While he is unloaded mid-meal the start time moves forward one tick per tick, so
				// the elapsed time `now - EAT_T0` stays frozen and the sequence resumes at the
				// same step. For example, a grab at 1000 that is unloaded for 30 ticks has its
				// start moved to 1030.
				s.setTimer(EAT_T0, s.timer(EAT_T0) + 1);
                // EAT_LOST marks the first unloaded tick. It is cleared whenever he is present
                // again, so only an unbroken absence of more than 100 ticks abandons the meal.
                if (s.timer(EAT_LOST) < 0) s.setTimer(EAT_LOST, now);
                else if (now - s.timer(EAT_LOST) > 100) { endEat(s); s.clearTimer(EAT_LOST); Story.probe("hunt_eat_lost", ""); }
            }
            return;
		}
		// Flag 32 is set for the grab in startEat and cleared here once no meal is running.
		if (c != null && c.hasFlag(PodkidyshEntity.FLAG_FACE)) c.setFlag(PodkidyshEntity.FLAG_FACE, false);

		if (now % 20 == 0) {
            // Checked once a second, before anything else, so the bad ending wins over a call from
            // the hay.
            if (FinaleRules.allEaten(s.parents())) { Endings.bad(server, s, now, "all eaten"); return; }
			String over = FinaleRules.huntOver(level.getOverworldClockTime(), s.timer("hunt_dawn"), now, s.timer("hunt_fallback"));
			if (over != null) { Endings.bad(server, s, now, over); return; }
            ServerPlayer caller = caller(server, s);
			// The block lifts as soon as nobody stands on the hay, so stepping off and back on can
			// call again.
			if (caller == null) s.flags.remove(CALL_BLOCKED);
            else if (c != null && !s.has(CALL_BLOCKED)) { Ritual.call(server, s, now, c, caller); return; }
		}

		// No hunt while the trap is being sabotaged.
		if (c == null || s.has("trap_sabotage")) return;
		if (c.stage() != 5) c.setStage(5);

		if (counting(s)) { countFromDark(server, s, now, c); return; }

		ServerPlayer target = target(server, s, c);

		if (c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) {
			if (now % 20 != 0) return;
			// With flag 4 he waits, checking once a second, while anyone sees him, unless he can
			// be put unseen behind the target.
			if (!Sight.unseen(level.players(), c.getBoundingBox()) && (target == null || c.level() != target.level() || !teleportBehind((ServerLevel) c.level(), c, target, 18))) return;
            c.hold("hunt", PodkidyshEntity.Mode.STAY);
		}
		if (target == null) { if (c.mode() != PodkidyshEntity.Mode.STAY) c.hold("hunt", PodkidyshEntity.Mode.STAY); return; }

		// A new target starts a fresh trail.
        if (!target.getUUID().equals(s.ref("hunt_target"))) {
			// A new target starts a fresh trail and the sniff may play again.
			s.ref("hunt_target", target.getUUID());
			s.clearTimer(SEEN_AT); s.places.remove(TRACE); s.flags.remove(SNIFFED);
            Story.probe("hunt_target", target.getGameProfile().name());
        }

		if (s.timer(DOOR_AT) >= 0) { tickDoor(server, s, now, c, target); return; }
		if (s.timer(SNIFF_UNTIL) >= 0) {
			if (!s.due(SNIFF_UNTIL, now)) return;
			s.clearTimer(SNIFF_UNTIL);
			c.clearAction();
			c.chase(target.getUUID(), SPEED);
			Story.probe("hunt_scent", target.getGameProfile().name());
		}

		boolean sees = sees(level, c, target);
		if (sees && reach(c, target)) { startEat(server, s, now, c, target); return; }

		// Seen and within the wider reach long enough: grab anyway.
		if (sees && target.level() == c.level() && FinaleRules.reach(target.getX() - c.getX(), target.getY() - c.getY(), target.getZ() - c.getZ(), c.getBbWidth() / 2f, c.getBbHeight(), 4.0)) {
			long since = s.timer(NEAR_SINCE);
			if (since < 0) s.setTimer(NEAR_SINCE, now);
			else if (now - since >= 30) { Story.probe("hunt_reach_in", target.getGameProfile().name()); startEat(server, s, now, c, target); return; }
		}
		else if (s.timer(NEAR_SINCE) >= 0) s.clearTimer(NEAR_SINCE);

		if (now % 10 != 0) return;
		// Once a non-looping clip has finished during the chase, it is cleared.
		if (!c.action().isEmpty() && !c.actionLoop() && !Care.oneShotPlaying(c, now) && c.mode() == PodkidyshEntity.Mode.CHASE) c.clearAction();

		if (holdGap(s, now, c, target)) return;

		// Too far or in another level: catch up behind the target when nobody sees it.
		if (c.level() != target.level() || c.distanceTo(target) > FAR) {
			if (now % 20 == 0 && (c.hasFlag(PodkidyshEntity.FLAG_HIDDEN) || Sight.unseen(level.players(), c.getBoundingBox())) && teleportBehind(level, c, target, 18)) Story.probe("hunt_catch_up", target.getGameProfile().name());
			return;
		}

		if (sees) {
			s.setTimer(SEEN_AT, now);
			s.place(TRACE, target.blockPosition());
			s.flags.remove(SNIFFED);
			if (door(server, s, now, c, target)) return;
			ensureChase(c, target);
			return;
		}

		long seen = s.timer(SEEN_AT);
		// If the target was never seen, the hidden time counts from the first tick out of sight
		// rather than from zero.
		if (seen < 0) { s.setTimer(SEEN_AT, now); seen = now; }
		long hidden = now - seen;
		long scent = T(MonsterConfig.get().scentHideSeconds);

		// Out of sight: go to where the target was last seen and sniff there.
		BlockPos trace = s.place(TRACE);
		// Once he has sniffed at the trace he skips it and chases directly.
		if (!s.has(SNIFFED) && trace != null) {
			Vec3 to = Vec3.atBottomCenterOf(trace);
			boolean atTrace = Math.hypot(to.x - c.getX(), to.z - c.getZ()) < 2.5;
            // Reads as (atTrace && hidden >= scent) || hidden >= scent * 2. With scent = 100 ticks
            // he sniffs once he stands at the trace after 100 hidden ticks, or wherever he is
            // after 200.
            if (atTrace && hidden >= scent || hidden >= scent * 2) { startSniff(server, s, now, c, trace); return; }
            if (!atTrace && (c.mode() != PodkidyshEntity.Mode.GOTO || c.moveTarget() == null || c.moveTarget().distanceTo(to) > 1.0)) { c.clearAction(); c.goTo("hunt", to, SPEED, x -> {}); }
			else if (atTrace && c.mode() != PodkidyshEntity.Mode.STAY) c.hold("hunt", PodkidyshEntity.Mode.STAY);
			return;
		}

        if (door(server, s, now, c, target)) return;
        ensureChase(c, target);
        // With scent = 100 this fires after 300 hidden ticks. It comes after ensureChase, so the
        // chase is already set when he reappears.
        if (hidden >= scent * 2 + 100) {
			// Hidden too long: appear right behind the target.
			BlockPos spot = SiteFinder.behind(level, target);
            if (spot != null && fits(level, c, spot, false)) {
                c.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
				c.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
				ModSounds.at(level, c.position().add(0, 1.5, 0), ModSounds.TAG_JINGLE, 1.0F, 0.7F);
				// Resetting SEEN_AT restarts the hidden count, so the squeeze does not repeat on
				// every 10-tick pass.
				s.setTimer(SEEN_AT, now);
				Story.probe("hunt_squeeze", target.getGameProfile().name());
			}
		}
	}

	static void ensureChase(PodkidyshEntity c, ServerPlayer target) {
		// The chase is not restarted when it already follows this target, and a playing one-shot
		// clip is left running.
		if (c.mode() == PodkidyshEntity.Mode.CHASE && target.getUUID().equals(c.followTarget())) return;
		if (!Care.oneShotPlaying(c, c.level().getGameTime())) c.clearAction();
		c.chase(target.getUUID(), SPEED);
	}

	/** The nearest parent in his level who is alive, playing and not yet eaten. */
	static ServerPlayer target(MinecraftServer server, StorySession s, PodkidyshEntity c) {
		List<ServerPlayer> ps = new ArrayList<>();
		for (ServerPlayer p : Story.onlineParents(server, s)) {
			Participant part = s.participant(p.getUUID());
			if (part != null && !part.eaten && p.isAlive() && !p.isSpectator() && p.level() == c.level()) ps.add(p);
		}
		return Story.nearest(ps, c.position());
	}

	/** A parent standing on the trap hay, if the trap is ready. */
	static ServerPlayer caller(MinecraftServer server, StorySession s) {
		if (s.trap == null) return null;
		BlockPos hay = s.trap;
		ServerPlayer found = null;
		for (ServerPlayer p : Story.onlineParents(server, s)) {
			Participant part = s.participant(p.getUUID());
			if (part != null && !part.eaten && p.isAlive() && !p.isSpectator()
					&& FinaleRules.onHay(hay.getX(), hay.getY(), hay.getZ(), p.getX(), p.getY(), p.getZ())) { found = p; break; }
		}
		// The first parent found on the hay counts, and only while the trap is ready.
		return found != null && Trap.ready(server) ? found : null;
	}

	/** Line of sight to the player's eyes, from his eyes or from his chest. */
	static boolean sees(ServerLevel level, PodkidyshEntity c, ServerPlayer p) {
		if (p.level() != level) return false;
		// Two ray origins: his eyes, and a chest point at half his height capped at 1.6. Either
		// clear ray counts as seeing. Fluids do not block the rays.
		for (Vec3 from : new Vec3[] {c.getEyePosition(), c.position().add(0, Math.min(1.6, c.getBbHeight() * 0.5), 0)}) {
			BlockHitResult hit = level.clip(new ClipContext(from, p.getEyePosition(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, c));
			if (hit.getType() == HitResult.Type.MISS) return true;
		}
		return false;
	}

	static boolean reach(PodkidyshEntity c, ServerPlayer p) {
		return p.level() == c.level() && FinaleRules.reach(p.getX() - c.getX(), p.getY() - c.getY(), p.getZ() - c.getZ(), c.getBbWidth() / 2f, c.getBbHeight());
	}

	static void startSniff(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, BlockPos trace) {
		s.once(SNIFFED);
		s.setTimer(SNIFF_UNTIL, now + 50);
		ServerLevel level = (ServerLevel) c.level();
		c.hold("hunt", PodkidyshEntity.Mode.STAY);
		c.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(trace));
		c.playAction(c.stage() >= 5 ? "stare" : "sniff", true);
		ModSounds.at(level, c.position().add(0, c.getBbHeight() * 0.8, 0), ModSounds.SNIFF, 2.5F, 0.6F);
		Story.probe("hunt_sniff", "at=" + trace.toShortString());
	}

	/** Teleports him {@code dist} behind the player, to a spot where he fits and nobody sees him. */
	static boolean teleportBehind(ServerLevel level, PodkidyshEntity c, ServerPlayer p, double dist) {
		if (p.level() != level) return false;
		double back = Math.toRadians(p.getYRot() + 180);
		for (int k = 0; k < 12; k++) {
			// Bearings fan out in 0.35 rad steps (about 20 degrees) to either side of straight
			// behind. k = 0 and k = 1 both give the direct bearing, and k = 11 reaches -1.75 rad.
			double a = back + (k % 2 == 0 ? 1 : -1) * (k / 2) * 0.35;
			// Minecraft yaw faces along (-sin, cos). Adding 180 degrees to the yaw and applying
			// that convention puts the point `dist` blocks behind the player.
			double x = p.getX() - Math.sin(a) * dist;
			double z = p.getZ() + Math.cos(a) * dist;
			BlockPos g = Story.ground(level, x, z);
			if (Math.abs(g.getY() - p.getBlockY()) > 4 || !fits(level, c, g)) continue;
			if (!Sight.unseen(level.players(), c.getDimensions(c.getPose()).makeBoundingBox(new Vec3(g.getX() + 0.5, g.getY(), g.getZ() + 0.5)))) continue;
			c.teleportTo(g.getX() + 0.5, g.getY(), g.getZ() + 0.5);
			c.getNavigation().stop();
			return true;
		}
		return false;
	}

    static boolean mayGrief(ServerLevel level) { return level.getGameRules().get(GameRules.MOB_GRIEFING); }

    /** Breaks the block above a door if it is simple to break; true when the way is clear. */
    static boolean breakLintel(ServerLevel level, BlockPos door) {
        // The lower door half is at `door`, the upper half one up, and this is the block directly
        // over the upper half.
        BlockPos lintel = door.above(2);
        BlockState st = level.getBlockState(lintel);
        // With no collision above, the way counts as clear without breaking anything.
        if (st.isAir() || st.getCollisionShape(level, lintel).isEmpty()) return true;
        BlockState above = level.getBlockState(lintel.above());
		float speed = st.getDestroySpeed(level, lintel);
		// Breaks only plain full blocks with destroy speed at least 0 and below 5 and no block
		// entity. It refuses falling blocks and anything under a falling block, so nothing drops
		// into the doorway.
		if (!st.hasBlockEntity() && !(speed < 0) && !(speed >= 5) && st.isCollisionShapeFullBlock(level, lintel) && !(st.getBlock() instanceof FallingBlock) && !(above.getBlock() instanceof FallingBlock)) {
			level.levelEvent(2001, lintel, Block.getId(st));
            level.setBlock(lintel, Blocks.AIR.defaultBlockState(), 35);
            Block.popResource(level, lintel, new ItemStack(st.getBlock().asItem()));
            return true;
		}
        return false;
    }

	/** Goes for a wooden door between him and the target; true if there is one. */
	static boolean door(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, ServerPlayer target) {
        // Doors are broken only when the mobGriefing game rule allows it.
        if (!mayGrief((ServerLevel) c.level())) return false;
        BlockPos door = doorInWay((ServerLevel) c.level(), c, target);
		if (door == null) return false;
		Vec3 dc = Vec3.atBottomCenterOf(door);
		double dd = Math.hypot(dc.x - c.getX(), dc.z - c.getZ());
		// Returns true even while he only walks to the door, so the caller skips the chase for
		// that pass.
		if (dd <= 2.4 + c.getBbWidth() / 2f) startDoor(server, s, now, c, door);
		else if (c.mode() != PodkidyshEntity.Mode.GOTO || c.moveTarget() == null || c.moveTarget().distanceTo(dc) > 1.0) { c.clearAction(); c.goTo("hunt", dc, SPEED, x -> {}); }
        return true;
    }

	static BlockPos doorInWay(ServerLevel level, PodkidyshEntity c, ServerPlayer p) {
		if (c.distanceTo(p) > 16) return null;
		BlockPos at = c.blockPosition();
        BlockPos best = null; double bd = Double.MAX_VALUE;
        // Scans a 13 × 5 × 13 box around him, from one block below to three above, for lower door
        // halves near the straight line to the target.
        for (BlockPos q : BlockPos.betweenClosed(at.offset(-6, -1, -6), at.offset(6, 3, 6))) {
            BlockState st = level.getBlockState(q);
            if (!st.is(BlockTags.WOODEN_DOORS) || st.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER) continue;
			if (!FinaleRules.onPath(c.getX(), c.getZ(), p.getX(), p.getZ(), q.getX() + 0.5, q.getZ() + 0.5, 1.6)) continue;
            double d = c.position().distanceToSqr(Vec3.atBottomCenterOf(q));
            // betweenClosed yields a reused mutable position, so the best one must be copied.
            if (d < bd) { bd = d; best = q.immutable(); }
		}
		return best;
    }

	static void startDoor(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, BlockPos door) {
        s.place(DOOR, door);
        // The door breaks 10 ticks after the swipe starts.
        s.setTimer(DOOR_AT, now + 10);
        c.hold("hunt", PodkidyshEntity.Mode.STAY);
		Vec3 dc = Vec3.atCenterOf(door); c.lookAt(EntityAnchorArgument.Anchor.EYES, dc);
		// Swipe with the paw on the door's side.
		double side = (dc.x - c.getX()) * Math.cos(Math.toRadians(c.getYRot())) + (dc.z - c.getZ()) * Math.sin(Math.toRadians(c.getYRot()));
		c.playAction(side < 0 ? "swipe_l" : "swipe_r", false);
		ModSounds.at((ServerLevel) c.level(), c.position().add(0, 2.0, 0), ModSounds.GROWL, 2.0F, 0.6F);
		Story.probe("hunt_door_swipe", door.toShortString());
    }

	static void tickDoor(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, ServerPlayer target) {
		BlockPos door = s.place(DOOR);
		// Keep looking at it until the swipe lands.
        if (door != null && !s.due(DOOR_AT, now)) { c.getLookControl().setLookAt(door.getX() + 0.5, door.getY() + 1, door.getZ() + 0.5); return; }
        // If no door is stored he simply resumes the chase.
        s.clearTimer(DOOR_AT); s.places.remove(DOOR);
        if (door != null) {
			BlockState st = c.level().getBlockState(door);
			// The axis is read before smashDoor removes the block, because afterwards the door's
			// FACING can no longer be read.
			if (st.is(BlockTags.WOODEN_DOORS)) s.setTimer(GAP_AXIS, st.getValue(DoorBlock.FACING).getAxis() == Direction.Axis.X ? 0 : 1);
			smashDoor((ServerLevel) c.level(), door);
            s.place(GAP, door);
			// He guards the gap for 200 ticks.
			s.setTimer(GAP_UNTIL, now + 200);
		}
		c.clearAction();
		c.chase(target.getUUID(), SPEED);
	}

	/**
	 * While the target is near a smashed door, he holds the gap from the side away from
	 * the target. Returns true while he is holding it.
	 */
	static boolean holdGap(StorySession s, long now, PodkidyshEntity c, ServerPlayer target) {
		BlockPos gap = s.place(GAP);
		if (gap == null) return false;
		Vec3 gc = Vec3.atBottomCenterOf(gap);
		// The gap is given up after GAP_UNTIL, when the target changes level, or when the target
		// is more than 8 blocks from it.
		if (s.due(GAP_UNTIL, now) || target.level() != c.level() || target.position().distanceTo(gc) > 8) {
			s.places.remove(GAP);
			s.clearTimer(GAP_UNTIL);
			return false;
		}
		boolean alongX = s.timer(GAP_AXIS) == 0;
		double toTarget = alongX ? target.getX() - gc.x : target.getZ() - gc.z;
		double side = toTarget > 0 ? -1 : 1;
		Vec3 n = alongX ? new Vec3(side, 0, 0) : new Vec3(0, 0, side);
		// He stands just clear of the gap on the far side from the target. With a width of 2 this
		// is 0.5 + 1 + 0.3 = 1.8 blocks from its center along the door axis.
		Vec3 spot = gc.add(n.scale(0.5 + c.getBbWidth() / 2f + 0.3));
		double d = Math.hypot(spot.x - c.getX(), spot.z - c.getZ());
		if (d > 6) {
			// Beyond 6 blocks he paths to the spot. Closer than that he holds STAY and nudges in
			// through the move control until within 0.35.
			if (c.mode() != PodkidyshEntity.Mode.GOTO || c.moveTarget() == null || c.moveTarget().distanceTo(spot) > 0.5) c.goTo("hunt", spot, SPEED, x -> x.hold("hunt", PodkidyshEntity.Mode.STAY));
		} else {
			if (c.mode() != PodkidyshEntity.Mode.STAY) c.hold("hunt", PodkidyshEntity.Mode.STAY);
			if (d > 0.35) c.getMoveControl().setWantedPosition(spot.x, c.getY(), spot.z, SPEED);
		}
		c.getLookControl().setLookAt(target, 30, 30);
		return true;
	}

	static void smashDoor(ServerLevel level, BlockPos lower) {
		BlockState st = level.getBlockState(lower);
        if (!st.is(BlockTags.WOODEN_DOORS)) return;
		BlockPos upper = lower.above();
        level.levelEvent(2001, lower, Block.getId(st));
        level.levelEvent(2001, upper, Block.getId(level.getBlockState(upper)));
		level.setBlock(lower, Blocks.AIR.defaultBlockState(), 35);
		// The upper half is removed only if it is still a wooden door. Its break effect above is
		// sent while the block is still there.
		if (level.getBlockState(upper).is(BlockTags.WOODEN_DOORS)) level.setBlock(upper, Blocks.AIR.defaultBlockState(), 35);
        // Only one item drops, for the lower half.
        Block.popResource(level, lower, new ItemStack(st.getBlock().asItem()));
		Vec3 at = Vec3.atCenterOf(lower).add(0, 0.5, 0);
		ModSounds.at(level, at, ModSounds.SMASH, 2.5F, 0.9F);
        ModSounds.at(level, at, ModSounds.CRUNCH, 1.5F, 0.6F);
        Story.probe("hunt_door", lower.toShortString() + " item=" + BuiltInRegistries.ITEM.getKey(st.getBlock().asItem()));
        WeRaisedAMonsterMod.LOGGER.info("Story: he smashed the door at {}", lower.toShortString());
	}

	// ------------------------------------------------------------------- eating a parent

	/** The grab that starts the eat sequence. */
	static void startEat(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, ServerPlayer p) {
        s.clearTimer(NEAR_SINCE);
		// Setting the victim makes eating() true, so from the next tick on tickEat runs instead of
		// the chase.
		s.setTimer(EAT_STEP, 0);
		s.ref("hunt_victim", p.getUUID());
		s.setTimer(EAT_T0, now);
		ServerLevel level = (ServerLevel) c.level();
        c.hold("hunt", PodkidyshEntity.Mode.STAY);
		c.lookAt(EntityAnchorArgument.Anchor.EYES, p.getEyePosition());
		c.setFlag(PodkidyshEntity.FLAG_FACE, true);
		hold(c, p, false);
		c.playAction("grab", false);
		ModSounds.at(level, c.position().add(0, c.getBbHeight() * 0.8, 0), ModSounds.ROAR, 3.0F, 1.15F);

		Fx.cameraLock(p, c.getId(), 2.0F);
		Story.probe("hunt_grab", p.getGameProfile().name());
        WeRaisedAMonsterMod.LOGGER.info("Story: he caught {}", p.getGameProfile().name());
    }

	/** Eaten and locked out of this world. */
	public static boolean locked(StorySession s, UUID id) {
		return MonsterConfig.get().eatenLocksOut && s.flags.contains(LOCKED + id);
	}

	/** Instead of killing the victim, marks them locked out and disconnects them. */
	static void lockOut(MinecraftServer server, StorySession s, PodkidyshEntity c, ServerPlayer p, Participant part) {
        ServerLevel level = p.level();
		s.place("hunt_end", p.blockPosition());
		endEat(s);
		c.setFlag(PodkidyshEntity.FLAG_FACE, false);
		c.setFlag(PodkidyshEntity.FLAG_BLOOD, true);
		c.clearAction();

		// The favorite passes to the first uneaten parent. If none is left it stays unchanged.
		if (p.getUUID().equals(s.favorite))
			for (Participant q : s.parents()) if (!q.eaten) { s.favorite = q.uuid; break; }
		s.flags.add(LOCKED + p.getUUID());

		ModSounds.at(level, p.getEyePosition(), ModSounds.GULP, 2.0F, 0.6F);
		Story.probe("hunt_eaten", p.getGameProfile().name() + " locked out");
		WeRaisedAMonsterMod.LOGGER.info("Story: {} was eaten and is locked out of this world", p.getGameProfile().name());
        // The ending is checked before the victim is disconnected.
        if (FinaleRules.allEaten(s.parents())) { Endings.bad(server, s, Story.now(server), "all eaten"); }
        s.setDirty();
        refuse(p, part);
	}

	/** Shows the eaten screen and disconnects the player shortly after. */
	public static void refuse(ServerPlayer p, Participant part) {
		boolean papa = part != null && !part.isMama();
		Fx.screen(List.of(p), papa ? "eaten_papa" : "eaten_mama", 60, 1.0F);
		Component why = Component.translatable(papa ? "weraisedamonster.eaten.thanks.papa" : "weraisedamonster.eaten.thanks.mama");
		MinecraftServer server = p.level().getServer();
		// The disconnect comes 10 ticks later so the eaten screen can show. It is skipped if the
		// player already left.
		Scheduler.after(server, 10, () -> { if (!p.hasDisconnected()) p.connection.disconnect(why); });
	}

	/** Translation key of the death message for an eaten parent. */
	public static String deathKey(Participant part) {
		return part != null && !part.isMama() ? DEATH_KEY_PAPA : DEATH_KEY_MAMA;
	}

	/** Puts him right in front of the player and grabs them. */
	static void catchNow(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, ServerPlayer p) {
		Vec3 look = p.getLookAngle().multiply(1, 0, 1);
		Vec3 d = look.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : look.normalize();
		// He is placed in front along the player's horizontal gaze, falling back to +Z when they
		// look straight up or down. He is only moved within the same level, but the grab starts
		// either way.
		Vec3 at = p.position().add(d.scale(c.getBbWidth() / 2f + 1.4));
		if (c.level() == p.level()) c.teleportTo(at.x, p.getY(), at.z);
		startEat(server, s, now, c, p);
    }

	/** Plays the due steps of the eat sequence; the last one eats the victim. */
    static void tickEat(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
		UUID id = s.ref("hunt_victim");
		ServerPlayer p = Story.player(server, id);
		// The meal ends if the victim went offline, died or changed level.
		if (p == null || !p.isAlive() || p.level() != c.level()) {
			endEat(s); c.setFlag(PodkidyshEntity.FLAG_FACE, false); c.clearAction();
            Story.probe("hunt_eat_ended", p == null ? "offline" : "gone");
            return;
        }
        ServerLevel level = (ServerLevel) c.level();
		long t = now - s.timer(EAT_T0);
		int step = (int) Math.max(0, s.timer(EAT_STEP));
		// The victim is pinned until the last step. The player is only repositioned on even ticks;
		// on odd ticks only their velocity is zeroed and he turns to face them.
		if (step < EAT_AT.length - 1) hold(c, p, now % 2 == 0);
		// Several steps can fire in one tick if time jumped. The last step (index 6, at 86 ticks)
		// eats the victim and returns without advancing EAT_STEP. Example for a grab at 1000:
		// blackout 1020, chew 1026, crunch 1042, line 1050, chew 1058, crunch 1074, eaten 1086.
		while (step < EAT_AT.length && t >= EAT_AT[step]) {
			switch (step) {
				case 0 -> {
					Fx.screen(List.of(p), "blackout", 4.0F, 1.0F);
					break;
				}
				case 1, 4 -> {
					ModSounds.at(level, p.getEyePosition(), ModSounds.CHEW, 2.0F, 0.7F);
					ModSounds.to(p, ModSounds.CHEW, 1.4F, 0.6F);
					Story.probe("hunt_chew", "n=" + (step == 1 ? 1 : 3));
					break;
				}
				case 2, 5 -> {
					ModSounds.at(level, p.getEyePosition(), ModSounds.CRUNCH, 2.0F, 0.6F);
					ModSounds.to(p, ModSounds.CRUNCH, 1.4F, 0.55F);
					Story.probe("hunt_chew", "n=" + (step == 2 ? 2 : 4));
					break;
				}
				case 3 -> { Fx.say(c, "s5_tasty", s.participant(p.getUUID())); break; }
				default -> {
					eaten(server, s, c, p);
					return;
				}
			}
			step++;
            s.setTimer(EAT_STEP, step);
        }
    }

	/** Keeps the victim in front of his mouth and turns him to face them. */
	static void hold(PodkidyshEntity c, ServerPlayer p, boolean movePlayer) {
		Vec3 d = p.position().subtract(c.position()).multiply(1, 0, 1);
		d = d.lengthSqr() < 0.0001 ? c.getLookAngle().multiply(1, 0, 1) : d;
		d = d.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0) : d.normalize();
		Vec3 at = c.position().add(d.scale(c.getBbWidth() / 2f + 0.9));
		// The player is moved only when off by more than 0.35 and the new box is free. The pitch
		// of -35 makes them look up at him.
		if (movePlayer && p.position().distanceTo(new Vec3(at.x, p.getY(), at.z)) > 0.35) {
			if (p.level().noCollision(p, p.getBoundingBox().move(at.x - p.getX(), 0, at.z - p.getZ()))) {
				float yaw = (float) Story.yawTo(at.x, at.z, c.getX(), c.getZ());
				p.connection.teleport(at.x, p.getY(), at.z, yaw, -35.0F);
			}
		}
		// Velocity is zeroed on every call, even when the player is not moved.
		p.setDeltaMovement(Vec3.ZERO);
		float face = (float) Story.yawTo(c.getX(), c.getZ(), p.getX(), p.getZ());
		c.setYRot(face); c.setYBodyRot(face); c.setYHeadRot(face);
	}

	static void endEat(StorySession s) {
        s.ref("hunt_victim", null);
		s.clearTimer(EAT_T0);
		s.clearTimer(EAT_STEP);
		s.clearTimer(EAT_LOST);
	}

	/** Marks the victim eaten and kills them, or locks them out if so configured. */
	static void eaten(MinecraftServer server, StorySession s, PodkidyshEntity c, ServerPlayer p) {
		ServerLevel level = p.level();
		Participant part = s.participant(p.getUUID());
		// eaten must be set before lockOut, so that its allEaten check and the favorite hand-over
		// already count this victim.
		if (part != null) part.eaten = true;

		if (MonsterConfig.get().eatenLocksOut) {
			lockOut(server, s, c, p, part);
			return;
		}

        s.place("hunt_end", p.blockPosition());
		endEat(s);
		c.setFlag(PodkidyshEntity.FLAG_FACE, false);
		if (p.getUUID().equals(s.favorite))
			for (Participant q : s.parents()) if (!q.eaten) { s.favorite = q.uuid; break; }
		s.setDirty();
		c.setFlag(PodkidyshEntity.FLAG_BLOOD, true);
		c.clearAction();
		ModSounds.at(level, p.getEyePosition(), ModSounds.GULP, 2.0F, 0.6F);

		String key = deathKey(part);
		Guards.keepForEaten(p);

		Story.probe("hunt_eaten", p.getGameProfile().name() + " key=" + key);
		WeRaisedAMonsterMod.LOGGER.info("Story: {} was eaten", p.getGameProfile().name());

		// A generic kill with its own death message.
		DamageSource eatenBy = new DamageSource(level.damageSources().genericKill().typeHolder()) {
			@Override
			public Component getLocalizedDeathMessage(LivingEntity killed) {
				return Component.translatable(key, killed.getDisplayName());
			}
		};
		p.hurtServer(level, eatenBy, Float.MAX_VALUE);
		// If the hit leaves them alive, the death is forced so that the eaten death message still
		// appears.
		if (p.isAlive()) {
			p.getCombatTracker().recordDamage(eatenBy, Float.MAX_VALUE);
			p.setHealth(0);
			p.die(eatenBy);
		}
	}
}
