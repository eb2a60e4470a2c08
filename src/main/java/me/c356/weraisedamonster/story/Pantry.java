package me.c356.weraisedamonster.story;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.item.StoryItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Stage 2 food: the one-time "breakfast gone" purge of plain food from players and home chests,
 * and the creature snatching raw meat from animals its parents kill.
 *
 * <p>Principles:
 * <ul>
 *   <li>Not a flat “take everything”, but a <i>list</i> of plain food items.</li>
 *   <li>Only chests and barrels near home.</li>
 *   <li>We do not touch the enchanted, renamed — this is not food</li>
 * </ul>
 */
public final class Pantry {
    /** Set once the breakfast purge has run */
    static final String PURGED = "s2_breakfast_gone";
    /**
     * Block radius for the chest purge. radius() never returns less than this.
     */
    static final int HOME_RADIUS = 24;
    /** How close a kill must be for the creature to snatch the meat. */
    static final double SNATCH_RANGE = 16.0;

    private Pantry() {
    }

    /** Items removed by the breakfast purge */
    static final Set<String> BREAKFAST = Set.of(
            "minecraft:bread", "minecraft:cookie", "minecraft:cake",
            "minecraft:pumpkin_pie", "minecraft:apple", "minecraft:carrot",
            "minecraft:potato", "minecraft:baked_potato", "minecraft:beetroot",
            "minecraft:beetroot_soup", "minecraft:mushroom_stew", "minecraft:melon_slice",
            "minecraft:sweet_berries", "minecraft:glow_berries", "minecraft:dried_kelp",
            "minecraft:suspicious_stew");
    /** Per-player purge flag prefix */
    static final String PURGED_PLAYER = "s2_breakfast_gone_";

    static boolean junkFood(ItemStack stack) {
        // Story items are never counted as food.
        if (stack.isEmpty() || stack.getItem() instanceof StoryItem) return false;
        // Enchanted, renamed, with its own data — this is the player's, not a grocery store
        if (stack.has(DataComponents.CUSTOM_NAME) || stack.has(DataComponents.CUSTOM_DATA)
                || stack.isEnchanted())
            return false;
        // Matched by registry id, for example "minecraft:bread".
        return BREAKFAST.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    /**
     * Removes breakfast food from the player's inventory and records it as done.
     *
     * @return how many items were removed
     */
    static int purgePlayer(StorySession session, ServerPlayer player) {
        int removed = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (junkFood(inv.getItem(i))) {
                removed += inv.getItem(i).getCount();
                // The whole stack goes, and its full count is added to the total.
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
        // Flagged even when nothing was removed, so lateJoin will not purge this player again.
        session.once(PURGED_PLAYER + player.getUUID());
        return removed;
    }

    /**
     * Purges a participant who joins after the purge has already run.
     */
    static void lateJoin(MinecraftServer server, StorySession session, ServerPlayer player) {
        // Only after the main purge has run, and only once per player.
        if (!session.has(PURGED) || session.has(PURGED_PLAYER + player.getUUID())) return;
        if (session.participant(player.getUUID()) == null) return;
        // Same conditions as the main purge: story level only, and only while Care.cares holds.
        if (player.level() != Story.level(server) || !Care.cares(session)) return;
        var n = purgePlayer(session, player);
        Story.probe("breakfast_gone_late", player.getGameProfile().name() + " items=" + n);
    }

    /**
     * Runs once: clears breakfast food from the players in the story level and from chests and
     * barrels within a radius of 24 around home.
     */
    static void purge(MinecraftServer server, StorySession session, PodkidyshEntity pod, ServerPlayer mama) {
        // once() succeeds only the first time. Later calls do nothing, even if chunks were
        // unloaded then.
        if (!session.once(PURGED)) return;

        int fromPlayers = 0;
        for (ServerPlayer p : Story.online(server, session))
            if (p.level() == Story.level(server)) fromPlayers += purgePlayer(session, p);

        var level = Story.level(server);
        BlockPos home = Story.home(server, session);
        int chests = 0;
        int fromChests = 0;
        // A 5x5 chunk square around the home chunk. The home sits 0–15 into its chunk, so ±24
        // blocks stays within -32..47 of the chunk origin. A larger HOME_RADIUS needs a larger r.
        int r = 2;
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                // Unloaded chunks return null. Their chests are skipped and never revisited,
                // because PURGED is already set.
                LevelChunk chunk = level.getChunkSource().getChunkNow((home.getX() >> 4) + dx, (home.getZ() >> 4) + dz);
                if (chunk == null) continue;
                // Iterates over a snapshot of the chunk's block-entity map.
                for (BlockEntity be : List.copyOf(chunk.getBlockEntities().values())) {
                        boolean kitchen = be instanceof ChestBlockEntity || be instanceof BarrelBlockEntity;
                        if (!kitchen || !(be instanceof Container box)) continue;
                        // Squared distance: 24*24 = 576, so an offset of (24,0,1), which gives
                        // 577, is left alone.
                        if (be.getBlockPos().distSqr(home) > HOME_RADIUS * HOME_RADIUS) continue;
                        int removed = 0;
                        for (int i = 0; i < box.getContainerSize(); i++) {
                            if (junkFood(box.getItem(i))) {
                                removed += box.getItem(i).getCount();
                                box.setItem(i, ItemStack.EMPTY);
                            }
                        }
                        // Leave a feather and a couple of seeds in place of the food
                        if (removed > 0) {
                            // putIn fills only an empty slot the box accepts. The emptied slot
                            // usually takes the feather. The seeds may find no room.
                            putIn(box, new ItemStack(Items.FEATHER));
                            putIn(box, new ItemStack(Items.WHEAT_SEEDS, 2));
                            box.setChanged();
                            chests++;
                            fromChests += removed;
                        }
                }
            }

        // Without a creature the purge still happens; only the line is skipped.
        if (pod != null)
                    Scheduler.after(server, 50, () -> Fx.say(pod, "s2_bread_gone", session.participant(mama.getUUID())));
        Story.probe("breakfast_gone", String.format(Locale.ROOT, "players=%d chests=%d chest_items=%d",
                fromPlayers, chests, fromChests));
    }

    static void putIn(Container box, ItemStack stack) {
        for (int i = 0; i < box.getContainerSize(); i++)
            if (box.getItem(i).isEmpty() && box.canPlaceItem(i, stack)) {
                box.setItem(i, stack);
                return;
            }
    }

    /**
     * A participant killed an animal near the stage 2 creature: it snatches a piece of the raw meat.
     */
    public static void onKill(Animal animal, ServerPlayer killer) {
        MinecraftServer server = killer.level().getServer();
        StorySession session = StorySession.get(server);
        PodkidyshEntity pod = Story.creature(server, session);
        if (session.state != StoryState.S2 || pod == null || pod.stage() != 2) return;
        if (session.participant(killer.getUUID()) == null) return;
        // Kills in another level or beyond SNATCH_RANGE are ignored.
        if (pod.level() != animal.level() || pod.distanceTo(animal) > SNATCH_RANGE) return;
        if (pod.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) return;

        // During a scene the snatch happens only while the creature is following.
        if (Care.inScene(session, pod) && pod.mode() != PodkidyshEntity.Mode.FOLLOW) return;

        Vec3 at = animal.position();
        // Give the drops a moment to appear.
        Scheduler.after(server, 2, () -> {
            var level = killer.level();
            // Age ≤ 3 limits this to fresh drops, so older meat lying nearby is not taken.
            var meat = level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(BlockPos.containing(at)).inflate(2.5),
                    e -> e.getAge() <= 3
                            && FoodRules.RAW_MEAT.contains(BuiltInRegistries.ITEM.getKey(e.getItem().getItem()).toString()));
            if (meat.isEmpty()) return;
            var drop = meat.getFirst();
            // Takes a single item from the first drop. The entity is removed only if that empties
            // it.
            ItemStack piece = drop.getItem().copyWithCount(1);
            drop.getItem().shrink(1);
            if (drop.getItem().isEmpty()) drop.discard();
            snatch(server, session, pod, killer, piece);
        });
    }

    static void snatch(MinecraftServer server, StorySession session, PodkidyshEntity pod, ServerPlayer from, ItemStack piece) {
        Care.endBeg(server, session, pod);
        Tension.sceneStarted(session, Story.now(server));

        // Shared flag so that only one of arrival, timeout grab and give-up takes effect. It is an
        // array because lambdas need an effectively final variable.
        final boolean[] done = {false};
        Runnable grab = () -> {
            if (done[0]) return;
            done[0] = true;
            pod.hold("snatch", PodkidyshEntity.Mode.STAY, pod.level().getGameTime() + 240);
            float yaw = (float) Story.yawTo(pod.getX(), pod.getZ(), from.getX(), from.getZ());
            pod.setYRot(yaw);
            pod.setYBodyRot(yaw);
            pod.setYHeadRot(yaw);
            pod.playAction("snatch", false);
            var level = (ServerLevel) pod.level();
            // Math.round(6.8f) is 7.
            Scheduler.after(server, Math.round(6.8f), () -> {
                pod.setCarried(piece);
                ModSounds.at(level, Care.mouth(pod), ModSounds.CRUNCH, 1f, 1.2f);
            });
            Scheduler.after(server, 16, () -> pod.playAction("eat_raw", false));
            // The meat stays in the mouth until the eat_raw clip ends, 16 plus the clip length.
            Scheduler.after(server, 16L + Care.clipTicks(pod, "eat_raw"), () -> {
                pod.setCarried(ItemStack.EMPTY);
                Fx.say(pod, "s2_mine", session.participant(from.getUUID()));
                pod.clearAction();
                // The meat counts as a meal: both MEAT and FEED orders are done.
                long now = Story.now(server);
                session.ignoredMeals = 0;
                session.hungryAt = now + Care.nextHunger(session);
                session.setDirty();
                Orders.done(server, session, Orders.Kind.MEAT, now);
                Orders.done(server, session, Orders.Kind.FEED, now);
                // Released only if the story is still in S2 after the clip.
                if (session.state == StoryState.S2) pod.release("snatch", session.favorite);
                Story.probe("meat_snatched", from.getGameProfile().name() + " "
                        + BuiltInRegistries.ITEM.getKey(piece.getItem()).getPath());
            });
        };

        // Beyond 2.2 blocks it walks there first. After 100 it still grabs within 6 blocks;
        // otherwise it gives up.
        if (pod.distanceTo(from) > 2.2) {
            pod.goTo("snatch", from.position(), 1.6, x -> grab.run());
            Scheduler.after(server, 100, () -> {
                if (pod.distanceTo(from) <= 6.0F) {
                    grab.run();
                } else if (!done[0]) {
                    // Still too far: give up.
                    done[0] = true;
                    pod.releaseOrFollow("snatch", session.favorite);
                    Story.probe("meat_snatch_missed", String.format(Locale.ROOT, "%.1f blocks", pod.distanceTo(from)));
                }
            });
        } else {
            grab.run();
        }
    }

    /**
     * Example: config 40 gives 40, and config 10 gives 24. The purge itself scans only
     * HOME_RADIUS.
     */
    static double radius() {
        return Math.max(HOME_RADIUS, MonsterConfig.get().homeRadius);
    }
}
