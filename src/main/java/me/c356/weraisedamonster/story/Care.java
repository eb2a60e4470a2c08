package me.c356.weraisedamonster.story;

import java.util.List;
import java.util.UUID;

import me.c356.weraisedamonster.animation.Pose;
import me.c356.weraisedamonster.animation.RigAsset;
import me.c356.weraisedamonster.assets.ActionFallback;
import me.c356.weraisedamonster.assets.AssetIds;
import me.c356.weraisedamonster.assets.ServerRigs;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Everyday care of the creature: hunger and begging (directly or through {@link Orders}), feeding
 * itself when ignored for too long, the parents' feeding, petting and tag touches, and the bite
 * scars that lower a player's maximum health.
 */
public final class Care {

    /** Max-health modifier id for bite scars. */
    static final Identifier BITES = Identifier.fromNamespaceAndPath("weraisedamonster", "bites");

    static final String BEG = "hunger_beg";
    static final String RETARGET = "care_follow_retarget";
    static final String USE_COOLDOWN = "care_use_cd";
    static final String LINE_FEED = "care_line_feed";
    static final String LINE_REFUSE = "care_line_refuse";
    static final String LINE_PET = "care_line_pet";
    static final String LINE_TAG = "care_line_tag";

    static final long SQUEAK_TICKS = 60L;
    /** Per-reaction line cooldown: about eight seconds. */
    static final long LINE_TICKS = 160L;

    /**
     * Only the most recent clip Care started is remembered, across all creatures. A newer play()
     * on any creature makes the older clip count as not Care's own.
     */
    private static Mark mark;

    private record Mark(UUID creature, String clip, int start) {}

    private Care() {}

    /** Hunger step for the creature; stage 3 begs directly, other stages go through orders. */
    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (c == null || !cares(s)) return;
        // Stages 1, 2 and 4 express hunger as orders. Only stage 3 reaches the direct beg below.
        if (c.stage() <= 2 || c.stage() == 4) {
            orderHunger(server, s, now, c);
            return;
        }
        // A hungryAt of zero or less means unscheduled: the first call only schedules.
        if (s.hungryAt <= 0) {
            s.hungryAt = now + nextHunger(s);
            s.setDirty();
            return;
        }
        if (now < s.hungryAt) return;

        boolean parents = !Story.onlineParents(server, s).isEmpty();
        long since = s.timer(BEG);
        // A beg timer earlier than stateTick was set before the current state began.
        if (since >= 0
                && (!(since >= s.stateTick) || inScene(s, c) || !parents)) {
            // A beg from before the current state, a scene, or no parents online ends the beg.
            endBeg(server, s, c);
            // Treat the creature as not begging from here, so a new beg can start below.
            since = -1;
        }
        if (!parents || busy(s, c, now)) return;

        if (since < 0) {
            // Start begging only when no story clip holds the creature and the hunger beat may run.
            if (!storyAction(c, now) && Beats.ready(server, s, now, Beat.HUNGER)) {
                startBeg(server, s, now, c);
                Beats.began(s, Beat.HUNGER, now);
            }
            return;
        }
        // Ignored for too long: the creature feeds itself.
        if (now - since >= MonsterConfig.ticks(MonsterConfig.get().hungerIgnoredSeconds)) {
            feedSelf(server, s, now, c);
            return;
        }
        if (idle(c, now)) play(c, begClip(c), true);
        // Squeak every 60 ticks (three seconds) counted from the beg start. Only exact multiples
        // fire, so a skipped tick skips that squeak.
        if ((now - since) % SQUEAK_TICKS == 0) squeak(c);
    }

    /** Hunger expressed as an {@link Orders} order: the order is issued to a parent, and the beg
     * lasts while that order is active. */
    static void orderHunger(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // Stage 0 or 1 asks for food, stage 2 for meat, later stages for the big feed.
        Orders.Kind kind = c.stage() <= 1 ? Orders.Kind.FEED
                : c.stage() == 2 ? Orders.Kind.MEAT : Orders.Kind.FEED_BIG;
        boolean ordering = Orders.active(s, kind);
        long since = s.timer(BEG);
        // The order is over, whether fed or expired. Reschedule only when the hunger time has
        // passed, so an already pending future time is kept.
        if (since >= 0 && !ordering) {
            endBeg(server, s, c);
            if (s.hungryAt <= now) {
                s.hungryAt = now + nextHunger(s);
                s.setDirty();
            }
            return;
        }
        if (ordering) {
            // An order active without a beg timer starts the timer now, so squeaks count from
            // here.
            if (since < 0) { s.setTimer(BEG, now); since = now; }
            if (!busy(s, c, now) && !storyAction(c, now) && !c.onShoulder()) {
                if (idle(c, now)) play(c, begClip(c), true);
                if ((now - since) % SQUEAK_TICKS == 0) squeak(c);
            }
            return;
        }
        if (s.hungryAt <= 0) {
            s.hungryAt = now + nextHunger(s);
            s.setDirty();
            return;
        }
        // Try to issue a hunger order at most once a second (every 20 ticks).
        if (now < s.hungryAt || now % 20 != 0) return;
        if (Story.onlineParents(server, s).isEmpty()
                || busy(s, c, now) || storyAction(c, now) || c.onShoulder()
                || (c.stage() == 4 && (SleepWindow.active(s) || CarryPlayer.active(s)
                || FamilyCount.active(s) || s.has("s4_eating")))) return;

        if (!Beats.ready(server, s, now, Beat.HUNGER)) return;
        var to = Orders.issueTicks(
                server, s, kind, null, MonsterConfig.ticks(kind.seconds), now, false);
        // No order was issued, so the hunger beat is not marked and the attempt repeats next
        // second.
        if (to == null) return;
        Beats.began(s, Beat.HUNGER, now);
        s.setTimer(BEG, now);
        if (!to.getUUID().equals(c.followTarget())) {
            c.follow(to.getUUID());
            // The retarget flag lets restoreFavorite turn the creature back once the beg ends.
            s.once(RETARGET);
        }
        play(c, begClip(c), true);
        squeak(c);
        switch (kind) {
            case FEED -> Fx.say(c, "s1_hungry", s.participant(to.getUUID()));
            case MEAT -> Fx.say(c, "s2_hungry", s.participant(to.getUUID()));
            default -> Fx.say(c, "s4_hungry", s.participant(to.getUUID()));
        }
    }

    /** Ends any beg and schedules the next hunger from now. */
    public static void reset(StorySession s, PodkidyshEntity c) {
        // Without a creature, stateTick stands in for the current game time.
        long now = c != null ? c.level().getGameTime() : s.stateTick;
        if (c != null) endBeg(c.level().getServer(), s, c);
        else s.clearTimer(BEG);
        s.hungryAt = now + nextHunger(s);
        s.setDirty();
    }

    static boolean cares(StorySession s) {
        return switch (s.state) {
            case S1, S2, S3, S4 -> true;
            default -> false;
        };
    }

    /** True while molting, while flag 4 is set, or whenever the creature is not simply following. */
    static boolean inScene(StorySession s, PodkidyshEntity c) {
        return s.state.molting() || c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)
                || c.mode() != PodkidyshEntity.Mode.FOLLOW;
    }

    static boolean busy(StorySession s, PodkidyshEntity c, long now) {
        return inScene(s, c) || oneShotPlaying(c, now);
    }

    /** A non-looping action that has not yet run its clip length. */
    static boolean oneShotPlaying(PodkidyshEntity c, long now) {
        String a = c.action();
        return !a.isEmpty() && !c.actionLoop() && now - c.actionStartTick() < clipTicks(c, a);
    }

    static boolean idle(PodkidyshEntity c, long now) {
        // A looping action is never idle. The beg loop is therefore started once, not restarted
        // every tick, and it never overrides another loop.
        return c.action().isEmpty() || !c.actionLoop() && !oneShotPlaying(c, now);
    }

    /** True when the current action is exactly the clip Care last started. */
    static boolean careOwns(PodkidyshEntity c) {
        Mark m = mark;
        return m != null && !c.action().isEmpty()
                && m.creature().equals(c.getUUID())
                && m.clip().equals(c.action()) && m.start() == c.actionStartTick();
    }

    /** An action not started by Care that is looping or still playing. */
    static boolean storyAction(PodkidyshEntity c, long now) {
        return !c.action().isEmpty() && !careOwns(c)
                && (c.actionLoop() || oneShotPlaying(c, now));
    }

    /** Start a clip and remember that Care started it. */
    static void play(PodkidyshEntity c, String clip, boolean loop) {
        c.playAction(clip, loop);
        // Store the action the creature reports after playAction, not the requested name, so
        // careOwns still matches when a different clip was actually set.
        mark = new Mark(c.getUUID(), c.action(), c.actionStartTick());
    }

    static boolean hasClip(PodkidyshEntity c, String clip) {
        // The -1 default makes a clip the rig lacks report false.
        return ServerRigs.clipSeconds(AssetIds.stage(c.visualStage()), clip, -1f) > 0f;
    }

    /** Clip length in ticks (two seconds if unknown), at least ten. */
    static long clipTicks(PodkidyshEntity c, String clip) {
        // Example: a 0.3 s clip gives 6 ticks, raised to 10. An unknown clip uses 2 s, giving 40
        // ticks.
        return Math.max(10, Math.round(
                ServerRigs.clipSeconds(AssetIds.stage(c.visualStage()), clip, 2f) * 20f));
    }

    static String begClip(PodkidyshEntity c) {
        return c.stage() <= 2 ? "beg" : "stare";
    }

    /** True while Care's own looping beg clip (after rig fallback) is playing. */
    static boolean begging(PodkidyshEntity c) {
        RigAsset rig = ServerRigs.rigOrNull(AssetIds.stage(c.visualStage()));
        String beg = begClip(c);
        // Only Care's own loop counts, so endBeg never clears a story clip that happens to share
        // the name. Without a rig, the unresolved name is compared.
        return careOwns(c)
                && c.actionLoop() && c.action().equals(rig == null ? beg
                : ActionFallback.resolve(beg, rig::hasClip));
    }

    /** One hunger period: a fixed 300-420 second range in S1, the configured range otherwise. */
    static long nextHunger(StorySession s) {
        if (s != null && s.state == StoryState.S1) {
            MonsterConfig cfg = MonsterConfig.get();
            // S1 ignores the configured range but still applies the pacing scale.
            return Orders.hunger(s, FoodRules.nextHunger(300, 420,
                    StoryDirector.RND.nextDouble(), cfg.pacingScale));
        }
        return Orders.hunger(s, nextHunger());
    }

    static long nextHunger() {
        MonsterConfig cfg = MonsterConfig.get();
        return FoodRules.nextHunger(cfg.hungerMinSeconds, cfg.hungerMaxSeconds,
                StoryDirector.RND.nextDouble(), cfg.pacingScale);
    }

    /** The parent {@link Story#mama} picks for the creature's position. */
    static ServerPlayer mama(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        return Story.mama(server, s, c.position());
    }

    static void startBeg(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        s.setTimer(BEG, now);
        var mama = mama(server, s, c);
        // With no parent picked, the line is addressed to the favorite and the follow target stays
        // as it is.
        var to = mama != null ? s.participant(mama.getUUID()) : s.participant(s.favorite);
        if (mama != null && !mama.getUUID().equals(c.followTarget())) {
            c.follow(mama.getUUID());
            s.once(RETARGET);
        }
        play(c, begClip(c), true);
        squeak(c);
        switch (c.stage()) {
            case 1 -> Fx.say(c, "s1_hungry", to);
            case 2 -> Fx.say(c, "s2_hungry", to);
            case 3 -> Fx.say(c, "s3_hungry", to);
            default -> Fx.say(c, "s4_hungry", to);
        }
    }

    static void endBeg(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        s.clearTimer(BEG);
        if (begging(c)) c.clearAction();
        restoreFavorite(server, s, c);
    }

    /** After a hunger retarget, follow the favorite again once they are alive, not spectating and
     * in the creature's level; until then the retarget flag stays. */
    static void restoreFavorite(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        if (!s.has(RETARGET)) return;
        var fav = Story.player(server, s.favorite);
        // Until the favorite can be followed, the flag stays and each later call tries again.
        if (fav == null || fav.level() != c.level() || !fav.isAlive() || fav.isSpectator()) return;
        s.flags.remove(RETARGET);
        s.setDirty();
        // Only a creature still in follow mode is redirected.
        if (c.mode() == PodkidyshEntity.Mode.FOLLOW && !fav.getUUID().equals(c.followTarget())) {
            c.follow(fav.getUUID());
        }
    }

    /** The beg sound pitches lower with each stage; from stage 4 on it is a growl. */
    static void squeak(PodkidyshEntity c) {
        ServerLevel level = (ServerLevel) c.level();
        int stage = c.stage();
        if (stage >= 4) ModSounds.at(level, mouth(c), ModSounds.GROWL, 0.8f, 1.2f);
        else ModSounds.at(level, mouth(c), ModSounds.BEG, 1.0f, 1.5f - 0.2f * stage);
    }

    // --- self-feeding ----------------------------------------------------------------------

    /** Ignored for too long, the creature feeds itself: stage 1 eats on the spot, later stages take
     * the nearest unseen small prey and leave a corpse. */
    static void feedSelf(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // Counts self-feedings. Feeding by hand or ateSelf resets it to zero.
        s.ignoredMeals++;
        ServerLevel level = (ServerLevel) c.level();
        // Ending the beg first clears Care's beg loop, so the storyAction check below sees only
        // clips started elsewhere.
        endBeg(server, s, c);
        if (c.stage() <= 1) {
            if (!storyAction(c, now)) {
                oneShot(server, c, "eat", "shake");
                ModSounds.at(level, c.position(), ModSounds.CHEW, 0.5f, 1.6f);
            }
        } else {
            Animal prey = smallPrey(server, c);
            if (prey != null) {
                ModSounds.at(level, prey.position().add(0, 0.3, 0), ModSounds.CRUNCH, 2.5f,
                        c.stage() >= 4 ? 0.7f : 1.0f);
                // The corpse is made from the live prey before the prey is removed.
                Gore.corpseOf(server, level, prey);
                prey.discard();
            }
        }
        s.hungryAt = now + nextHunger(s);
        s.setDirty();
    }

    /** The creature has eaten on its own: ends the beg and restarts the hunger timer. */
    static void ateSelf(MinecraftServer server, StorySession s, PodkidyshEntity c, long now) {
        endBeg(server, s, c);
        s.ignoredMeals = 0;
        s.hungryAt = now + nextHunger(s);
        s.setDirty();
    }

    /** The nearest prey within 40 blocks that no watching player can see. */
    static Animal smallPrey(MinecraftServer server, PodkidyshEntity c) {
        ServerLevel level = (ServerLevel) c.level();
        List<ServerPlayer> watchers = Story.watchers(server);
        Animal best = null;
        double bd = Double.MAX_VALUE;
        // The search box reaches 40 blocks along each axis. Candidates are then ranked by squared
        // distance.
        for (Animal a : level.getEntitiesOfClass(Animal.class, c.getBoundingBox().inflate(40.0),
                Care::prey)) {
            double d = a.distanceToSqr(c);
            // The cheap distance test runs first, so sight is tested only for closer candidates.
            // Sight is checked at half the prey's height.
            if (d < bd && !Sight.anyoneSees(watchers, a.position().add(0, a.getBbHeight() * 0.5, 0)))
            {
                best = a;
                bd = d;
            }
        }
        return best;
    }

    static boolean prey(Animal a) {
        return a.isAlive()
                && (a.getType() == EntityTypes.CHICKEN || a.getType() == EntityTypes.RABBIT)
                && !Story.spared(a, null);
    }

    // --- the parent's hand ------------------------------------------------------------------

    /** A parent uses an item or empty hand on the creature. Returns true when Care handled it. */
    static boolean use(MinecraftServer server, StorySession s, ServerPlayer p,
            PodkidyshEntity c, ItemStack stack) {
        var part = s.participant(p.getUUID());
        long now = Story.now(server);
        if (c == null || part == null || part.role < 0 || !cares(s)
                || inScene(s, c) || storyAction(c, now)) {
            // The reason text follows the same order as the checks above.
            Story.probe("use_ignored", p.getGameProfile().name() + (c == null ? " no creature"
                    : part == null || part.role < 0 ? " not a parent"
                    : !cares(s) ? " state=" + s.state
                    : inScene(s, c) ? " in scene owner=" + c.sceneOwner() + " mode=" + c.mode()
                    : " story clip " + c.action()));
            return false;
        }
        boolean empty = stack.isEmpty();
        FoodRules.Taste taste = empty ? FoodRules.Taste.NO
                : FoodRules.taste(c.stage(), BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        // Items the creature will not touch at all are left unhandled.
        if (!empty && taste == FoodRules.Taste.NO) return false;
        // Within the 10-tick cooldown the click is still claimed, so spammed clicks are swallowed
        // rather than passed on.
        if (now < s.timer(USE_COOLDOWN)) return true;   // spammed right-clicks are one gesture
        s.setTimer(USE_COOLDOWN, now + 10L);

        if (empty) {
            // Shift with an empty hand touches the tag; otherwise it is a pet.
            if (p.isShiftKeyDown()) touchTag(server, s, part, c, now);
            else pet(server, s, part, c, now);
        } else if (taste == FoodRules.Taste.REFUSES) {
            refuse(server, s, part, c, now);
        } else {
            eat(server, s, p, part, c, stack, taste == FoodRules.Taste.LOVES, now);
        }
        return true;
    }

    /** The creature eats the offered item: clip and sounds per stage, hunger reset, feed orders
     * done, and an occasional line. */
    static void eat(MinecraftServer server, StorySession s, ServerPlayer p, Participant part,
            PodkidyshEntity c, ItemStack stack, boolean meat, long now) {
        ServerLevel level = (ServerLevel) c.level();
        int stage = c.stage();
        stack.consume(1, p);
        endBeg(server, s, c);
        s.ignoredMeals = 0;
        s.hungryAt = now + nextHunger(s);
        s.setDirty();

        // Zero means the chew sound plays at once. Only the stage-1 meat path delays it until the
        // head tilt ends.
        long chewAt = 0;
        if (stage == 1 && meat) {
            // Three falling squeaks, then the chew once the head tilt has played.
            chewAt = oneShot(server, c, "head_tilt", "eat");
            for (int i = 0; i < 3; i++) {
                // Squeaks at 0, 7 and 14 ticks, with pitch 0.8, 0.74 and 0.68.
                float pitch = 0.8f - 0.06f * i;
                Scheduler.after(server, i * 7L,
                        () -> ModSounds.at(level, mouth(c), ModSounds.SQUEAK, 1.0f, pitch));
            }
        } else {
            oneShot(server, c, stage == 2 && meat ? "eat_raw" : "eat", null);
        }
        Scheduler.after(server, chewAt, () -> ModSounds.at(level, mouth(c),
                meat ? ModSounds.CRUNCH : ModSounds.CHEW, 0.8f, stage <= 2 ? 1.3f : 0.9f));
        if (stage == 1) {  // the chirp after the chew
            Scheduler.after(server, chewAt + 20L,
                    () -> ModSounds.at(level, mouth(c), ModSounds.CHIRP, 0.9f, 1.3f));
        }
        // Any accepted food completes a FEED order. MEAT completes only for a loved item. FEED_BIG
        // is never completed here.
        Orders.done(server, s, Orders.Kind.FEED, now);
        if (meat) Orders.done(server, s, Orders.Kind.MEAT, now);

        if (lineReady(s, now, LINE_FEED)) {
            switch (stage) {
                case 1 -> Fx.say(c, "s1_yum", part);
                case 2 -> Fx.say(c, "s2_more", part);
                default -> {}   // later stages eat without a line
            }
        }
    }

    /** A refused item: a head shake up to stage 2, a brief stare after, and an occasional line. */
    static void refuse(MinecraftServer server, StorySession s, Participant part,
            PodkidyshEntity c, long now) {
        if (c.stage() <= 2) oneShot(server, c, "shake", null);
        else brief(server, c, "stare", 40L);
        if (lineReady(s, now, LINE_REFUSE)) Fx.say(c, "s2_no", part);
    }

    /** A pet: stage 1 nuzzles, stage 2 tilts its head, both trill; later stages only stare. */
    static void pet(MinecraftServer server, StorySession s, Participant part, PodkidyshEntity c,
            long now) {
        ServerLevel level = (ServerLevel) c.level();
        int stage = c.stage();
        if (stage <= 2) {
            oneShot(server, c, stage == 1 ? "nuzzle" : "head_tilt", null);
            ModSounds.at(level, mouth(c), ModSounds.TRILL, 0.8f, stage == 1 ? 1.3f : 1.1f);
            if (lineReady(s, now, LINE_PET)) Fx.say(c, "s1_pet", part);
        } else {
            brief(server, c, "stare", 50L);
            if (lineReady(s, now, LINE_PET)) Fx.say(c, "s3_pet", part);
        }
    }

    /** Touching the tag: a jingle, then a shake (and a hiss at stage 2) or, later, a stare and an
     * occasional line. */
    static void touchTag(MinecraftServer server, StorySession s, Participant part,
            PodkidyshEntity c, long now) {
        ServerLevel level = (ServerLevel) c.level();
        int stage = c.stage();
        ModSounds.at(level, c.position().add(0, c.getBbHeight() * 0.5, 0), ModSounds.TAG_JINGLE,
                0.8f, 1.1f);
        if (stage <= 2) {
            // The returned value is the shake's length, so the growl lands as the hiss clip
            // begins.
            long hissAt = oneShot(server, c, "shake", stage == 2 ? "hiss" : null);
            if (stage == 2) Scheduler.after(server, hissAt,
                    () -> ModSounds.at(level, mouth(c), ModSounds.GROWL, 0.6f, 1.7f));
        } else {
            brief(server, c, "stare", 50L);
            if (lineReady(s, now, LINE_TAG)) Fx.say(c, "s3_dont", part);
        }
    }

    /** Per-reaction line cooldown. */
    static boolean lineReady(StorySession s, long now, String key) {
        if (now < s.timer(key)) return false;
        // The timer holds the tick when this line may play again: 160 ticks later.
        s.setTimer(key, now + LINE_TICKS);
        return true;
    }

    // --- small script helpers --------------------------------------------------------------

    /** Plays a one-shot, then another one-shot {@code then} or clears the action when it ends. */
    static long oneShot(MinecraftServer server, PodkidyshEntity c, String clip, String then) {
        play(c, clip, false);
        String playedClip = c.action();
        int playedStart = c.actionStartTick();
        // The length comes from the clip actually set, which may differ from the one requested.
        long ticks = clipTicks(c, playedClip);
        Scheduler.after(server, ticks, () -> {
            // Act only if the same clip, started on the same tick, is still playing. Anything that
            // replaced it in the meantime is left alone.
            if (!c.isAlive() || !c.action().equals(playedClip)
                    || c.actionStartTick() != playedStart) return;
            if (then == null) c.clearAction();
            else oneShot(server, c, then, null);
        });
        return ticks;
    }

    /** Plays a one-shot, then switches to the looping clip {@code loop} when it ends. */
    static long oneShotThenLoop(MinecraftServer server, PodkidyshEntity c, String clip, String loop) {
        play(c, clip, false);
        String playedClip = c.action();
        int playedStart = c.actionStartTick();
        long ticks = clipTicks(c, playedClip);
        Scheduler.after(server, ticks, () -> {
            // Same guard as oneShot: a replaced or restarted clip is not switched to the loop.
            if (c.isAlive() && c.action().equals(playedClip)
                    && c.actionStartTick() == playedStart) play(c, loop, true);
        });
        return ticks;
    }

    /** Plays {@code clip} loopingly for {@code ticks}, then clears back to idle. */
    static void brief(MinecraftServer server, PodkidyshEntity c, String clip, long ticks) {
        play(c, clip, true);
        String playedClip = c.action();
        int playedStart = c.actionStartTick();
        Scheduler.after(server, ticks, () -> {
            // Clear only the stare this call started, so a later action survives the timer.
            if (c.isAlive() && c.action().equals(playedClip)
                    && c.actionStartTick() == playedStart) c.clearAction();
        });
    }

    /** World position of the {@code socket_mouth} node, or 0.8 of the body height as a fallback. */
    static Vec3 mouth(PodkidyshEntity c) {
        Vec3 m = socket(c, "socket_mouth");
        return m != null ? m : c.position().add(0, c.getBbHeight() * 0.8, 0);
    }

    /** Where on the body a socket sits right now (delegates to {@link #socketIn} at the live pose). */
    static Vec3 socket(PodkidyshEntity c, String name) {
        RigAsset rig = ServerRigs.rigOrNull(AssetIds.stage(c.visualStage()));
        if (rig == null) return null;
        // An action the rig lacks is posed as idle at time zero.
        String clip = !c.action().isEmpty() && rig.hasClip(c.action()) ? c.action() : "idle";
        float t = 0;
        if (clip.equals(c.action())) {
            // Looping clips wrap; one-shots hold their last frame.
            float d = rig.clip(clip).duration();
            // Elapsed seconds since the action started, never negative.
            float el = Math.max(0f, (c.level().getGameTime() - c.actionStartTick()) / 20f);
            // Example: with a 2 s clip and 5 s elapsed, a loop samples at 1 s and a one-shot holds
            // at 2 s.
            t = d <= 0 ? 0 : c.actionLoop() ? el % d : Math.min(el, d);
        }
        return socketIn(c, name, clip, t);
    }

    /** Where a socket sits under a given clip and time, or the rest pose if the clip is missing. */
    static Vec3 socketIn(PodkidyshEntity c, String name, String clip, float t) {
        RigAsset rig = ServerRigs.rigOrNull(AssetIds.stage(c.visualStage()));
        int n = rig == null ? -1 : rig.findNode(name);
        // With no rig or no such node the result is null; mouth then uses the body-height
        // fallback.
        if (n < 0) return null;
        Pose pose = new Pose(rig);
        if (rig.hasClip(clip)) pose.sample(rig.clip(clip), t);
        else pose.setRest();
        pose.computeGlobals();
        Vector3f local = pose.global(n).getTranslation(new Vector3f());
        // Stage 3 renders with a configured width scale; the socket's XZ must be scaled to match.
        float w = c.visualStage() == 3 ? (float) MonsterConfig.get().s3WidthScale : 1f;
        local.x *= w;
        local.z *= w;
        // The model-space offset is turned by the negated body yaw about Y, then added to the
        // entity position.
        Vector3f world = new Matrix4f().rotateY((float) Math.toRadians(-c.yBodyRot))
                .transformPosition(local);
        return c.position().add(world.x, world.y, world.z);
    }

    // --- bites and scars --------------------------------------------------------------------

    /** Health after a bite: reduced by {@code damage} but not below {@code floor}, never raised. */
    static float biteHealth(float health, float damage, float floor) {
        // Example: health 10, damage 4, floor 8 gives 8. Health 6, already under the floor, stays
        // 6, because the min never raises it.
        return Math.min(health, Math.max(floor, health - damage));
    }

    /** Adds scars (one heart each), capped so the base max health stays above the configured
     * minimum, then reapplies the modifier. */
    public static void scar(ServerPlayer p, Participant part, int hearts) {
        if (part == null) return;
        AttributeInstance attr = p.getAttribute(Attributes.MAX_HEALTH);
        double base = attr != null ? attr.getBaseValue() : 20.0;
        // Example: base 20 with a 3-heart minimum allows (20 - 6) / 2 = 7 scars. A result below
        // zero becomes zero.
        int max = (int) Math.max(
                0, Math.floor((base - 2.0 * MonsterConfig.get().minMaxHealthHearts) / 2.0));
        // Negative hearts remove scars. The count always stays between zero and the cap.
        part.scars = Math.max(0, Math.min(max, part.scars + hearts));
        StorySession.get(p.level().getServer()).setDirty();
        applyScars(p, part);
    }

    /** Re-derive the transient MAX_HEALTH reduction from the scar count, keeping it above the
     * configured floor, and clamp current health to the new maximum. */
    public static void applyScars(ServerPlayer p, Participant part) {
        AttributeInstance attr = p.getAttribute(Attributes.MAX_HEALTH);
        if (attr == null) return;
        // Removing first lets getValue below exclude the old reduction, so reapplying never
        // stacks.
        attr.removeModifier(BITES);
        int scars = part == null ? 0 : part.scars;
        if (scars > 0) {
            double floor = 2.0 * MonsterConfig.get().minMaxHealthHearts;
            // The loss is two points per scar, limited to what lies above the floor. Example:
            // value 20, floor 6, 10 scars gives a loss of 14.
            double loss = Math.min(2.0 * scars, Math.max(0.0, attr.getValue() - floor));
            if (loss > 0.0) {
                // A transient modifier is not saved with the player, so the scar count must be
                // reapplied to restore it.
                attr.addTransientModifier(new AttributeModifier(
                        BITES, -loss, AttributeModifier.Operation.ADD_VALUE));
            }
        }
        // Lowering the maximum does not lower current health by itself.
        if (p.getHealth() > p.getMaxHealth()) p.setHealth(p.getMaxHealth());
    }

    /** Removes the scar modifier and resets the participant's scar count. */
    public static void healScars(ServerPlayer p) {
        AttributeInstance attr = p.getAttribute(Attributes.MAX_HEALTH);
        // The modifier is removed even when no participant or scar count exists.
        if (attr != null) attr.removeModifier(BITES);
        StorySession s = StorySession.get(p.level().getServer());
        Participant part = s.participant(p.getUUID());
        if (part == null || part.scars == 0) return;
        part.scars = 0;
        s.setDirty();
    }
}
