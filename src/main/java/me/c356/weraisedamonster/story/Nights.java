package me.c356.weraisedamonster.story;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

/** Night helpers: the bite, the morning "why" question, door and bed lookups, and the sleep check. */
public final class Nights {

	/** Set when the "why" question is due. */
	static final String WHY = "night2_why";
	static final String WHY_SAID = "night2_why_said";
	static final String BED_COPY = "bed_copy";
	static final String BED_COPY_UP = "bed_copy_up";
	static final String BED_COPY_GONE = "bed_copy_gone";
	static final String BED_COPY_WAIT = "bed_copy_wait";
	static final String BED_AT = "bed_copy_at";
	static final String BED_COPY_STAND = "bed_copy_stand";
	static final String BED_COPY_SINCE = "bed_copy_since";

	public static final String ROLE_BED = "bed";

	static final double DOOR_NEAR = 8.0;
	static final double VANISH = 3.0;

	static final String BED_COPY_SEEN_BY = "bed_copy_seen_by";

	static final String BED_COPY_UNSEEN = "bed_copy_unseen";

	public static final String BED_COPY_WITNESS = "bed_copy_witness";
	static final double BITE_REACH = 3.5;

	private Nights() {}

	static long T(double s) {
		// Converts seconds to ticks through the mod config.
		return MonsterConfig.ticks(s);
	}

	/** The creature bites and scars the player, then goes back to following. */
	static void bite(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, ServerPlayer p) {
		ServerLevel level = (ServerLevel) c.level();
		Participant part = s.participant(p.getUUID());
		// The scar is applied at once. The scheduled steps below are only effects and the follow.
		Care.scar(p, part, 1);
		c.getNavigation().stop();
		CowWatch.face(c, p.position());
		c.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, p.getEyePosition());
		c.getLookControl().setLookAt(p, 60, 60);
		ModSounds.at(level, c.position().add(0, c.getBbHeight() * 0.5, 0), ModSounds.GROWL, 1.2f, 0.8f);

		// Uses "grab" when the model has that clip, otherwise "hit"; the probe reports which.
		String clip = Care.hasClip(c, "grab") ? "grab" : "hit";
		long len = Care.oneShot(server, c, clip, null);
		// The hit lands halfway through the clip, never before 4 ticks. A 30-tick clip hits at 15,
		// a 6-tick clip at 4.
		long hitAt = Math.max(4, len / 2);
		Scheduler.after(server, hitAt, () -> {
			// Delayed steps check both are still alive, since either may die in the meantime.
			if (!c.isAlive() || !p.isAlive()) return;
			c.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, p.getEyePosition());
			// Broadcasts the damage event; no hurt call is made here.
			level.broadcastDamageEvent(p, p.damageSources().mobAttack(c));
			ModSounds.at(level, p.getEyePosition(), ModSounds.CRUNCH, 1.2f, 1.3f);
			// Pull the player a little toward the creature.
			Vec3 pull = c.position().subtract(p.position()).multiply(1, 0, 1);
			// Skipped when both stand at the same spot, where the direction cannot be normalized.
			if (pull.lengthSqr() > 1.0E-4) {
				p.push(pull.normalize().scale(0.35));
				// Makes the server send the new velocity to the player's client.
				p.hurtMarked = true;
			}
		});
		Scheduler.after(server, hitAt + 15, () -> {
			if (c.isAlive()) Fx.say(c, "s3_bite", part);
		});
		Scheduler.after(server, len + 30, () -> {
			// Follows the favorite, or the bitten player if there is none.
			if (c.isAlive()) c.follow(s.favorite != null ? s.favorite : p.getUUID());
		});
		Story.probe("knock_bite", p.getGameProfile().name() + " scars="
				+ (part == null ? 0 : part.scars) + " max=" + p.getMaxHealth()
				+ String.format(java.util.Locale.ROOT, " from threshold d=%.1f clip=%s",
				c.distanceTo(p), clip));
		WeRaisedAMonsterMod.LOGGER.info("Story: night 2 bite, {} scarred", p.getGameProfile().name());
	}

	/** Once night two is done, the "why" question is asked during the day. */
	static void morningThree(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
		if (now % 20 != 0 || !s.has("night2_done")) return;
		ServerLevel level = Story.level(server);
		// The question is only asked during the day.
		if (StoryTime.isNight(level)) return;
		askWhy(server, s, now, c);
	}

	/** Never holds at present. */
	public static boolean bedCopyHolds(MinecraftServer server, StorySession s) {
		return false;
	}

	/** Once, the following creature stares at mama and asks why, if she is within 8 blocks. */
	static void askWhy(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
		// The question waits for the creature to be following, at least 100 ticks into the current
		// state and not mid-clip.
		if (!s.has(WHY) || s.has(WHY_SAID) || c == null || c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)
				|| c.mode() != PodkidyshEntity.Mode.FOLLOW || now - s.stateTick < 100
				|| Care.oneShotPlaying(c, now)) return;
		ServerPlayer mama = Story.mama(server, s, c.position());
		if (mama == null || mama.level() != c.level() || c.distanceTo(mama) > 8) return;
		// Marked before speaking, so the question is asked only once.
		s.once(WHY_SAID);
		c.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, mama.getEyePosition());
		c.getLookControl().setLookAt(mama, 30f, 30f);
		Care.brief(server, c, "stare", 80);
		Fx.say(c, "s3_why", s.participant(mama.getUUID()));
		Story.probe("why_not_open", "");
	}

	/** The nearest lower half of a door that players can open by hand, within r. */
	static BlockPos doorNear(ServerLevel level, BlockPos at, double r) {
		// Scans a box of ceil(r) sideways and 3 up and down, then keeps only spots within distance
		// r. With r=12 that is 25x7x25 blocks.
		int ir = (int) Math.ceil(r);
		BlockPos best = null;
		double bd = Double.MAX_VALUE;
		for (BlockPos p : BlockPos.betweenClosed(at.offset(-ir, -3, -ir),
				at.offset(ir, 3, ir))) {
			BlockState st = level.getBlockState(p);
			// Lower halves only, so each door counts once. HALF is read only once the block is
			// known to be a door.
			if (!openableDoor(st)
					|| st.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER) continue;
			double d = p.distSqr(at);
			// Ties keep the first door found.
			if (d <= r * r && d < bd) {
				bd = d;
				// Copied because betweenClosed hands out one reused mutable position.
				best = p.immutable();
			}
		}
		return best;
	}

	/** The outer side of a door: the side open to the sky, otherwise the side farther from mama. */
	static BlockPos outside(ServerLevel level, BlockPos door, ServerPlayer mama) {
		Direction f = level.getBlockState(door).getValue(DoorBlock.FACING);
		BlockPos a = door.relative(f);
		BlockPos b = door.relative(f.getOpposite());
		boolean skyA = level.canSeeSky(a.above());
		boolean skyB = level.canSeeSky(b.above());
		// If exactly one side is open to the sky, that side is outside.
		if (skyA != skyB) return skyA ? a : b;
		// Both or neither open to the sky: the side farther from mama wins, and a wins a tie.
		return a.distSqr(mama.blockPosition()) >= b.distSqr(mama.blockPosition()) ? a : b;
	}

	static boolean openableDoor(BlockState st) {
		return st.getBlock() instanceof DoorBlock d && d.type().canOpenByHand();
	}

	static boolean isOpen(ServerLevel level, BlockPos door) {
		BlockState st = level.getBlockState(door);
		return st.getBlock() instanceof DoorBlock d && d.isOpen(st);
	}

	/** Opens or closes the door only if it is not already in that state. */
	static void setOpen(ServerLevel level, BlockPos door, boolean open) {
		BlockState st = level.getBlockState(door);
		if (st.getBlock() instanceof DoorBlock d && d.isOpen(st) != open) {
			// Passes no entity as the one opening the door.
			d.setOpen(null, level, st, door, open);
		}
	}

	/** The nearest bed head. */
	static BlockPos bedNear(ServerLevel level, BlockPos at, int r) {
		BlockPos best = null;
		double bd = Double.MAX_VALUE;
		// Only the scan box limits the distance, 3 blocks up and down. Ties keep the first bed
		// found.
		for (BlockPos p : BlockPos.betweenClosed(at.offset(-r, -3, -r), at.offset(r, 3, r))) {
			BlockState st = level.getBlockState(p);
			if (!(st.getBlock() instanceof BedBlock)
					|| st.getValue(BedBlock.PART) != BedPart.HEAD) continue;
			double d = p.distSqr(at);
			if (d < bd) {
				bd = d;
				best = p.immutable();
			}
		}
		return best;
	}

	/** Home bed first, then a bed near the favorite parent. */
	static BlockPos findBed(MinecraftServer server, StorySession s) {
		ServerLevel level = Story.level(server);
		// Beds within 12 of home first. A bed near the favorite counts only if they are in the
		// same level. Null if neither has one.
		BlockPos bed = bedNear(level, Story.home(server, s), 12);
		if (bed == null) {
			ServerPlayer mama = Story.player(server, s.favorite);
			if (mama != null && mama.level() == level) bed = bedNear(level, mama.blockPosition(), 12);
		}
		return bed;
	}

	/** A spot near the bed to stand in: sturdy floor that is not the bed, two free blocks above; null if none. */
	static BlockPos standNear(ServerLevel level, BlockPos bed) {
		for (int r = 1; r <= 2; r++) {
			// The r=2 box also covers the r=1 spots, which have already failed. The first match in
			// scan order is returned, not the nearest.
			for (BlockPos p : BlockPos.betweenClosed(bed.offset(-r, -1, -r), bed.offset(r, 1, r))) {
				BlockState below = level.getBlockState(p.below());
				if (!below.isFaceSturdy(level, p.below(), Direction.UP)
						|| !level.getBlockState(p).getCollisionShape(level, p).isEmpty()
						|| !level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()
						|| below.getBlock() instanceof BedBlock) continue;
				return p.immutable();
			}
		}
		return null;
	}

	/** The line key explaining why sleep is blocked now, or null when it is not. */
	public static String sleepProblem(MinecraftServer server) {
		StorySession s = StorySession.get(server);
		// While presence_away is set, sleep is never blocked.
		if (s.has("presence_away")) return null;
		String key = StoryFlow.nightEventKey(s.state);
		ServerLevel level = Story.level(server);
		// The night event counts as done only when a key exists and its flag is set.
		if (StoryFlow.sleepBlocked(s.state, key, key != null && s.has(key),
				StoryTime.isDay(level), level.isDarkOutside(),
				s.has("s4_day_seen"))) {
			return StoryFlow.sleepLineKey(s.state);
		}
		return null;
	}
}
