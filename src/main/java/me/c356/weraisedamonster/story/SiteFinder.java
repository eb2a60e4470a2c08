package me.c356.weraisedamonster.story;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Finds ground to stand or build on - behind someone (out of view), ahead of them, on flat open land. */
public final class SiteFinder {
	private SiteFinder() {}

	static final double CONE = 28, WIDE_CONE = 70, ANGLE_STEP = 7;
	static final int DIST_STEP = 4;
	static final double HOME_CLEARANCE = 16, PLAYER_CLEARANCE = 12;
	static final int HAZARD_MARGIN = 6, HAZARD_DEPTH = 6, NO_HAZARD = 0, FIRE = 1, LAVA = 2, BUILT_BELOW = 16, BUILT_ABOVE = 20;

	static SiteScore.Column column(ServerLevel level, int x, int z) {
		// An unloaded chunk yields a column flagged as bad ground, so every caller rejects it
		// without loading the chunk.
		if (!level.getChunkSource().hasChunk(x >> 4, z >> 4)) return new SiteScore.Column(level.getMinY(), false, false, true);
		// The heightmap gives the first free Y above the terrain, so minus one is the top solid
		// block itself.
		int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
		BlockPos top = new BlockPos(x, y, z);
		BlockState st = level.getBlockState(top), above = level.getBlockState(top.above()), ground = surface(level, top);
		// Water in the top block, the block above it or the ground under snow disqualifies the
		// column.
		boolean water = !st.getFluidState().isEmpty() || !above.getFluidState().isEmpty() || !ground.getFluidState().isEmpty();
		boolean tree = st.is(BlockTags.LOGS) || st.is(BlockTags.LEAVES) || above.is(BlockTags.LEAVES);
		return new SiteScore.Column(y, water, tree, !naturalGround(ground));
	}

	public static BlockState surface(ServerLevel level, BlockPos top) {
		BlockState st = level.getBlockState(top);
		// A snow layer is looked through, so the block it lies on decides the ground type.
		return st.is(Blocks.SNOW) ? level.getBlockState(top.below()) : st;
	}

	/** Natural overworld ground a site may sit on. */
	public static boolean naturalGround(BlockState st) {
		return st.is(BlockTags.SUBSTRATE_OVERWORLD) || st.is(BlockTags.SAND) || st.is(BlockTags.TERRACOTTA)
				|| st.is(BlockTags.BASE_STONE_OVERWORLD) || st.is(Blocks.GRAVEL) || st.is(Blocks.SNOW_BLOCK);
	}

	/** A spot behind the player where {@code c} can stand. With {@code unseen} the spot must also be out of the
	 *  player's sight. Null if none is found. */
	public static Vec3 standBehind(ServerLevel level, ServerPlayer p, PodkidyshEntity c, double maxAngle, boolean unseen) {
		// Only the player itself watches here; null turns the sight test off.
		return standBehind(level, p, c, maxAngle, unseen ? List.of(p) : null);
	}

	/** As {@link #standBehind(ServerLevel, ServerPlayer, PodkidyshEntity, double, boolean)} but hidden-ness is judged
	 *  against {@code watchers} (null = no one watching: every standable spot behind counts). */
	public static Vec3 standBehind(ServerLevel level, ServerPlayer p, PodkidyshEntity c, double maxAngle, List<ServerPlayer> watchers) {
		boolean unseen = watchers != null;
		double yaw = p.getYRot() + 180;
		// Offsets alternate around straight behind. With maxAngle 45, steps is 3 and the offsets
		// are 0, -15, +15, -30, +30, -45, +45 degrees.
		for (int i = 0, steps = (int) Math.floor(maxAngle / 15); i <= steps * 2; i++) {
			double off = (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * 15;
			double a = Math.toRadians(yaw + off);
			for (double r : new double[]{2.2, 2.6, 3.0}) {
				// Minus sine for x and plus cosine for z follow the facing vector for a yaw. The
				// 180 added above turns it to point behind.
				double x = p.getX() - Math.sin(a) * r, z = p.getZ() + Math.cos(a) * r;
				// Heights run from 2 above to 3 below the feet. Only the first standable height
				// gets the sight test; if that one is seen, the break moves on to the next radius.
				for (int dy = 2; dy >= -3; dy--) {
					BlockPos q = BlockPos.containing(x, p.getY() + dy, z);
					if (!c.canStandAt(level, q)) continue;
					Vec3 v = new Vec3(q.getX() + 0.5, q.getY(), q.getZ() + 0.5);
					// A lone watcher who is the player gets a single point test at mid-body
					// height. Several watchers are tested against the whole bounding box.
					if (!unseen || (watchers.size() == 1 && watchers.get(0) == p
							? !Sight.sees(p, v.add(0, c.getBbHeight() * 0.5, 0))
							: Sight.unseen(watchers, c.getDimensions(c.getPose()).makeBoundingBox(v)))) return v;
					break;
				}
			}
		}
		return null;
	}

	/** Search parameters: allowed height span, tree policy, remembered failures, try limit, positions to keep
	 *  clear of, and an optional sight test. */
	public record Rules(int maxSpan, boolean ignoreTrees, Set<Long> failed, int maxTries, List<BlockPos> avoid,
			Predicate<BlockPos> hidden) {
		/**
		 * With no failure set, remember() does nothing, and the try limit is never reached.
		 */
		public static final Rules NORMAL = new Rules(SiteScore.MAX_SPAN, false, null, Integer.MAX_VALUE);

		/** No positions to avoid. */
		public Rules(int maxSpan, boolean ignoreTrees, Set<Long> failed, int maxTries) {
			this(maxSpan, ignoreTrees, failed, maxTries, List.of());
		}
		/** No custom sight test: sight is judged by the watchers' line of sight. */
		public Rules(int maxSpan, boolean ignoreTrees, Set<Long> failed, int maxTries, List<BlockPos> avoid) {
			this(maxSpan, ignoreTrees, failed, maxTries, avoid, null);
		}
	}

	public static long key(int x, int z) {
		// The mask keeps a negative z from sign-extending over x. For example, x=1 and z=-1 give
		// 0x1_FFFFFFFF.
		return ((long) x << 32) ^ (z & 0xffffffffL);
	}

	/** Flatness score of the size x size footprint centred on (x, z), or -1 if it cannot fit here. Higher is better. */
	public static double score(ServerLevel level, int x, int z, int size) {
		return gridScore(level, x, z, size, column(level, x, z), Rules.NORMAL);
	}

	/** score() given the already-gathered centre column. */
	static double gridScore(ServerLevel level, int x, int z, int size, SiteScore.Column centre, Rules rules) {
		// The grid covers x-h to x-h+size-1, so an even size leans one block towards negative x
		// and z. Size 4 covers x-2 to x+1.
		int h = size / 2, min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (int dx = 0; dx < size; dx++)
			for (int dz = 0; dz < size; dz++) {
				SiteScore.Column c = dx == h && dz == h ? centre : column(level, x - h + dx, z - h + dz);
				if (SiteScore.rejected(c, rules.ignoreTrees())) return -1;
				min = Math.min(min, c.surfaceY());
				max = Math.max(max, c.surfaceY());
				// Stop as soon as the span exceeds the limit.
				if (max - min > rules.maxSpan()) return -1;
			}
		// A size of 0 or less runs no loop and is rejected here.
		return size <= 0 ? -1 : SiteScore.spanScore(max - min, rules.maxSpan());
	}

	/** Best site ahead along {@code yaw}; widens the cone and range if the first pass finds nothing. */
	public static BlockPos ahead(ServerLevel level, Vec3 from, float yaw, int min, int max, int size, List<ServerPlayer> watchers) {
		return ahead(level, from, yaw, min, max, size, watchers, Rules.NORMAL);
	}

	public static BlockPos ahead(ServerLevel level, Vec3 from, float yaw, int min, int max,
								 int size, List<ServerPlayer> watchers, Rules rules) {
		int h = size / 2;
		BlockPos best = null;
		double bestScore = 0;
		// The wide pass runs only when the first pass found nothing. The try count carries over
		// between passes.
		for (int pass = 0, tries = 0; pass < 2 && best == null; pass++) {
			double cone = pass == 0 ? CONE : WIDE_CONE;
			// Integer maths: a max of 40 gives 60.
			int far = pass == 0 ? max : max * 3 / 2;
			scan:
			for (int step = 0; step * ANGLE_STEP <= cone; step++)
				for (int sign : step == 0 ? new int[]{1} : new int[]{1, -1}) {
					// Angles go 0, ±7, ±14 and so on, up to 28 degrees in the first pass and 70 in
					// the second.
					double a = sign * step * ANGLE_STEP;
					for (int d = min; d <= far; d += DIST_STEP) {
						// The wide pass only looks outside the first pass's cone or range.
						if (pass == 1 && Math.abs(a) <= CONE && d <= max) continue;
						double r = Math.toRadians(yaw + a);
						// Floor rather than a cast, so negative coordinates land in the right
						// block.
						int x = (int) Math.floor(from.x - Math.sin(r) * d), z = (int) Math.floor(from.z + Math.cos(r) * d);
						long k = key(x, z);
						// Skip remembered failures and spots too close to players or avoided positions.
						if (rules.failed() != null && rules.failed().contains(k) || nearPlayer(watchers, x + 0.5, z + 0.5)
								|| nearAny(rules.avoid(), x + 0.5, z + 0.5, HOME_CLEARANCE + h)) continue;
						SiteScore.Column centre = column(level, x, z);
						// Only terrain failures are remembered. A spot skipped for sight or
						// nearness is tried again on the next search.
						if (SiteScore.rejected(centre, rules.ignoreTrees())) { remember(rules, k); continue; }
						BlockPos p = new BlockPos(x, centre.surfaceY() + 1, z);
						// A given hidden predicate replaces the line-of-sight test entirely.
						if (rules.hidden() != null ? !rules.hidden().test(p) : Sight.anyoneSees(watchers, Vec3.atCenterOf(p)))
							continue;
						// Cheap check on the centre and four corners before scoring the full footprint.
						SiteScore.Column[][] probe = {{centre,
								column(level, x - h, z - h), column(level, x + h, z - h),
								column(level, x - h, z + h), column(level, x + h, z + h)}};
						// The full grid's spread is at least the probe's spread, so the probe
						// score is an upper bound. A probe that cannot beat the best cannot be
						// beaten by the full grid either.
						double corners = SiteScore.score(probe, rules.maxSpan(), rules.ignoreTrees());
						if (corners < 0) remember(rules, k);
						if (corners <= bestScore) continue;
						// Only full-grid scorings count as tries. Going over the limit ends both
						// passes with whatever is best so far, possibly null.
						if (++tries > rules.maxTries()) return best;
						double sc = gridScore(level, x, z, size, centre, rules);
						if (sc < 0) remember(rules, k);
						if (sc <= bestScore) continue;
						// Only check hazards and builds where the surrounding chunks are already loaded.
						if (!areaLoaded(level, x, z, size / 2 + HAZARD_MARGIN)) continue;
						// Reject sites near fire or lava.
						int hz = sc > bestScore ? hazard(level, x, z, size, centre.surfaceY()) : NO_HAZARD;
						if (hz != NO_HAZARD) {
							// Fire is not remembered, so the spot can be tried again on a later
							// search.
							if (hz == LAVA) remember(rules, k); // only lava is remembered as a failure
							Story.probe("site_hazard", x + "," + z + " size=" + size + (hz == FIRE ? " fire" : ""));
							continue;
						}
						if (sc > bestScore && built(level, x, z, size, centre.surfaceY() + 1)) {
							remember(rules, k);
							Story.probe("site_built", x + "," + z + " size=" + size);
							continue;
						}
						best = p;
						bestScore = sc;
						// A score of 1 only comes from a span of 0.
						if (bestScore >= 1) break scan; // perfect: take it
					}
				}
		}
		return best;
	}

	/** Public wrapper for other spawning logic: any fire/lava in or around the size footprint? */
	public static boolean hazardNear(ServerLevel level, int x, int z, int size, int padY) {
		return hazard(level, x, z, size, padY) != NO_HAZARD;
	}

	/** NO_HAZARD / FIRE / LAVA in and around the size footprint (HAZARD_MARGIN blocks out): each column is scanned
	 *  from just above its surface down, deeper under the pad itself, and the canopy top is checked for fire. */
	static int hazard(ServerLevel level, int x, int z, int size, int padY) {
		// Size 9 gives h 4 and r 10, so a 21 x 21 area is scanned.
		int h = size / 2, r = h + HAZARD_MARGIN;
		BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
		boolean fire = false;
		for (int dx = -r; dx <= r; dx++)
			for (int dz = -r; dz <= r; dz++) {
				int cx = x + dx, cz = z + dz;
				// An unloaded chunk is treated like lava.
				if (!level.getChunkSource().hasChunk(cx >> 4, cz >> 4)) return LAVA;
				int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz) - 1,
						canopy = level.getHeight(Heightmap.Types.MOTION_BLOCKING, cx, cz);
				boolean pad = Math.abs(dx) <= h && Math.abs(dz) <= h;
				// Outside the pad only three blocks are read, from top+1 down to top-1. Under the
				// pad the scan reaches HAZARD_DEPTH below the lower of the terrain top and padY.
				for (int y = top + 1, from = pad ? Math.min(top, padY) - HAZARD_DEPTH : top - 1;
						y >= from; y--) {
					BlockState st = level.getBlockState(q.set(cx, y, cz));
					if (st.getFluidState().is(FluidTags.LAVA)) return LAVA;
					if (st.is(BlockTags.FIRE)) fire = true;
				}
				// Fire resting on leaves sits at the free Y that MOTION_BLOCKING reports. This is
				// checked only where a canopy rises above the already scanned blocks.
				if (canopy > top + 1 && level.getBlockState(q.set(cx, canopy, cz)).is(BlockTags.FIRE)) fire = true;
			}
		return fire ? FIRE : NO_HAZARD;
	}

	static void remember(Rules rules, long key) {
		if (rules.failed() != null) rules.failed().add(key);
	}

	/** Every chunk within {@code r} blocks of (x, z) already loaded. */
	static boolean areaLoaded(ServerLevel level, int x, int z, int r) {
		for (int cx = (x - r) >> 4, cx1 = (x + r) >> 4; cx <= cx1; cx++)
			for (int cz = (z - r) >> 4, cz1 = (z + r) >> 4; cz <= cz1; cz++)
				if (!level.getChunkSource().hasChunk(cx, cz)) return false;
		return true;
	}

	static boolean nearAny(List<BlockPos> ps, double x, double z, double r) {
		for (BlockPos p : ps)
			if (Math.hypot(p.getX() + 0.5 - x, p.getZ() + 0.5 - z) < r) return true;
		return false;
	}

	/** True if any non-natural block lies in the footprint between BUILT_BELOW blocks under and BUILT_ABOVE blocks
	 *  over the pad. Block entities are checked first, then every block. */
	public static boolean built(ServerLevel level, int x, int z, int size, int padY) {
		// The vertical range is clamped to the world's height limits.
		int h = size / 2, y0 = Math.max(level.getMinY(), padY - BUILT_BELOW), y1 = Math.min(level.getMaxY(), padY + BUILT_ABOVE);
		for (int cx = (x - h) >> 4, cx1 = (x + h) >> 4; cx <= cx1; cx++)
			for (int cz = (z - h) >> 4, cz1 = (z + h) >> 4; cz <= cz1; cz++) {
				// A chunk that isn't loaded counts as built.
				LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
				// getChunkNow does not load the chunk; it returns null instead.
				if (chunk == null) return true;
				// Block entities are few, so this pass can find a build before the full block
				// scan.
				for (BlockPos be : chunk.getBlockEntities().keySet())
					if (Math.abs(be.getX() - x) <= h && Math.abs(be.getZ() - z) <= h
							&& be.getY() >= y0 && be.getY() <= y1 && !naturalBlock(level.getBlockState(be)))
						return true;
			}
		BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
		// This footprint is centred and odd-sized, unlike the one in gridScore. Size 9 with the
		// full range reads 81 columns of 37 blocks.
		for (int dx = -h; dx <= h; dx++)
			for (int dz = -h; dz <= h; dz++)
				for (int y = y0; y <= y1; y++)
					if (!naturalBlock(level.getBlockState(q.set(x + dx, y, z + dz)))) return true;
		return false;
	}

	/** A block found in the wild: air, fluids, unstripped logs, leaves, flowers, plants and the natural ids. */
	public static boolean naturalBlock(BlockState st) {
		// LiquidBlock covers both source and flowing water and lava.
		if (st.isAir() || st.getBlock() instanceof LiquidBlock) return true;
		String path = BuiltInRegistries.BLOCK.getKey(st.getBlock()).getPath();
		// Stripped logs come from an axe, not from the wild.
		if (st.is(BlockTags.LOGS) && !path.startsWith("stripped_")) return true;
		if (st.is(BlockTags.LEAVES) || st.is(BlockTags.FLOWERS) || st.is(BlockTags.REPLACEABLE_BY_TREES)) return true;
		return naturalId(path);
	}

	/** Block ids that occur naturally beyond what the tags in naturalBlock cover. */
	static final Set<String> NATURAL = Set.of("air", "cave_air", "void_air", "water", "lava", "bubble_column",
			"grass_block", "dirt", "coarse_dirt", "rooted_dirt", "podzol", "mycelium", "mud", "clay", "gravel", "sand",
			"red_sand", "suspicious_sand", "suspicious_gravel", "sandstone", "red_sandstone", "stone", "granite",
			"diorite", "andesite", "deepslate", "tuff", "calcite", "dripstone_block", "pointed_dripstone", "smooth_basalt",
			"basalt", "blackstone", "netherrack", "amethyst_block", "budding_amethyst", "small_amethyst_bud",
			"medium_amethyst_bud", "large_amethyst_bud", "amethyst_cluster", "bedrock", "obsidian", "magma_block",
			"snow", "snow_block", "powder_snow", "ice", "packed_ice", "blue_ice", "moss_block", "moss_carpet",
			"pale_moss_block", "pale_moss_carpet", "pale_hanging_moss", "mangrove_roots", "muddy_mangrove_roots",
			"terracotta", "short_grass", "tall_grass", "fern", "large_fern", "dead_bush", "bush", "firefly_bush",
			"short_dry_grass", "tall_dry_grass", "leaf_litter", "wildflowers", "pink_petals", "sweet_berry_bush",
			"sugar_cane", "cactus", "cactus_flower", "bamboo", "kelp", "kelp_plant", "seagrass", "tall_seagrass", "vine",
			"glow_lichen", "lily_pad", "hanging_roots", "spore_blossom", "big_dripleaf", "big_dripleaf_stem",
			"small_dripleaf", "cave_vines", "cave_vines_plant", "azalea", "flowering_azalea", "pumpkin", "melon",
			"brown_mushroom", "red_mushroom", "brown_mushroom_block", "red_mushroom_block", "mushroom_stem",
			"sculk", "sculk_vein", "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "oxeye_daisy",
			"cornflower", "lily_of_the_valley", "sunflower", "lilac", "rose_bush", "peony", "open_eyeblossom",
			"closed_eyeblossom", "raw_iron_block", "raw_copper_block", "sea_pickle", "frogspawn", "nether_sprouts",
			"crimson_roots", "warped_roots", "crimson_fungus", "warped_fungus", "cocoa", "mangrove_propagule",
			"mossy_cobblestone", "resin_clump", "bone_block", "bee_nest", "creaking_heart");

	static boolean naturalId(String path) {
		if (NATURAL.contains(path)) return true;
		// Whole families by name suffix or prefix.
		return !path.startsWith("stripped_") && !path.endsWith("_glazed_terracotta")
				&& (path.endsWith("_ore") || path.endsWith("_log") || path.endsWith("_wood") || path.endsWith("_leaves")
				|| path.endsWith("_sapling") || path.endsWith("_tulip") || path.endsWith("_coral")
				|| path.endsWith("_coral_block") || path.endsWith("_coral_fan") || path.endsWith("_coral_wall_fan")
				|| path.endsWith("_terracotta") || path.startsWith("infested_"));
	}

	static final int QUIET = 18;
	static final int FILL_MAX = 16;

	static boolean nearPlayer(List<ServerPlayer> ps, double x, double z) {
		for (ServerPlayer p : ps)
			if (Math.hypot(p.getX() - x, p.getZ() - z) < PLAYER_CLEARANCE) return true;
		return false;
	}

	/** A standing spot 3-5 blocks behind the player, on usable ground near the player's height, out of sight. */
	public static BlockPos behind(ServerLevel level, ServerPlayer p) {
		// Search a ring 3-5 blocks behind at several angles, not just one exact distance.
		for (int d = 3; d <= 5; d++)
			for (int a = 0; a <= 40; a += 10)
				for (int sign : new int[]{1, -1}) {
					double r = Math.toRadians(p.getYRot() + 180 + sign * a);
					int x = (int) Math.floor(p.getX() - Math.sin(r) * d), z = (int) Math.floor(p.getZ() + Math.cos(r) * d);
					// Rounding to a block moves the spot: keep its actual distance within bounds.
					double real = Math.hypot(x + 0.5 - p.getX(), z + 0.5 - p.getZ());
					// Rounding down can pull a spot as close as about 2.3 blocks or push it out to
					// about 5.7, so the real distance is checked again.
					if (real < 3 || real > 5.5) continue;
					SiteScore.Column c = column(level, x, z);
					// This rejects trees too, unlike rejected(c, ignoreTrees).
					if (c.rejected() || Math.abs(c.surfaceY() + 1 - p.getBlockY()) > 2) continue;
					BlockPos at = new BlockPos(x, c.surfaceY() + 1, z);
					if (!Sight.sees(p, Vec3.atCenterOf(at))) return at;
				}
		return null;
	}

	/** Like behind() but over a wider angle, with trees nearby allowed and a larger height difference. */
	public static BlockPos behindWide(ServerLevel level, ServerPlayer p) {
		for (int a = 0; a <= 100; a += 10)
			for (int d = 3; d <= 5; d++)
				for (int sign : new int[]{1, -1}) {
					double r = Math.toRadians(p.getYRot() + 180 + sign * a);
					int x = (int) Math.floor(p.getX() - Math.sin(r) * d), z = (int) Math.floor(p.getZ() + Math.cos(r) * d);
					double real = Math.hypot(x + 0.5 - p.getX(), z + 0.5 - p.getZ());
					if (real < 2.5 || real > 5.5) continue;
					SiteScore.Column c = column(level, x, z);
					// Trees nearby are allowed, but the block under the spot must not be a log or
					// leaves, and the spot itself must be replaceable.
					if (c.water() || c.badGround() || Math.abs(c.surfaceY() + 1 - p.getBlockY()) > 3) continue;
					BlockPos at = new BlockPos(x, c.surfaceY() + 1, z);
					BlockState top = level.getBlockState(at.below());
					if (top.is(BlockTags.LOGS) || top.is(BlockTags.LEAVES) || !level.getBlockState(at).canBeReplaced()) continue;
					if (!Sight.sees(p, Vec3.atCenterOf(at))) return at;
				}
		return null;
	}

	/** Clears a size x size pad at the centre's height and fills beneath it, topped with the local surface block
	 *  (grass if that block isn't natural ground). */
	public static void level(ServerLevel level, BlockPos center, int size, int height) {
		int h = size / 2, y = center.getY();
		BlockState top = surface(level, center.below());
		// A state with a block entity is never copied; grass is used instead.
		if (!naturalGround(top) || top.hasBlockEntity()) top = Blocks.GRASS_BLOCK.defaultBlockState();
		for (int dx = -h; dx <= h; dx++)
			for (int dz = -h; dz <= h; dz++) {
				int x = center.getX() + dx, z = center.getZ() + dz;
				// Clear up to the terrain top (leaves ignored), at most 24 blocks up.
				int bump = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
				// Air is cleared to at least max(6, height) above the pad, or higher up to the
				// terrain top. For y 64, height 4 and a terrain top of 75, that is max(70, min(75,
				// 88)), so 75.
				int upTo = Math.max(y + Math.max(6, height), Math.min(bump, y + 24));
				for (int yy = y; yy <= upTo; yy++) level.setBlock(new BlockPos(x, yy, z), Blocks.AIR.defaultBlockState(), 18);
				// Fill air, replaceable blocks and fluids below the pad with dirt, up to 16 blocks down.
				for (int yy = y - 1; yy >= y - 1 - 16; yy--) {
					BlockPos q = new BlockPos(x, yy, z);
					BlockState st = level.getBlockState(q);
					if (!st.isAir() && !st.canBeReplaced() && st.getFluidState().isEmpty()) break;
					level.setBlock(q, Blocks.DIRT.defaultBlockState(), 18);
				}
				// This replaces the dirt just placed at y-1 with the surface block.
				level.setBlock(new BlockPos(x, y - 1, z), top, 18);
			}
	}
}
