package me.c356.weraisedamonster.story;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Night one: from sunset on, the creature plays tricks around the parents at night, taking turns between them. */
public final class NightDog {

	/** Set once the night's joke has started. */
	static final String JOKE = "night1_joke";
	/** When the next trick is due. */
	static final String NEXT = "night1_distract_next";
	/** How many tricks have been played. */
	static final String COUNT = "night1_distractions";
	/** The last trick played, by index into Kind.values(), so the pick can avoid repeating it. */
	static final String LAST = "night1_distract_last";

	/** Tricks needed before the night counts as ready. */
	static final int NEEDED = 3;

	/** Who the last trick aimed at: the next one aims at the other parent. */
	static final String LAST_TO = "night1_last_to";

	/** Owner key for the begging walk. */
	static final String BEG_OWNER = "night1_beg";

	/** The tricks the creature can play. */
	public enum Kind {
		/** crying from another room, out of sight */
		CRY_ROOM,
		/** knocking from above the parent's head */
		KNOCK_ABOVE,
		/** a door nearby opening and closing */
		DOOR_CREAK,
		/** a feather and a bone dropped behind the parent's back */
		GIFT_BEHIND,
		/** she walks up to the parent and begs at their feet */
		BEG_FEET;

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	private NightDog() {}

	/** Whether enough tricks have been played. */
	static boolean ready(StorySession s) {
		return s.timer(COUNT) >= NEEDED;
	}

	static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
		// Runs once every 20 ticks. It stops for good once night1_done is set, and waits while
		// there is no creature or it has flag 4.
		if (now % 20 != 0 || s.has("night1_done") || c == null || c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) return;
		ServerLevel level = Story.level(server);
		ServerPlayer mama = Story.mama(server, s, c.position());
		if (mama == null || mama.level() != level) return;
		// The target is picked on every pass but only recorded after a trick actually plays, so a
		// skipped pass keeps aiming at the same parent.
		ServerPlayer target = nextTarget(server, s, mama);
		// Sunset (or a forced night) starts the joke; the tricks themselves follow after dark.
		boolean force = s.has("night1_force");
		// Sunset only starts the joke. This pass then returns, so the first trick comes no sooner
		// than T(20.0) later and only after dark.
		if ((StoryTime.isSunset(level) || force) && !s.has(JOKE)) {
			// While the creature is busy, JOKE stays unset and the start is retried on the next
			// pass.
			if (!Care.busy(s, c, now)) {
				s.once(JOKE);
				s.setTimer(NEXT, now + StoryDirector.T(20.0));
				Story.probe("night1_joke", "");
			}
			return;
		}
		if (s.has(JOKE) && (StoryTime.isNight(level) || force) && s.due(NEXT, now) && Beats.free(server, s, now)) {
			// A negative or out-of-range stored value means there is no last trick to avoid, and
			// -1 is passed to the pick.
			Kind last = s.timer(LAST) >= 0 && s.timer(LAST) < Kind.values().length
					? Kind.values()[(int) s.timer(LAST)] : null;
			Kind kind = Kind.values()[TensionRules.pick(Kind.values().length,
					last == null ? -1 : last.ordinal(), Tension.RND)];
			// A false return (BEG_FEET while busy) records nothing, but the next attempt is still
			// rescheduled below.
			if (distract(server, s, now, c, target, kind)) {
				s.ref(LAST_TO, target.getUUID());
				s.setTimer(LAST, kind.ordinal());
				// Clamped to 0 so a negative unset timer counts up from zero: the first trick
				// gives n=1.
				s.setTimer(COUNT, Math.max(0, s.timer(COUNT)) + 1);
				Tension.sceneStarted(s, now);
				Story.probe("night1_distraction",
						kind.id() + " n=" + s.timer(COUNT) + " to=" + target.getGameProfile().name());
			}
			// nextInt(31) gives 0..30, so the next attempt comes 60 to 90 seconds' worth of T
			// later.
			s.setTimer(NEXT, now + StoryDirector.T(60 + StoryDirector.RND.nextInt(31)));
		}
	}

	/** Alternates the tricks between the online parents; with fewer than two, mama gets them all. */
	static ServerPlayer nextTarget(MinecraftServer server, StorySession s, ServerPlayer mama) {
		List<ServerPlayer> ps = Story.onlineParents(server, s);
		// With one parent online, or none, mama gets every trick.
		if (ps.size() < 2) return mama;
		UUID last = s.ref(LAST_TO);
		for (int i = 0; i < ps.size(); i++) {
			if (ps.get(i).getUUID().equals(last)) return ps.get((i + 1) % ps.size());
		}
		// The last target is unknown or offline, so the first online parent is used.
		return ps.getFirst();
	}

	/** Plays the given trick near the parent. Returns false when the creature is too busy to beg. */
	static boolean distract(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, ServerPlayer mama, Kind kind) {
		ServerLevel level = Story.level(server);
		Vec3 m = mama.position();
		// Flattened to the horizontal plane. Looking straight up or down leaves almost nothing, so
		// +Z is used instead.
		Vec3 look = mama.getLookAngle().multiply(1, 0, 1);
		look = look.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : look.normalize();
		switch (kind) {
			case CRY_ROOM -> {
				// Somewhere behind a wall, out of the parent's sight.
				Vec3 at = otherRoom(level, mama, look);
				ModSounds.at(level, at, ModSounds.SQUEAK, 1.6f, 1.15f);
				// Squeak, beg, squeak: delays 0, 14 and 30 from the same hidden spot.
				Scheduler.after(server, 14, () -> ModSounds.at(level, at, ModSounds.BEG, 1.4f, 1.3f));
				Scheduler.after(server, 30, () -> ModSounds.at(level, at, ModSounds.SQUEAK, 1.6f, 1.05f));
			}
			case KNOCK_ABOVE -> {
				// Three knocks from above the parent's head.
				Vec3 at = m.add(0, 4.5, 0);
				for (int i = 0; i < 3; i++) {
					// Pitches 0.75, 0.80 and 0.85 at delays 0, 7 and 14.
					float pitch = 0.75f + i * 0.05f;
					Scheduler.after(server, i * 7L, () -> ModSounds.at(level, at, ModSounds.KNOCK, 1.8f, pitch));
				}
			}
			case DOOR_CREAK -> {
				BlockPos door = Nights.doorNear(level, mama.blockPosition(), 12);
				Vec3 at = door != null
						? net.minecraft.world.phys.Vec3.atCenterOf(door) : m.subtract(look.scale(5));
				level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.WOODEN_DOOR_OPEN,
						net.minecraft.sounds.SoundSource.BLOCKS, 0.9f, 0.6f);
				Scheduler.after(server, 26, () -> level.playSound(null, at.x, at.y, at.z,
						net.minecraft.sounds.SoundEvents.WOODEN_DOOR_CLOSE,
						net.minecraft.sounds.SoundSource.BLOCKS, 0.7f, 0.55f));
			}
			case GIFT_BEHIND -> {
				// Behind or beside the parent, on a floor within a block of their height.
				Vec3 at = null;
				// The look direction turned 90 degrees in the horizontal plane, used for the side
				// offsets.
				Vec3 side = new Vec3(-look.z, 0, look.x);
				// Tried in order: straight behind from farthest to nearest, then diagonally
				// behind, then to either side.
				Vec3[] tries = {look.scale(-1.8), look.scale(-1.4), look.scale(-1.0),
						look.scale(-1.1).add(side.scale(1.1)), look.scale(-1.1).add(side.scale(-1.1)),
						side.scale(1.5), side.scale(-1.5)};
				for (Vec3 t : tries) {
					Vec3 p = m.add(t);
					var f = Molts.floorAt(level,
							BlockPos.containing(p.x, m.y + 0.2, p.z));
					Vec3 q = new Vec3(p.x, f.getY(), p.z);
					// Floors more than one block above or below the parent's feet are skipped.
					if (Math.abs(f.getY() - m.y) > 1) continue;
					// The drop spot must be in plain sight from the parent's eyes.
					var hit = level.clip(new net.minecraft.world.level.ClipContext(mama.getEyePosition(),
							q.add(0, 0.3, 0), net.minecraft.world.level.ClipContext.Block.COLLIDER,
							net.minecraft.world.level.ClipContext.Fluid.NONE, mama));
					if (hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS) {
						at = q;
						break;
					}
				}
				// When no spot is both level and visible, the items drop at the parent's own feet.
				if (at == null) at = m;
				Story.dropTrace(level, at.add(0, 0.2, 0), new net.minecraft.world.item.ItemStack(
						net.minecraft.world.item.Items.FEATHER), net.minecraft.world.phys.Vec3.ZERO);
				// Offset by 0.15 and 0.1 so the bone does not land exactly on the feather.
				Story.dropTrace(level, at.add(0.15, 0.2, 0.1), new net.minecraft.world.item.ItemStack(
						net.minecraft.world.item.Items.BONE), net.minecraft.world.phys.Vec3.ZERO);
				ModSounds.at(level, at, ModSounds.THUD, 0.6f, 1.4f);
				Story.probe("night1_gift", String.format(java.util.Locale.ROOT, "%.1f,%.1f,%.1f",
						at.x, at.y, at.z));
			}
			case BEG_FEET -> {
				// This is the only trick that can fail. It reports false so the caller counts
				// nothing.
				if (Care.busy(s, c, now) || Care.storyAction(c, now)) return false;
				// Right behind the parent's heels.
				Vec3 at = StationScenes.behind(level, mama, look.scale(-1));
				// From more than 1.5 blocks away she walks over under BEG_OWNER, with 160 game
				// ticks to arrive, and begs on arrival.
				if (c.position().distanceTo(at) > 1.5) {
					c.goTo(BEG_OWNER, at, 1.1, cc -> begAtFeet(server, s, level, cc, mama), level.getGameTime() + 160L);
				} else {
					begAtFeet(server, s, level, c, mama);
				}
			}
		}
		return true;
	}

	/** The creature stops, faces the parent and begs, then is released or goes back to following. */
	static void begAtFeet(MinecraftServer server, StorySession s, ServerLevel level, PodkidyshEntity c, ServerPlayer mama) {
		// This can run later, as the walk's arrival callback, by which time the creature may be
		// dead.
		if (!c.isAlive()) return;
		c.getNavigation().stop();
		CowWatch.face(c, mama.position());
		c.getLookControl().setLookAt(mama, 30f, 30f);
		Care.oneShot(server, c, "beg", null);
		ModSounds.at(level, Care.mouth(c), ModSounds.BEG, 1.0f, 1.3f);
		// Gives up the BEG_OWNER hold that was taken for the walk.
		c.releaseOrFollow(BEG_OWNER, s.favorite);
	}

	/** A free spot under a roof, 5 to 9 blocks away and hidden from the parent's eyes; otherwise a spot behind them. */
	static Vec3 otherRoom(ServerLevel level, ServerPlayer mama, Vec3 look) {
		Vec3 eye = mama.getEyePosition();
		// Rings at radius 5, 7 and 9, with 8 headings offset by 22.5 degrees: 24 candidates, one
		// block above the feet.
		for (int r = 5; r <= 9; r += 2) {
			for (int k = 0; k < 8; k++) {
				double a = Math.toRadians(k * 45 + 22.5);
				Vec3 p = mama.position().add(Math.cos(a) * r, 1, Math.sin(a) * r);
				BlockPos b = BlockPos.containing(p);
				// The spot must be loaded, under a roof (no sky) and free of collision.
				if (!level.isLoaded(b) || level.canSeeSky(b)
						|| !level.getBlockState(b).getCollisionShape(level, b).isEmpty()) continue;
				var hit = level.clip(new net.minecraft.world.level.ClipContext(eye, p,
						net.minecraft.world.level.ClipContext.Block.COLLIDER,
						net.minecraft.world.level.ClipContext.Fluid.NONE, mama));
				// A blocked ray from the eyes means the spot is hidden, which is what is wanted
				// here.
				if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS) return p;
			}
		}
		// Fallback: 6 blocks behind the look direction, one block up.
		return mama.position().subtract(look.scale(6)).add(0, 1, 0);
	}

	/** Plays the given trick on mama right away. */
	public static boolean distractNow(MinecraftServer server, Kind kind) {
		StorySession s = StorySession.get(server);
		PodkidyshEntity c = Story.creature(server, s);
		ServerPlayer mama = c == null ? null : Story.mama(server, s, c.position());
		if (c == null || mama == null || s.has("night1_done")) return false;
		long now = Story.now(server);
		// JOKE is marked before the trick, so it stays set even if the trick fails.
		s.once(JOKE);
		if (!distract(server, s, now, c, mama, kind)) return false;
		// Unlike the timed path, this records no LAST_TO and starts no tension scene. It always
		// aims at mama.
		s.setTimer(LAST, kind.ordinal());
		s.setTimer(COUNT, Math.max(0, s.timer(COUNT)) + 1);
		s.setTimer(NEXT, now + StoryDirector.T(60 + StoryDirector.RND.nextInt(31)));
		Story.probe("night1_distraction",
				kind.id() + " n=" + s.timer(COUNT) + " to=" + mama.getGameProfile().name());
		return true;
	}

	static void hurry(StorySession s, long now) {
		// Makes the next trick due at once. tick still waits for night or a forced night, and for
		// Beats.free.
		s.once(JOKE);
		s.setTimer(NEXT, now);
	}
}
