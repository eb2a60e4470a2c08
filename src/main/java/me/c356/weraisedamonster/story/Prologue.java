package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.GlbPropEntity;
import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.registry.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The prologue: the nest arrives.
 *
 * Stages, in script order:
 *   1. prologue_silence  — during the daytime window the sky goes quiet around one player.
 *   2. prologue_wings    — a little later giant wings sweep past, screens shake, and the nest
 *      is thrown to a spot behind the player (SiteFinder).
 *   3. nest lands        — the chick is placed STAY-held and crying, the warbler prop sits by
 *      the nest, the egg is placed, a cuckoo feather drifts down, and a nearby dog growls at it.
 *
 * After this the chick squeaks at intervals while the story is in the NEST state.
 *
 * State lives in the session (flags, timers, the nest position), and the warbler prop is found
 * by area, so a restart mid-beat picks up where it left off.
 */
public final class Prologue {
	private Prologue() {}

	// timers and flags in the session
	static final String HOOK = "prologue_hook";
	static final String SILENCE = "prologue_silence"; // the sky goes quiet
	static final String WINGS = "prologue_wings";     // the wings sweep in behind them
	static final String THROWN = "prologue_nest";     // the nest has been thrown
	// how long to wait for a site directly behind the player before searching wider
	static final long WIDE_AFTER = 60;
	static final String LAND = "prologue_land";
	static final String SQUEAK = "nest_squeak";    // next squeak of the chick in the nest
	static final String CHICK_MISSING = "nest_chick_missing";

	// the hook may only fire during this part of the day
	static final long MORNING = 1000;
	static final long LATEST_HOOK = 9000;

	/** How long the birds stay gone after the silence. */
	static final long BIRDS_BACK_TICKS = 20L * 4L;
	/**
	 * How long the chick may be missing from the nest before it is recreated.
	 */
	static final long CHICK_GRACE_TICKS = 20L * 5;
	// set while the prologue is waiting for morning
	public static final String WAIT_MORNING = "prologue_waits_morning";
	static final long LAND_DELAY = 30; // ticks between the throw and the landing
	static final float SHAKE_SECONDS = 1.5f;
	static final float SHAKE_STRENGTH = 0.7f;

	static boolean hookWindow(ServerLevel level) {
		long t = StoryTime.dayTime(level);
		// Day time from 1000 up to but not including 9000.
		return t >= MORNING && t < LATEST_HOOK;
	}

	static void tick(MinecraftServer server, StorySession s, long now) {
		ServerLevel level = Story.level(server);
		List<ServerPlayer> ps = Story.online(server, s);
		// morning has come for a session that was waiting: pull the hook in to the configured delay
		if (s.has(WAIT_MORNING) && hookWindow(level)) {
			s.flags.remove(WAIT_MORNING);
			long wait = StoryDirector.T(MonsterConfig.get().prologueSeconds);
			// Only ever pulls the hook earlier; a hook already due sooner than the configured
			// delay is left alone.
			if (s.timer(HOOK) > now + wait) s.setTimer(HOOK, now + wait);
			Story.probe("story_morning", "the prologue begins");
		}
		if (s.has(THROWN)) {
			// A negative timer means unset, so a thrown nest with no landing time lands on the
			// first poll where a player is online.
			if (s.timer(LAND) < 0) s.setTimer(LAND, now);
			if (!ps.isEmpty() && s.due(LAND, now)) land(server, s, now, target(server, s, ps));
			return;
		}
		if (ps.isEmpty() || !s.due(HOOK, now)) return;
		if (!s.has(SILENCE)) {
			// the silence only starts inside the daytime window; otherwise keep waiting
			if (!hookWindow(level)) return;
			ServerPlayer target = Mimicry.pickNearOthers(ps);
			s.once(SILENCE);
			s.prologueTarget = target.getUUID();
			// the silence is centred in the sky behind and above the target
			Vec3 up = target.position().add(0, 12, 0).subtract(target.getLookAngle().multiply(1, 0, 1).normalize().scale(8));
			Fx.silence(server, ps, up, 6.0f);
			// 50 ticks, two and a half seconds.
			s.setTimer(WINGS, now + 50); // let the quiet be heard first
			s.setTimer("birds_back", now + BIRDS_BACK_TICKS);
			Story.probe("silence", target.getGameProfile().name());
			WeRaisedAMonsterMod.LOGGER.info("Story: prologue silence around {}", target.getGameProfile().name());
			return;
		}
		if (!s.due(WINGS, now)) return;
		ServerPlayer target = target(server, s, ps);
		BlockPos at = SiteFinder.behind(level, target);
		// no site right behind them for a while: widen the search
		if (at == null && now - s.timer(WINGS) > WIDE_AFTER) {
			at = SiteFinder.behindWide(level, target);
		}
		if (at == null) return; // still waiting for a usable site
		// once() is true only the first time, so the nest is thrown once even if a site keeps
		// being found on later polls.
		if (s.once(THROWN)) throwNest(server, s, now, target, at);
	}

	static ServerPlayer target(MinecraftServer server, StorySession s, List<ServerPlayer> ps) {
		ServerPlayer t = Story.player(server, s.prologueTarget);
		// A target that is offline or not in the online list is replaced, and the choice is saved
		// in the session.
		if (t == null || !ps.contains(t)) {
			t = Mimicry.pickNearOthers(ps);
			s.prologueTarget = t.getUUID();
			s.setDirty();
		}
		return t;
	}

	/**
	 * Collapse the waits so the next tick fires the pending stage.
	 * @return whether there is anything to hurry
	 */
	static boolean hurry(MinecraftServer server, StorySession s, long now) {
		s.setTimer(HOOK, now);
		// silence first, then the wings on the next poll
		if (s.has(SILENCE) && !s.has(THROWN)) s.setTimer(WINGS, now);
		if (s.has(THROWN)) s.setTimer(LAND, now);
		// True once the silence has happened, or while the hook window is open so the silence can
		// start.
		return s.has(SILENCE) || hookWindow(Story.level(server));
	}

	/**
	 * Throw the nest behind this exact player now, skipping the wait.
	 * @return whether the nest was thrown (it needs dry ground to land on)
	 */
	static boolean throwNow(MinecraftServer server, StorySession s, long now, ServerPlayer p) {
		ServerLevel level = Story.level(server);
		// Nothing is thrown for a player outside the story level.
		if (p.level() != level) return false;
		BlockPos at = SiteFinder.behind(level, p);
		if (at == null) at = SiteFinder.behindWide(level, p);
		if (at == null) {
			// no site found: fall back to dry ground a few blocks behind the player
			Vec3 back = p.getLookAngle().multiply(1, 0, 1);
			// Looking straight up or down leaves almost no horizontal look, so a fixed four blocks
			// along negative Z is used instead.
			back = back.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, -4) : back.normalize().scale(-4);
			BlockPos g = Story.dryGround(level, p.getX() + back.x, p.getZ() + back.z, 8);
			SiteScore.Column col = SiteFinder.column(level, g.getX(), g.getZ());
			if (col.water() || col.badGround()) {
				Story.probe("nest_thrown", "no dry ground");
				return false;
			}
			// The nest sits one block above the surface of that column.
			at = new BlockPos(g.getX(), col.surfaceY() + 1, g.getZ());
		}
		s.once(SILENCE);
		s.prologueTarget = p.getUUID();
		// Marks the hook as spent so the regular tick does not start a second silence.
		s.setTimer(HOOK, now);
		// Cleared first so once() sets the flag afresh and a nest that was already thrown is
		// thrown again here.
		s.flags.remove(THROWN);
		s.once(THROWN);
		throwNest(server, s, now, p, at);
		return true;
	}

	static void throwNest(MinecraftServer server, StorySession s, long now, ServerPlayer target, BlockPos at) {
		ServerLevel level = Story.level(server);
		s.place("nest", at);
		s.setTimer(LAND, now + LAND_DELAY);
		// --- the approach: giant wing beats moving from above and behind the player toward the nest ----
		Vec3 back = target.getLookAngle().multiply(1, 0, 1).normalize().scale(-4);
		Vec3 over = target.position().add(back).add(0, 4.5, 0);
		List<ServerPlayer> near = new ArrayList<>();
		// Only players within 32 blocks of the target have their screens shaken.
		for (ServerPlayer p : level.players()) if (p.distanceTo(target) < 32) near.add(p);
		Fx.screen(near, "shake", SHAKE_SECONDS, SHAKE_STRENGTH);
		for (int i = 0; i < 4; i++) {
			final int seq = i;
			// Four beats at ticks 0, 7, 14 and 21, pitch rising 0.85 to 1.00, each a third further
			// from above the player to the nest and dropping from 1.0 to 0.1 above that line.
			final float pitch = 0.85f + i * 0.05f;
			Scheduler.after(server, i * 7L,
					() -> ModSounds.at(level, over.add(Story.center(at).subtract(over).scale(seq / 3.0)).add(0, 1.0 - seq * 0.3, 0),
							ModSounds.WINGS_GIANT, 4f, pitch));
		}
		// leaves and feathers falling around the player in three waves
		Vec3 eye = target.getEyePosition();
		Vec3 look = target.getLookAngle().multiply(1, 0, 1);
		look = look.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : look.normalize();
		// A final copy for the scheduled lambdas.
		Vec3 fLook = look;
		for (int w = 0; w < 3; w++) {
			Scheduler.after(server, w * 10L, () -> {
				fall(level, eye.add(fLook.scale(3)), 2.5, 24, 10);
				fall(level, target.position().add(0, 4, 0), 8.0, 40, 14);
				// what falls past them at head height: only feathers
				fall(level, eye.add(fLook.scale(1.6)).add(0, -1.2, 0), 1.0, 0, 8);
			});
		}
		// --- the shadow: dark dust swept along the ground from behind the player past the nest ------
		Vec3 from = target.position().subtract(look.scale(6));
		// Ends four blocks beyond the nest on the line from the player, so the shadow runs past
		// it.
		Vec3 to = Story.center(at).add(Story.center(at).subtract(target.position()).multiply(1, 0, 1).normalize().scale(4));
		// Horizontal perpendicular to the look; the dust spreads wider across the path than along
		// it.
		Vec3 side = new Vec3(-look.z, 0, look.x);
		// Eleven steps, one every 2 ticks, so the shadow crosses in 20 ticks.
		for (int k = 0; k <= 10; k++) {
			final double u = k / 10.0;
			final Vec3 c = from.add(to.subtract(from).scale(u));
			Scheduler.after(server, k * 2L, () -> {
				// placed on the ground under each step
				int y = Story.groundY(level, (int) Math.floor(c.x), (int) Math.floor(c.z));
				level.sendParticles(new DustParticleOptions(0x151519, 3.2f), true, true,
						c.x, y + 0.15, c.z, 21, 0.35 + Math.abs(side.x) * 1.2, 0.02, 0.35 + Math.abs(side.z) * 1.2, 0);
			});
		}
		// a cloud of leaves above the nest site
		leaves(level, Story.center(at).add(0, 4, 0), 30);
		Story.probe("nest_thrown", at.toShortString());
	}

	/**
	 * One falling column of tinted leaves and cuckoo feathers around a point.
	 */
	static void fall(ServerLevel level, Vec3 at, double r, int leaves, int feathers) {
		if (leaves > 0)
			level.sendParticles(ColorParticleOption.create(ParticleTypes.TINTED_LEAVES, 0xFF4F8A2E),
					true, true, at.x, at.y + 2.5, at.z, leaves, r * 0.55, 0.9, r * 0.55, 0);
		if (feathers > 0)
			level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, ModRegistries.CUCKOO_FEATHER),
					true, true, at.x, at.y + 1.5, at.z, feathers, r * 0.45, 0.6, r * 0.45, 0.02);
	}

	static void leaves(ServerLevel level, Vec3 at, int count) {
		level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OAK_LEAVES.defaultBlockState()),
				at.x, at.y, at.z, count, 1.2, 0.8, 1.2, 0.02);
	}

	static void land(MinecraftServer server, StorySession s, long now, ServerPlayer target) {
		ServerLevel level = Story.level(server);
		BlockPos at = s.place("nest");
		// Without a nest position the throw is undone; the next poll goes back through the wings
		// stage and finds a new site.
		if (at == null) { s.flags.remove(THROWN); s.setDirty(); return; }
		// never land the nest in plain view of the target — look for another spot behind them
		if (Sight.sees(target, Vec3.atCenterOf(at))) {
			BlockPos again = SiteFinder.behind(level, target);
			if (again == null) again = SiteFinder.behindWide(level, target);
			if (again != null) { at = again; s.place("nest", at); }
		}
		Vec3 c = Story.center(at);
		float yaw = (float) Story.yawTo(c.x, c.z, target.getX(), target.getZ());
		// whether anyone could see the landing, reported in the probe below
		boolean seen = Sight.anyoneSees(Story.watchers(server), c.add(0, 0.3, 0));
		PodkidyshEntity chick = chickInNest(server, s, at, yaw);
		// LAND is still due, so a failed spawn is retried on every poll until the chick exists.
		if (chick == null) return;
		Egg.placeInNest(server, s, at, yaw);
		// --- the landing: a thud and a burst of leaves ----
		ModSounds.at(level, c, ModSounds.THUD, 1.5f, 1.0f);
		leaves(level, c.add(0, 1.5, 0), 12);
		// a cuckoo feather drifts down beside the nest
		double side = Math.toRadians(yaw + 90);
		// 1.5 blocks to the side of the nest's facing and 2.5 blocks up.
		Vec3 f = c.add(-Math.sin(side) * 1.5, 2.5, Math.cos(side) * 1.5);
		Story.dropStoryItem(level, f, new ItemStack(ModRegistries.CUCKOO_FEATHER), new Vec3(0, -0.02, 0));
		s.clearTimer(LAND);
		s.setTimer(SQUEAK, now + 20);
		Wolf dog = Story.dog(server, s);
		// 196 is 14 squared: only a dog within 14 blocks growls.
		if (dog != null && dog.distanceToSqr(c) < 196) Story.dogGrowlAt(server, s, c);
		StoryDirector.enter(server, s, StoryState.NEST, now);
		String detail = String.format(Locale.ROOT, "seen=%b pos=%s dist=%.1f",
				seen, at.toShortString(), Math.sqrt(target.distanceToSqr(c)));
		Story.probe("nest_landed", detail);
		WeRaisedAMonsterMod.LOGGER.info("Story: nest landed {}", detail);
	}

	/**
	 * The chick in the nest: STAY-held, crying, with the warbler prop beside it.
	 * Creates the chick when the session has none.
	 *
	 * @return the chick, found or created — or null when it could not be spawned
	 */
	static PodkidyshEntity chickInNest(MinecraftServer server, StorySession s, BlockPos at, float yaw) {
		ServerLevel level = Story.level(server);
		Vec3 c = Story.center(at);
		PodkidyshEntity chick = Story.creature(server, s);
		if (chick == null) {
			chick = ModRegistries.PODKIDYSH.create(level, EntitySpawnReason.EVENT);
			if (chick == null) return null;
			chick.setPos(c.x, c.y + 0.12, c.z);
			chick.setYRot(yaw);
			chick.setYBodyRot(yaw);
			chick.setYHeadRot(yaw);
			chick.setStage(1);
			chick.hold("prologue", PodkidyshEntity.Mode.STAY);
			// restore the previous creature id if the spawn fails
			UUID old = s.creature;
			s.creature = chick.getUUID();
			if (!level.addFreshEntity(chick)) { s.creature = old; return null; }
			s.setDirty();
		}
		// Runs for a found chick too, so recovery reapplies the cry, the clearing and the warbler.
		chick.playAction("cry", true);
		flatten(level, at);
		// only place the warbler prop if none is already at the nest
		if (level.getEntitiesOfClass(GlbPropEntity.class,
				new AABB(at).inflate(1.5),
				e -> "nest_warbler".equals(e.asset())).isEmpty()) {
			StoryDirector.prop(level, "nest_warbler", c, yaw);
		}
		return chick;
	}

	/**
	 * Clears replaceable plants and snow from the nest block and the block above it.
	 */
	static void flatten(ServerLevel level, BlockPos at) {
		for (BlockPos q : new BlockPos[]{at.above(), at}) {
			BlockState st = level.getBlockState(q);
			// Air needs nothing, and blocks holding fluid are left so water is not removed.
			if (st.isAir() || !st.getFluidState().isEmpty()) continue;
			if (st.canBeReplaced() || st.is(BlockTags.FLOWERS) || st.is(Blocks.SNOW)) {
				// Flag 18 updates clients but skips neighbour shape updates, so a two-block
				// plant's other half is not broken by this.
				level.setBlock(q, Blocks.AIR.defaultBlockState(), 18);
				// the upper half of a two-block plant goes too
				BlockState up = level.getBlockState(q.above());
				if (up.getBlock() == st.getBlock() && up.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF))
					level.setBlock(q.above(), Blocks.AIR.defaultBlockState(), 18);
			}
		}
	}

	/** Poll while state is NEST: keeps the chick crying and squeaking, and recovers it when it is gone. */
	static void tickNest(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
		ServerLevel level = Story.level(server);
		if (c == null) { recoverChick(server, s, now); return; }
		// Seeing the chick resets the grace period.
		s.clearTimer(CHICK_MISSING);
		if (Care.idle(c, now)) c.playAction("cry", true);
		if (!s.due(SQUEAK, now)) return;
		// squeak the first time, and afterwards only while nobody is close to the chick
		boolean near = false;
		// 9 is 3 squared: someone within 3 blocks counts as close.
		for (ServerPlayer p : Story.watchers(server)) if (p.distanceToSqr(c) < 9) { near = true; }
		// Evaluated before the test so the flag is set by the first due squeak whether or not
		// anyone is near.
		boolean first = s.once("nest_first_squeak");
		if (first || !near) {
			ModSounds.at(level, c.position().add(0, 0.5, 0), ModSounds.SQUEAK, 2.5f,
				1.1f + StoryDirector.RND.nextFloat() * 0.3f);
			Story.probe("squeak", "");
		}
		// irregular interval
		s.setTimer(SQUEAK, now + 40 + StoryDirector.RND.nextInt(21));
	}

	/**
	 * Recreates the chick in the nest once it has been missing for the grace period.
	 */
	static void recoverChick(MinecraftServer server, StorySession s, long now) {
		ServerLevel level = Story.level(server);
		BlockPos at = s.place("nest");
		List<ServerPlayer> ps = Story.online(server, s);
		// needs a nest, a player online and the nest loaded
		if (at == null || ps.isEmpty() || !level.isLoaded(at)) { s.clearTimer(CHICK_MISSING); return; }
		long missing = s.timer(CHICK_MISSING);
		// The first poll without a chick only records when it went missing.
		if (missing < 0) { s.setTimer(CHICK_MISSING, now); return; }
		// 100 ticks of absence before the chick is recreated.
		if (now - missing < CHICK_GRACE_TICKS) return;
		ServerPlayer near = Story.nearest(ps, Story.center(at));
		float yaw = (float) Story.yawTo(at.getX() + 0.5, at.getZ() + 0.5, near.getX(), near.getZ());
		if (chickInNest(server, s, at, yaw) != null) {
			s.clearTimer(CHICK_MISSING);
			Story.probe("nest_chick_recovered", at.toShortString());
			WeRaisedAMonsterMod.LOGGER.info("Story: chick recreated in the nest at {}", at.toShortString());
		}
	}
}
