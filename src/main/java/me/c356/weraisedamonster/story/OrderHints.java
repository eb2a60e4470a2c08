package me.c356.weraisedamonster.story;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Hints spoken when a player answers the current order with the wrong item, and the feather brush
 * handed out when grooming drags on without one. Hints are rate-limited per player.
 */
public final class OrderHints {
    /**
     * Minimum gap between two spoken hints to the same player. The quiet-hint probe divides ticks
     * by 20 to report seconds.
     */
    static final int GAP_SECONDS = 8;
    static final int BRUSH_AFTER_SECONDS = 20;

    /**
     * Session flag. It is set even when a nearby parent already holds a brush, so the check
     * decides only once.
     */
    static final String BRUSH_GIVEN = "s3_groom_brush_given";
    /** GameTime, с которого ждём щётку. */
    static final String GROOM_SINCE = "s3_groom_since";

    /** Когда последний раз говорили этому игроку. Память от рестарта нам ни к чему */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    private OrderHints() {
    }

    /** Игрок использовал предмет на существе при активном заказе; true, если прозвучала подсказка. */
    static boolean onUse(MinecraftServer server, StorySession session, ServerPlayer player, PodkidyshEntity pod, ItemStack stack) {
        // With no active order, nothing is hinted and the use goes on as normal.
        Orders.Kind order = Orders.current(session);
        if (order == null) return false;
        // Hints go only to the addressee or to a story participant.
        if (!player.getUUID().equals(Orders.addressee(session))
                && session.participant(player.getUUID()) == null) return false;

        String line = switch (order) {
            // Любой предмет кроме кисти — подсказка
            case GROOM -> stack.is(Items.BRUSH) ? null : "s3_groom_hint";

            // The stage is clamped to 1..4, so stage 0 uses s1_feed_hint and stage 5 uses
            // s4_feed_hint.
            case FEED, MEAT, FEED_BIG ->
                    // Пустая рука или несъедобное
                    (stack.isEmpty() || !edible(pod, stack))
                            ? "s" + Math.max(1, Math.min(4, pod.stage())) + "_feed_hint"
                            : null;

            // Only cows held by this same player count.
            case COW ->
                    // There is a cow on the leash
                    leashedCowNear(player) ? null : "s3_cow_hint";

            default -> null;
        };
        // Null means the item fits the order, so the use is not treated as a hint.
        if (line == null) return false;

        say(server, session, pod, player, line);
        // Returns true even when say() stayed quiet because of the gap.
        return true;
    }

    static void say(MinecraftServer server, StorySession session, PodkidyshEntity pod, ServerPlayer player, String line) {
        long now = Story.now(server);
        Long last = LAST.get(player.getUUID());
        if (last != null && now - last < StoryDirector.T(GAP_SECONDS)) {
            Story.probe("order_hint", line + " to=" + player.getGameProfile().name()
                    + " (quiet: said " + (now - last) / 20 + " s ago)");
            return;
        }
        // Only a spoken hint stamps the time, so quiet attempts do not extend the gap.
        LAST.put(player.getUUID(), now);

        pod.getLookControl().setLookAt(player, 30f, 30f);
        // Stage 3 plays head_tilt_90, stages up to 2 play head_tilt, and any higher stage plays
        // stare.
        Care.brief(server, pod, pod.stage() == 3 ? "head_tilt_90"
                : pod.stage() <= 2 ? "head_tilt" : "stare", 20);

        // Неизвестная строка — s3_hide_hint
        String key = switch (line) {
            case "s1_feed_hint" -> "s1_feed_hint";
            case "s2_feed_hint" -> "s2_feed_hint";
            case "s3_feed_hint" -> "s3_feed_hint";
            case "s4_feed_hint" -> "s4_feed_hint";
            case "s3_cow_hint" -> "s3_cow_hint";
            case "s3_groom_hint" -> "s3_groom_hint";
            default -> "s3_hide_hint";
        };
        Fx.say(pod, key, session.participant(player.getUUID()));
        Story.probe("order_hint", line + " to=" + player.getGameProfile().name());
    }

    /** Whether the creature at its current stage will eat this item at all */
    static boolean edible(PodkidyshEntity pod, ItemStack stack) {
        FoodRules.Taste t = FoodRules.taste(pod.stage(), BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        return t != FoodRules.Taste.NO;
    }

    static boolean leashedCowNear(ServerPlayer player) {
        // Searches the player's box grown by 10 blocks on every side.
        return !player.level().getEntitiesOfClass(Cow.class, player.getBoundingBox().inflate(10.0),
                c -> c.isLeashed() && c.getLeashHolder() == player).isEmpty();
    }

    /**
     * Во время GROOM без щётки: спустя BRUSH_AFTER_SECONDS существо кладёт адресату перьевую кисть,
     * если ни у кого из родителей рядом её нет. Только один раз.
     */
    static void groomBrush(MinecraftServer server, StorySession session, long now, PodkidyshEntity pod) {
        // GROOM_SINCE is not moved while skipped, so the wait keeps accruing.
        if (session.has(BRUSH_GIVEN) || session.has("order_word_wait")) return;

        // A negative timer means not started. The first call only stamps it, so the brush comes no
        // earlier than a later call.
        if (session.timer(GROOM_SINCE) < 0) {
            session.setTimer(GROOM_SINCE, now);
            return;
        }
        if (now - session.timer(GROOM_SINCE) < StoryDirector.T(BRUSH_AFTER_SECONDS)) return;

        // Addressee offline or in another level: BRUSH_GIVEN stays unset and this is retried on
        // later calls.
        ServerPlayer to = Story.player(server, Orders.addressee(session));
        if (to == null || to.level() != pod.level()) return;

        // Если у родителя рядом уже есть кисть — не даём
        for (ServerPlayer p : Story.onlineParents(server, session))
            if (p.level() == pod.level() && p.distanceTo(pod) < 24 && p.getInventory().contains(s -> s.is(Items.BRUSH)))
                    {
                // A parent within 24 blocks who has a brush counts as served. The brush is never
                // handed out later this session.
                session.once(BRUSH_GIVEN);
                return;
            }
        // Set before the drop so later calls cannot drop a second brush.
        session.once(BRUSH_GIVEN);

        ServerLevel level = (ServerLevel) pod.level();
        ItemStack brush = new ItemStack(Items.BRUSH);
        brush.set(DataComponents.CUSTOM_NAME,
                Component.translatable("weraisedamonster.item.feather_brush"));

        // Drop it just in front of the player
        Vec3 at = to.position()
                .add(to.getLookAngle().multiply(1, 0, 1).normalize().scale(0.8))
                .add(0, 0.3, 0);

        pod.getLookControl().setLookAt(to, 30f, 30f);
        Care.brief(server, pod, "present", 30);
        ModSounds.at(level, Care.mouth(pod), ModSounds.FEATHERS, 0.9f, 1.3f);

        Story.dropStoryItem(level, at, brush, Vec3.ZERO);
        Fx.say(pod, "s3_groom_brush", session.participant(to.getUUID()));
        Story.probe("groom_brush_given", "to=" + to.getGameProfile().name());
    }

    /** Resets the brush wait timer */
    static void groomEnded(StorySession session) {
        // The next GROOM order starts a fresh wait. BRUSH_GIVEN is kept, so the brush stays
        // one-time.
        session.clearTimer(GROOM_SINCE);
    }

    public static void clear() {
        // Forgets only the hint timestamps, not session flags or timers.
        LAST.clear();
    }
}
