/*
 * Registers a gamemaster-only "weraisedamonster" Brigadier command tree for inspecting animated
 * models and the creature in game. The clip branch validates an asset and clip, then spawns a prop
 * entity playing that clip on the ground in front of the source. Creature subcommands go through
 * creature(), which picks the nearest creature within 64 blocks and applies one change to it.
 * Entities spawned here carry DEBUG_TAG so that clear can later discard them across all levels,
 * and the asset subcommands report ids and rig details.
 */
package me.c356.weraisedamonster.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import me.c356.weraisedamonster.animation.RigAsset;
import me.c356.weraisedamonster.assets.AssetIds;
import me.c356.weraisedamonster.assets.ServerRigs;
import me.c356.weraisedamonster.entity.GlbPropEntity;
import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.registry.ModRegistries;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MonsterCommands {
	/**
	 * clear() finds spawned props by their tag() and spawned creatures by their entity tags, both
	 * compared against this value.
	 */
	public static final String DEBUG_TAG = "debug_clip";

	private static final SuggestionProvider<CommandSourceStack> ASSETS = (c, b) -> SharedSuggestionProvider.suggest(AssetIds.ALL, b);
	/**
	 * Suggests the clips of the asset already typed, plus the pseudo-clip "rest"; any
	 * RuntimeException from reading the argument or loading the rig yields empty suggestions
	 * instead of breaking completion.
	 */
	private static final SuggestionProvider<CommandSourceStack> CLIPS = (c, b) -> {
		try {
			String asset = StringArgumentType.getString(c, "asset");
			List<String> clips = new ArrayList<>(ServerRigs.rig(asset).clips().keySet());
			// "rest" is not a clip of the rig; clip() turns it into the model shown with no
			// animation.
			clips.add("rest");
			return SharedSuggestionProvider.suggest(clips, b);
		} catch (RuntimeException e) {
			return b.buildFuture();
		}
	};

	private MonsterCommands() {
	}

	/**
	 * The permission check sits on the root, so every subcommand, including those StoryCommands
	 * adds, needs gamemaster level. Clip defaults are loop on, scale 1 and distance 3; for example
	 * "clip A walk once 10" spawns a non-looping prop 10 blocks ahead, with distance limited to
	 * 0.5 through 256.
	 */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("weraisedamonster")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
		StoryCommands.addTo(root);
		// Within the tree, an action clip of "none" reaches playAction as an empty string, talk
		// seconds become ticks at 20 per second (1.5 s gives 30), and flag names go through
		// flagOf, so an unsuggested name passes 0.
		dispatcher.register(
				root
						.then(Commands.literal("clip").then(
								Commands.argument("asset", StringArgumentType.word()).suggests(ASSETS)
										.executes(c -> clip(c, "rest", true, 1.0F, 3.0))
										.then(Commands.argument("clip", StringArgumentType.word()).suggests(CLIPS)
												.executes(c -> clip(c, StringArgumentType.getString(c, "clip"), true, 1.0F, 3.0))
												.then(Commands.literal("loop")
														.executes(c -> clip(c, StringArgumentType.getString(c, "clip"), true, 1.0F, 3.0))
														.then(Commands.argument("distance", FloatArgumentType.floatArg(0.5F, 256.0F))
																.executes(c -> clip(c, StringArgumentType.getString(c, "clip"), true,
																		1.0F, FloatArgumentType.getFloat(c, "distance")))))
												.then(Commands.literal("once")
														.executes(c -> clip(c, StringArgumentType.getString(c, "clip"), false, 1.0F, 3.0))
														.then(Commands.argument("distance", FloatArgumentType.floatArg(0.5F, 256.0F))
																.executes(c -> clip(c, StringArgumentType.getString(c, "clip"), false,
																		1.0F, FloatArgumentType.getFloat(c, "distance"))))))))
						.then(Commands.literal("clear").executes(MonsterCommands::clear))
						.then(Commands.literal("creature")
								.then(Commands.literal("spawn")
										.then(Commands.argument("stage", IntegerArgumentType.integer(1, 5))
												.executes(c -> creatureSpawn(c, IntegerArgumentType.getInteger(c, "stage")))))
								.then(Commands.literal("stage")
										.then(Commands.argument("stage", IntegerArgumentType.integer(1, 5))
												.executes(c -> creature(c, e -> e.setStage(IntegerArgumentType.getInteger(c, "stage"))))))
								.then(Commands.literal("action")
										.then(Commands.argument("clip", StringArgumentType.word())
												.executes(c -> creature(c, e -> e.playAction(
														StringArgumentType.getString(c, "clip").equals("none") ? "" : StringArgumentType.getString(c, "clip"),
														false)))
												.then(Commands.literal("loop")
														.executes(c -> creature(c, e -> e.playAction(
																StringArgumentType.getString(c, "clip").equals("none") ? "" : StringArgumentType.getString(c, "clip"),
																true))))))
								.then(Commands.literal("talk")
										.then(Commands.argument("seconds", FloatArgumentType.floatArg(0.1F, 30.0F))
												.executes(c -> creature(c, e -> e.talk(Math.round(FloatArgumentType.getFloat(c, "seconds") * 20F))))))
								.then(Commands.literal("flag")
										.then(Commands.literal("patches")
												.then(Commands.argument("level", IntegerArgumentType.integer(0, 3))
														.executes(c -> creature(c, e -> e.setPatches(IntegerArgumentType.getInteger(c, "level"), e.patchRgb())))))
										.then(Commands.argument("flag", StringArgumentType.word())
												.suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("blood", "claw_broken", "hidden", "burning", "smoke"), b))
												.then(Commands.argument("on", BoolArgumentType.bool())
														.executes(c -> creature(c, e -> e.setFlag(
																flagOf(StringArgumentType.getString(c, "flag")), BoolArgumentType.getBool(c, "on")))))))
								.then(Commands.literal("dissolve")
										.executes(c -> creature(c, PodkidyshEntity::startDissolve)))
								.then(Commands.literal("carry")
										.executes(c -> {
									// The held stack is copied when the command runs, so the
									// creature gets its own stack; an empty hand falls back to a
									// cornflower, and a non-player source makes the command fail.
									ItemStack stack = c.getSource().getPlayerOrException().getMainHandItem().copy();
									return creature(c, e -> e.setCarried(stack.isEmpty() ? new ItemStack(Items.CORNFLOWER) : stack));
								})
										.then(Commands.literal("clear")
												.executes(c -> creature(c, e -> e.setCarried(ItemStack.EMPTY)))))
								.then(Commands.literal("stay")
										.executes(c -> creature(c, e -> e.setMode(PodkidyshEntity.Mode.STAY))))
								.then(Commands.literal("face")
										.executes(c -> {
									// Captured once so the creature is turned toward where the
									// command was run from.
									Vec3 from = c.getSource().getPosition();
									return creature(c, e -> {
										// Heading from creature to source as atan2(-dx, dz) in
										// degrees; a source 1 block east (dx 1, dz 0) gives -90.
										float yaw = (float) Math.toDegrees(Math.atan2(-(from.x - e.getX()), from.z - e.getZ()));
										e.setYRot(yaw);
										e.setYBodyRot(yaw);
										e.setYHeadRot(yaw);
										// Previous-tick rotations are overwritten too, so the turn
										// shows at once instead of interpolating from the old
										// heading.
										e.yBodyRotO = yaw;
										e.yRotO = yaw;
									});
								}))
								.then(Commands.literal("follow")
										.executes(c -> {
									// Follow targets the executing player, so this fails for
									// non-player sources.
									ServerPlayer player = c.getSource().getPlayerOrException();
									return creature(c, e -> e.follow(player.getUUID()));
								}))
								.then(Commands.literal("remove")
										.executes(c -> creature(c, PodkidyshEntity::discard))))
						.then(Commands.literal("asset")
								.then(Commands.literal("list").executes(MonsterCommands::assetList))
								.then(Commands.literal("info")
										.then(Commands.argument("asset", StringArgumentType.word()).suggests(ASSETS)
												.executes(MonsterCommands::assetInfo))))
		);
	}

	/**
	 * A ground position the given distance ahead of the source, along its yaw.
	 */
	static Vec3 groundInFront(CommandSourceStack src, double distance) {
		Vec3 pos = src.getPosition();
		// Yaw is in degrees; the step is (-sin, cos) times distance, so yaw 0 with distance 3
		// moves +3 on z and yaw 90 moves -3 on x.
		double rad = Math.toRadians(src.getRotation().y);
		double ax = pos.x - Math.sin(rad) * distance;
		double az = pos.z + Math.cos(rad) * distance;
		net.minecraft.server.level.ServerLevel level = src.getLevel();
		// The heightmap is read at the floored block column; with the source at y 64, a ground of
		// 66 is used, while a ground of 80 leaves y at 64.
		int ground = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(int) Math.floor(ax), (int) Math.floor(az));
		// only snap to the heightmap when it is within 6 blocks of the source's height; otherwise keep
		// the source's height
		double y = Math.abs(ground - pos.y) < 6 ? ground : pos.y;
		return new Vec3(ax, y, az);
	}

	/**
	 * Checks run in order: the asset id is known, its rig loads, and the clip exists or is "rest";
	 * each failure sends a message and returns 0. Every caller passes scale 1.
	 */
	private static int clip(CommandContext<CommandSourceStack> c, String clip, boolean loop, float scale, double distance) {
		String asset = StringArgumentType.getString(c, "asset");
		if (!AssetIds.ALL.contains(asset)) {
			c.getSource().sendFailure(Component.translatable("commands.weraisedamonster.asset.unknown", asset));
			return 0;
		}
		RigAsset rig = ServerRigs.rigOrNull(asset);
		if (rig == null) {
			c.getSource().sendFailure(Component.translatable("commands.weraisedamonster.asset.error", asset));
			return 0;
		}
		// The failure message lists the rig's clip names so the user can pick a valid one.
		if (!clip.equals("rest") && !rig.hasClip(clip)) {
			c.getSource().sendFailure(Component.translatable("commands.weraisedamonster.clip.unknown",
					asset, clip, String.join(", ", rig.clips().keySet())));
			return 0;
		}

		net.minecraft.server.level.ServerLevel level = c.getSource().getLevel();
		Vec3 at = groundInFront(c.getSource(), distance);
		// A null entity ends the command with 0 and no message.
		GlbPropEntity e = ModRegistries.GLB_PROP.create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
		if (e == null) {
			return 0;
		}
		e.setPos(at);
		// Adding 180 degrees makes the prop face back toward the source.
		e.setYRot(c.getSource().getRotation().y + 180.0F);
		// "rest" is stored as an empty clip name.
		e.setModel(asset, clip.equals("rest") ? "" : clip, loop).setModelScale(scale).setTag(DEBUG_TAG);
		level.addFreshEntity(e);

		// rig.clip is only reached for names hasClip accepted; "rest" reports a duration of 0.00.
		float dur = clip.equals("rest") ? 0.0F : rig.clip(clip).duration();
		c.getSource().sendSuccess(() -> Component.translatable("commands.weraisedamonster.clip.started",
				asset, clip, String.format(java.util.Locale.ROOT, "%.2f", dur), loop ? "loop" : "once"), true);
		return 1;
	}

	/**
	 * Each known name maps to a distinct power of two; any other name gives 0.
	 */
	static int flagOf(String name) {
		return switch (name) {
			case "blood" -> 1;
			case "claw_broken" -> 2;
			case "hidden" -> 4;
			case "burning" -> 8;
			case "smoke" -> 16;
			default -> 0;
		};
	}

	/**
	 * Spawns a creature of the given stage (1 to 5) three blocks ahead, facing the source, tagged
	 * for clear.
	 */
	private static int creatureSpawn(CommandContext<CommandSourceStack> c, int stage) {
		net.minecraft.server.level.ServerLevel level = c.getSource().getLevel();
		PodkidyshEntity e = ModRegistries.PODKIDYSH.create(level, EntitySpawnReason.COMMAND);
		if (e == null) {
			return 0;
		}
		Vec3 at = groundInFront(c.getSource(), 3.0);
		e.setPos(at);
		e.setYRot(c.getSource().getRotation().y + 180.0F);
		e.setYBodyRot(c.getSource().getRotation().y + 180.0F);
		e.setStage(stage);
		e.addTag(DEBUG_TAG);
		// Console or command block sources spawn a creature with no follow target.
		if (c.getSource().getEntity() instanceof ServerPlayer p) {
			e.follow(p.getUUID());
		}
		level.addFreshEntity(e);
		c.getSource().sendSuccess(() -> Component.literal("podkidysh stage " + stage), true);
		return 1;
	}

	/**
	 * Searches a box reaching 64 blocks each way from the source, so corners lie further than 64
	 * away; only the nearest match receives the action, and none found sends a failure and returns
	 * 0.
	 */
	private static int creature(CommandContext<CommandSourceStack> c, java.util.function.Consumer<PodkidyshEntity> action) {
		net.minecraft.server.level.ServerLevel level = c.getSource().getLevel();
		Vec3 pos = c.getSource().getPosition();
		List<PodkidyshEntity> list = level.getEntities(ModRegistries.PODKIDYSH,
				new AABB(pos, pos).inflate(64), e -> true);
		if (list.isEmpty()) {
			c.getSource().sendFailure(Component.translatable("commands.weraisedamonster.creature.none"));
			return 0;
		}
		// Squared distance keeps the same order as true distance without a square root.
		list.sort(Comparator.comparingDouble(e -> e.distanceToSqr(pos)));
		action.accept(list.getFirst());
		return 1;
	}

	/**
	 * Discards tagged props and creatures in every level and returns how many were removed, so a
	 * run that finds nothing returns 0.
	 */
	private static int clear(CommandContext<CommandSourceStack> c) {
		int n = 0;
		for (net.minecraft.server.level.ServerLevel level : c.getSource().getServer().getAllLevels()) {
			for (GlbPropEntity e : level.getEntities(ModRegistries.GLB_PROP, ent -> DEBUG_TAG.equals(ent.tag()))) {
				e.discard();
				n++;
			}
			for (PodkidyshEntity e : level.getEntities(ModRegistries.PODKIDYSH, ent -> ent.entityTags().contains(DEBUG_TAG))) {
				e.discard();
				n++;
			}
		}
		// A final copy of the count, so the message lambda can capture it.
		int removed = n;
		c.getSource().sendSuccess(() -> Component.translatable("commands.weraisedamonster.clear.done", removed), true);
		return n;
	}

	private static int assetList(CommandContext<CommandSourceStack> c) {
		c.getSource().sendSuccess(() -> Component.literal(String.join(", ", AssetIds.ALL)), false);
		// The command result is the number of known asset ids.
		return AssetIds.ALL.size();
	}

	/**
	 * Unlike clip(), this does not check AssetIds.ALL; any id whose rig loads is reported.
	 */
	private static int assetInfo(CommandContext<CommandSourceStack> c) {
		String asset = StringArgumentType.getString(c, "asset");
		RigAsset rig = ServerRigs.rigOrNull(asset);
		if (rig == null) {
			c.getSource().sendFailure(Component.translatable("commands.weraisedamonster.asset.error", asset));
			return 0;
		}
		StringBuilder clips = new StringBuilder();
		// Each clip is appended as its name and duration, for example "walk 1.25s; ".
		rig.clips().forEach((name, clip) -> clips.append(name).append(String.format(java.util.Locale.ROOT, " %.2fs; ", clip.duration())));
		c.getSource().sendSuccess(() -> Component.translatable("commands.weraisedamonster.asset.info",
				asset, rig.nodeCount(), String.join(", ", rig.socketNames()), clips.toString()), false);
		return 1;
	}
}
