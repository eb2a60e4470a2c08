package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.network.ModPayloads;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Mama's orders to the parents: issuing, the countdown and its pauses, success, failure and penalties. */
public final class Orders {
    private Orders() {}

    /** Every command Mama can give, with its response window in seconds. */
    public enum Kind {
        FEED(90), MEAT(120), SEEK(60), TEACH(120),
        GROOM(60), COW(300), HOME(90), OPEN(40), QUIET(30), CARRY(20),
        FEED_BIG(180),
        WATCH(8);
        public final int seconds;
        Kind(int seconds){ this.seconds = seconds; }
        public String id(){ return name().toLowerCase(java.util.Locale.ROOT); }
        public String key(){ return "weraisedamonster.order." + id(); }
        public static Kind parse(String id){
            for (Kind k : values()) if (k.id().equals(id)) return k;
            return null;
        }
    }

    // Session timer keys (story ticks).
    static final String KIND = "order_kind";      // ordinal of the active Kind
    static final String TOTAL = "order_total";    // ticks given to obey before failing
    static final String UNTIL = "order_until";    // deadline
    static final String TO = "order_to";          // UUID of the addressed parent
    static final String LAST = "order_last_";     // order_last_<uuid>: when the player was last asked
    static final String PAUSED = "order_paused";
    static final String SHORT = "order_short";   // one-shot: the next failure carries no penalty
    static final String ABSENT_SINCE = "order_absent_since";
    static final int ABSENT_CANCEL_SECONDS = 25;     // absent this long → the order is cancelled, no blame
    static final String PAUSED_TICKS = "order_paused_ticks";
    static final int PAUSE_CAP_SECONDS = 75;         // busy this long → the order is cancelled, no blame

    /** Orders that are part of a scene themselves, so the creature being busy never pauses them. */
    static final java.util.Set<Kind> SCENE_KINDS = java.util.EnumSet.of(
            Kind.SEEK, Kind.OPEN, Kind.WATCH, Kind.COW, Kind.HOME, Kind.TEACH, Kind.QUIET, Kind.CARRY);
    static final String NO_TIMER = "order_no_timer";        // delivered without the visible timer
    static final String WORD_WAIT = "order_word_wait";      // order issued, screen not yet shown
    static final String WORD_SINCE = "order_word_since";
    static final int WORD_MIN = 2;      // ticks always waited before the screen appears
    static final int WORD_NO_TALK = 30; // no line started after the command within this long → show it
    static final int WORD_AFTER = 6;    // ticks after her current line ends before it stops counting as talking
    static final int WORD_CAP = 160;    // hard stop on the waiting
    static final String SULK = "order_sulk";       // set by the harsher penalties: hunger runs faster
    static final double SULK_HUNGER = 1.5;         // hunger interval divisor while sulking

    /** Issues an order to the given parent, or the next one in turn. False if nobody qualifies or it is not the time. */
    public static boolean issue(MinecraftServer server, StorySession s, Kind kind, ServerPlayer to, int seconds, long now) {
        return issueTicks(server, s, kind, to, me.c356.weraisedamonster.config.MonsterConfig.ticks(seconds), now, false) != null;
    }

    /**
     * Issues an order with an exact wait and returns the chosen addressee, or null.
     * {@code force} replaces a running order and skips the pacing checks.
     */
    public static ServerPlayer issueTicks(MinecraftServer server, StorySession s, Kind kind, ServerPlayer to,
                                          long ticks, long now, boolean force) {
        PodkidyshEntity e = Story.creature(server, s);
        if (!Care.cares(s) || e == null || e.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) return null;
        if (current(s) != null) {
            if (!force) return null;
            // Force replaces the old order, and cancel() also clears its addressee's panel.
            cancel(server, s);
        }

        List<ServerPlayer> parents = addressees(server, s);
        if (to == null) {
            to = nextAddressee(s, parents, e);
        } else if (!parents.contains(to)) {
            // An explicit addressee must also qualify: online, alive, not a spectator, not eaten.
            return null;
        }
        if (to == null) return null;

        // A running scene counts as a beat: restart the cadence and skip this order.
        if (!force && Tension.sceneRunning(server, s, e, now)) {
            Tension.sceneStarted(s, now);
            return null;
        }
        if (!force && !OrderRules.mayIssue(storyTicks(now), storyTicks(lastOrder(s, to.getUUID())),
                storyTicks(Tension.lastScene(s)), /* urgent */ false)) {
            return null;
        }

        // At least one second, since tick() checks once every 20 ticks.
        long total = Math.max(20, ticks);
        s.setTimer(KIND, kind.ordinal());
        s.setTimer(TOTAL, total);
        s.setTimer(UNTIL, now + total);
        s.ref(TO, to.getUUID());
        // Only timed orders stamp this. issueWord leaves it alone, so word orders never affect
        // turn order or pacing.
        s.setTimer(LAST + to.getUUID(), now);
        s.flags.remove(PAUSED);
        s.clearTimer(ABSENT_SINCE);
        Tension.sceneStarted(s, now);
        // The screen waits for her spoken line; see tickWord.
        waitWord(s, now);

        e.getLookControl().setLookAt(to, 30f, 30f);
        Story.probe("order_issued", kind.id() + " to=" + to.getGameProfile().name() + " seconds=" + total / 20);
        return to;
    }

    /**
     * Issues an order without the visible timer, replacing any running one. Same addressee check,
     * no pacing checks.
     */
    public static ServerPlayer issueWord(MinecraftServer server, StorySession s, Kind kind, ServerPlayer to,
                                         long ticks, long now) {
        PodkidyshEntity e = Story.creature(server, s);
        if (!Care.cares(s) || e == null || to == null
                || !addressees(server, s).contains(to)) return null;
        // Unlike issueTicks, this skips the flag 4 check and the pacing checks, and replaces any
        // running order.
        if (current(s) != null) cancel(server, s);
        long total = Math.max(20, ticks);
        s.setTimer(KIND, kind.ordinal());
        s.setTimer(TOTAL, total);
        s.setTimer(UNTIL, now + total);
        s.ref(TO, to.getUUID());
        // NO_TIMER makes tick() skip the countdown, pauses and failure for this order.
        s.once(NO_TIMER);
        s.flags.remove(PAUSED);
        s.clearTimer(ABSENT_SINCE);
        // The screen still waits for her word.
        waitWord(s, now);
        Story.probe("order_word", kind.id() + " to=" + to.getGameProfile().name());
        return to;
    }

    /**
     * Ends the given order as failed by the caller's scene: cleared, cadence restarted, the
     * addressee gets the failure screen and she growls. No penalty is applied.
     */
    public static void failScene(MinecraftServer server, StorySession s, Kind kind, long now, String why) {
        // Records no fail and applies no penalty; only the screen, the growl and the cadence
        // reset.
        if (!active(s, kind)) return;
        UUID to = s.ref(TO);
        Participant part = s.participant(to);
        ServerPlayer who = Story.player(server, to);
        clear(s);
        Tension.sceneStarted(s, now);
        if (who != null) Fx.send(who, new ModPayloads.OrderResult(false,
                part != null ? part.variant() : "mama"));
        PodkidyshEntity e = Story.creature(server, s);
        if (e != null) ModSounds.at((ServerLevel) e.level(), Care.mouth(e),
                ModSounds.GROWL, 0.7f, 1.1f);
        Story.probe("order_failed", kind.id() + " to=" + (part != null ? part.name : "?")
                + " penalty=scene (" + why + ")");
    }

    /** Is an order of this kind waiting on a player? */
    public static boolean active(StorySession s, Kind kind) {
        return current(s) == kind;
    }

    /** The active order, or null. */
    public static Kind current(StorySession s) {
        long ord = s.timer(KIND);
        // All three parts must be present: KIND in range, UNTIL set and TO set. Anything
        // half-written reads as no order.
        if (ord < 0 || ord >= Kind.values().length || s.timer(UNTIL) < 0 || s.ref(TO) == null) return null;
        return Kind.values()[(int) ord];
    }

    /** Who the active order is waiting on, or null. */
    public static UUID addressee(StorySession s) {
        return current(s) == null ? null : s.ref(TO);
    }

    /** Call the moment the deed is done: success screen and a trill. */
    public static void done(MinecraftServer server, StorySession s, Kind kind, long now) {
        if (!active(s, kind)) return;
        UUID to = s.ref(TO);
        Participant part = s.participant(to);
        ServerPlayer who = Story.player(server, to);
        clear(s);
        Tension.sceneStarted(s, now);
        if (who != null) Fx.send(who, new ModPayloads.OrderResult(true,
                part != null ? part.variant() : "mama"));
        PodkidyshEntity e = Story.creature(server, s);
        if (e != null) ModSounds.at((ServerLevel) e.level(), Care.mouth(e),
                ModSounds.TRILL, 0.9f, e.stage() <= 2 ? 1.4f : 1f);
        Story.probe("order_done", kind.id() + " to=" + (part != null ? part.name : "?"));
    }

    /** Per-second upkeep: countdown, pauses, cancellation and the failure consequences. */
    public static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity e) {
        Kind kind = current(s);
        // Runs once per second; every timer step below is 20 ticks.
        if (kind == null || now % 20 != 0) return;

        if (!Care.cares(s)) { cancel(server, s); return; }
        // WORD_WAIT returns before the absence and pause logic, so none of that time is charged to
        // the order.
        if (s.has(WORD_WAIT)) return;   // her word is still landing; the timer has not started
        if (s.has(NO_TIMER)) {
            // A word order has no pause, absence or failure handling. At its deadline it is
            // dropped quietly and no fail is counted.
            if (now >= s.timer(UNTIL)) cancel(server, s);
            return;
        }

        UUID toId = s.ref(TO);
        ServerPlayer to = Story.player(server, toId);

        boolean absent = !addressable(server, to);
        if (absent) {
            if (s.timer(ABSENT_SINCE) < 0) s.setTimer(ABSENT_SINCE, now);
            // Gone for the whole absence window and someone else is there → cancel without blame.
            if (now - s.timer(ABSENT_SINCE) >= me.c356.weraisedamonster.config.MonsterConfig.ticks(ABSENT_CANCEL_SECONDS)
                    && !addressees(server, s).isEmpty()) {
                Story.probe("order_absent_cancel", kind.id());
                cancel(server, s);
                return;
            }
        } else s.clearTimer(ABSENT_SINCE);

        // Busy: no creature, or a non-scene order while she is in a scene or a story action.
        boolean busy = e == null
                || !SCENE_KINDS.contains(kind) && (Care.inScene(s, e) || Care.storyAction(e, now));
        if (absent || busy) {
            // Busy time is capped; past the cap the order is cancelled.
            if (busy && !absent) {
                // Busy seconds add up across every pause of one order and reset only in clear(). A
                // negative (unset) value starts from 0. Time spent absent never counts toward this
                // cap.
                s.setTimer(PAUSED_TICKS, Math.max(0, s.timer(PAUSED_TICKS)) + 20);
                if (s.timer(PAUSED_TICKS) >= me.c356.weraisedamonster.config.MonsterConfig.ticks(PAUSE_CAP_SECONDS)) {
                    Story.probe("order_pause_cap", kind.id());
                    cancel(server, s);
                    return;
                }
            }
            // Pause: push the deadline and tell the addressee once.
            s.setTimer(UNTIL, s.timer(UNTIL) + 20);
            // True only the first time, so the paused panel goes out once per pause.
            if (s.once(PAUSED)) {
                Story.probe("order_paused", kind.id() + (absent ? " why=absent" : " why=scene"));
                if (to != null) resend(server, s, to, true);
            }
            return;
        }
        // The flag is removed directly, so the session is marked dirty by hand.
        if (s.flags.remove(PAUSED)) {
            s.setDirty();
            resend(server, s, to, false);
            Story.probe("order_resumed", kind.id() + " left=" + (s.timer(UNTIL) - now) / 20);
        }

        if (now < s.timer(UNTIL)) return;

        // Expired while available → failure.
        Participant part = s.participant(toId);
        int stage = e != null ? e.stage() : Math.max(1, s.state.creatureStage());
        // The fail is counted before branching. The kinds that carry no strike take it back below
        // at the same clamped index, 1 to length - 1.
        int fails = part != null ? part.addFail(stage) : 1;
        s.setDirty();
        OrderRules.Penalty penalty = OrderRules.penalty(stage, fails);
        // Read before clear(), which removes SHORT.
        boolean short_ = s.has(SHORT);   // set by a scene: this failure carries no penalty
        // Cleared before any consequence runs, so nothing below sees this order as still active.
        clear(s);
        Tension.sceneStarted(s, now);

        if (kind == Kind.WATCH) {
            Fx.send(to, new ModPayloads.Order("", "", 0f, 0f, true, 0, 0L, ""));
            // No strike for this kind: take the counted fail back.
            if (part != null) part.orderFails[Math.max(1, Math.min(part.orderFails.length - 1, stage))]--;
            Story.probe("order_failed", kind.id() + " to=" + to.getGameProfile().name()
                    + " stage=" + stage + " penalty=none (watch)");
            return;
        }
        if (kind == Kind.SEEK) {
            Fx.send(to, new ModPayloads.Order("", "", 0f, 0f, true, 0, 0L, ""));
            // No strike for this kind either; the seek scene handles the loss.
            if (part != null) part.orderFails[Math.max(1, Math.min(part.orderFails.length - 1, stage))]--;
            Story.probe("order_failed", kind.id() + " to=" + to.getGameProfile().name()
                    + " stage=" + stage + " penalty=none (seek)");
            SeekMe.lost(server, s, e, to);
            return;
        }
        if (short_) {
            Fx.send(to, new ModPayloads.Order("", "", 0f, 0f, true, 0, 0L, ""));
            if (part != null) part.orderFails[Math.max(1, Math.min(part.orderFails.length - 1, stage))]--;
            if (e != null) Fx.say(e, "s3_later", part);
            Story.probe("order_failed", kind.id() + " to=" + to.getGameProfile().name()
                    + " stage=" + stage + " penalty=none (shortened)");
            return;
        }

        Fx.send(to, new ModPayloads.OrderResult(false,
                part != null ? part.variant() : "mama"));
        if (e != null) ModSounds.at((ServerLevel) e.level(), Care.mouth(e),
                ModSounds.GROWL, 0.7f, stage <= 2 ? 1.7f : 1.1f);

        // These kinds fail into their own scenes instead of a penalty.
        if (kind == Kind.COW || kind == Kind.HOME || kind == Kind.OPEN) {
            Story.probe("order_failed", kind.id() + " to=" + to.getGameProfile().name()
                    + " stage=" + stage + " fails=" + fails + " penalty=scene");
            switch (kind) {
                case COW -> CowWatch.failed(server, s, now, e, to, part);
                case HOME -> NightTwo.homeFailed(server, s, now, e, to);
                // Only OPEN reaches default here.
                default -> NightTwo.openFailed(server, s, now, e, to);
            }
            return;
        }
        Story.probe("order_failed", kind.id() + " to=" + to.getGameProfile().name()
                + " stage=" + stage + " fails=" + fails + " penalty=" + penalty);
        Penalties.apply(server, s, now, e, to, part, penalty, stage);
    }

    public static void cancel(MinecraftServer server, StorySession s) {
        Kind kind = current(s);
        if (kind == null) {   // a half-set order is still cleared
            clear(s);
            return;
        }
        ServerPlayer to = Story.player(server, s.ref(TO));
        clear(s);
        if (to != null) Fx.send(to, new ModPayloads.Order("", "", 0f, 0f, true, 0, 0L, ""));
        Story.probe("order_cancelled", kind.id());
    }

    /** Clears the order panel on every online player's screen. */
    public static void clearScreens(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            Fx.send(player, new ModPayloads.Order("", "", 0f, 0f, true, 0, 0L, ""));
    }

    // ------------------------------------------------------------------
    static boolean addressable(MinecraftServer server, ServerPlayer player) {
        // Only players in the story level count, so a parent in another dimension is treated as
        // absent.
        return player != null && player.level() == Story.level(server)
                && player.isAlive() && !player.isSpectator();
    }

    /** True while an order is waiting on a player who can actually carry it out. */
    static boolean blocksTension(MinecraftServer server, StorySession s) {
        // False for an offline or absent addressee, so such an order does not hold tension back.
        return current(s) != null && addressable(server, Story.player(server, s.ref(TO)));
    }

    // ── her word lands first, the countdown after ───────────

    /**
     * Holds the screen back until her word has landed; the time spent waiting is granted back
     * to the deadline once the screen appears.
     */
    static void waitWord(StorySession s, long now) {
        s.once(WORD_WAIT);
        s.setTimer(WORD_SINCE, now);
        s.setDirty();
    }

    /**
     * Shows the order once her line has landed (or she plainly said nothing): the panel reaches
     * the addressee, the deadline is pushed by the waited time, and the others see who was asked.
     */
    public static void tickWord(MinecraftServer server, StorySession s, long now, PodkidyshEntity e) {
        if (!s.has(WORD_WAIT)) return;
        Kind kind = current(s);
        if (kind == null) { s.flags.remove(WORD_WAIT); return; }   // the order ended before her word
        long since = now - s.timer(WORD_SINCE);
        // A line counts as still running for WORD_AFTER ticks past its end. Started at 500 and
        // lasting 40 ticks, it holds the screen until 546.
        boolean talking = e != null && now < (long) e.talkStartTick() + e.talkTicks() + WORD_AFTER;
        // A line started after the command was given counts as her saying it.
        boolean spoke = e != null && e.talkStartTick() >= s.timer(WORD_SINCE);
        // With && binding tighter than ||, the screen appears once at least WORD_MIN ticks have
        // passed and either WORD_CAP is reached, or she is not talking and either spoke or stayed
        // silent for WORD_NO_TALK. Example: silent since the command, shown at tick 30; mid-line
        // at 100, held until her line ends plus WORD_AFTER or until 160.
        if (since < WORD_MIN || since < WORD_CAP
                && (talking || !spoke && since < WORD_NO_TALK)) return;

        s.flags.remove(WORD_WAIT);
        // UNTIL still holds issue time plus TOTAL, because tick() returns before touching it while
        // WORD_WAIT is set. Restarting from now gives the full window back: issued at 1000 with
        // 1800 ticks means UNTIL 2800; shown at 1040 it becomes 2840.
        s.setTimer(UNTIL, now + (s.timer(UNTIL) - s.timer(WORD_SINCE)));   // grant the wait back
        s.setDirty();
        ServerPlayer to = Story.player(server, s.ref(TO));
        long total = s.timer(TOTAL);
        if (to != null && addressable(server, to)) {
            show(server, s, to, kind, total, total);
        }
        Story.probe("order_shown", kind.id() + " after=" + since);
    }

    /** Re-puts the live order on one player's screen (rejoin, pause, resume). */
    static void resend(MinecraftServer server, StorySession s, ServerPlayer to, boolean paused) {
        Kind kind = current(s);
        if (kind == null || to == null || s.has(WORD_WAIT)) return;
        // At least one second is shown, even right at the deadline.
        long left = Math.max(20, s.timer(UNTIL) - Story.now(server));
        // Pauses can push the deadline past the original window. The bar's total is widened to
        // fit: 1800 total after 600 paused ticks shows 2400 of 2400.
        long total = Math.max(left, s.timer(TOTAL));
        // Bit 2 marks a paused panel and bit 4 a word order. Only show() ever sets bit 1.
        int flags = (paused ? 2 : 0) | (s.has(NO_TIMER) ? 4 : 0);
        Fx.send(to, new ModPayloads.Order(word(s, kind), "", left / 20f, total / 20f, true, flags,
                s.timer(UNTIL), hint(s, kind)));
    }

    /**
     * A rejoining addressee gets the running order again, now and once more a second later;
     * any other participant gets the panel cleared, also twice.
     */
    static void onJoin(MinecraftServer server, StorySession s, ServerPlayer player) {
        Kind kind = current(s);
        if (kind != null && player.getUUID().equals(s.ref(TO))) {
            resend(server, s, player, s.has(PAUSED));
            // The delayed resend goes only to the same addressee for the same kind, and never to a
            // disconnected player.
            Scheduler.after(server, 20, () -> {   // the same order, not a later one
                if (current(s) != kind || !player.getUUID().equals(s.ref(TO))
                        || player.hasDisconnected()) return;
                resend(server, s, player, s.has(PAUSED));
            });
            long left = Math.max(20, s.timer(UNTIL) - Story.now(server));
            Story.probe("order_resent", kind.id() + " to=" + player.getGameProfile().name() + " left=" + left / 20);
            return;
        }
        // Non-participants are left alone; participants get the panel cleared twice, the second
        // time only if they are still not the addressee.
        if (s.participant(player.getUUID()) == null) return;
        Fx.send(player, new ModPayloads.Order("", "", 0f, 0f, true, 0, 0L, ""));
        Scheduler.after(server, 20, () -> {
            if (!player.hasDisconnected() && (current(s) == null || !player.getUUID().equals(s.ref(TO))))
                Fx.send(player, new ModPayloads.Order("", "", 0f, 0f, true, 0, 0L, ""));
        });
    }

    /** While she sulks, hunger intervals are shortened. */
    static long hunger(StorySession s, long ticks) {
        // The interval is divided by 1.5, never going below 20: 600 becomes 400. SULK is not
        // removed by clear(), so it outlives the order.
        return s != null && s.has(SULK) ? Math.max(20, Math.round(ticks / SULK_HUNGER)) : ticks;
    }

    /** Parents currently in the game whom Mama can address. */
    static List<ServerPlayer> addressees(MinecraftServer server, StorySession s) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : Story.onlineParents(server, s)) {
            Participant part = s.participant(p.getUUID());
            if (p.isAlive() && !p.isSpectator() && part != null && !part.eaten) out.add(p);
        }
        return out;
    }

    /** Picks the next parent to address, or null. */
    public static ServerPlayer nextAddressee(MinecraftServer server, StorySession s, PodkidyshEntity e) {
        return nextAddressee(s, addressees(server, s), e);
    }

    /**
     * e must be non-null whenever the list is non-empty, since every parent's distance to her is
     * measured.
     */
    static ServerPlayer nextAddressee(StorySession s, List<ServerPlayer> parents, PodkidyshEntity e) {
        long[] last = new long[parents.size()];
        double[] dist = new double[parents.size()];
        for (int i = 0; i < parents.size(); i++) {
            last[i] = lastOrder(s, parents.get(i).getUUID());
            dist[i] = parents.get(i).distanceTo(e);
        }
        int i = OrderRules.pickAddressee(last, dist);
        return i < 0 ? null : parents.get(i);
    }

    static long lastOrder(StorySession s, UUID id) {
        long t = s.timer(LAST + id);
        // A parent never asked reads as a very old order, so they come first in turn and pass the
        // pacing check. A quarter of the long range leaves headroom, so subtracting it from a real
        // tick does not overflow.
        return t < 0 ? Long.MIN_VALUE / 4 : t;
    }

    /** Game ticks → story ticks, scaled by the pacing setting. */
    static long storyTicks(long gameTicks) {
        double scale = me.c356.weraisedamonster.config.MonsterConfig.get().pacingScale;
        // The never-asked sentinel sits below MIN_VALUE / 8 and passes through unscaled, so a
        // scale under 1 cannot multiply it past the long range. A scale of zero or below disables
        // scaling instead of dividing by it.
        return scale <= 0 || gameTicks <= Long.MIN_VALUE / 8 ? gameTicks
                : Math.round(gameTicks / scale);
    }

    /** The order's word on the screen: the lesson hint for TEACH, otherwise the kind's id. */
    static String word(StorySession s, Kind kind) {
        return kind == Kind.TEACH ? hint(s, kind) : kind.id();
    }

    /** The hint line on the screen: the next lesson for TEACH, nothing for OPEN and WATCH. */
    static String hint(StorySession s, Kind kind) {
        return switch (kind) {
            case TEACH -> {
                // A negative lesson count reads as 0. With no lesson left, the hint falls back to
                // teach_door.
                LessonRules.Lesson nextLesson = LessonRules.next((int) Math.max(0, s.timer("s3_lessons_done")));
                yield "teach_" + (nextLesson == null ? "door" : nextLesson.id());
            }
            case OPEN, WATCH -> "";
            default -> kind.id();
        };
    }

    static void show(MinecraftServer server, StorySession s, ServerPlayer to, Kind kind, long left, long total) {
        int flags = s.has(NO_TIMER) ? 4 : 0;
        Fx.send(to, new ModPayloads.Order(word(s, kind), "", left / 20f, total / 20f, true, 1 | flags,
                s.timer(UNTIL), hint(s, kind)));
        String name = to.getGameProfile().name();
        // Others get the word and the addressee's name, with no deadline and flag bits 0.
        for (ServerPlayer p : Story.online(server, s)) {
            if (p != to) Fx.send(p, new ModPayloads.Order(word(s, kind), name, left / 20f, total / 20f, false,
                    0, 0L, ""));
        }
    }

    /**
     * LAST and SULK are kept across orders.
     */
    static void clear(StorySession s) {
        s.flags.remove(NO_TIMER);
        s.flags.remove(WORD_WAIT);
        s.clearTimer(WORD_SINCE);
        s.clearTimer(PAUSED_TICKS);
        s.clearTimer(KIND);
        s.clearTimer(TOTAL);
        s.clearTimer(UNTIL);
        s.clearTimer(ABSENT_SINCE);
        s.flags.remove(PAUSED);
        s.flags.remove(SHORT);
        s.ref(TO, null);
    }

    // ------------------------------------------------------------------
    /** Applies an escalated penalty for a failed order. */
    static final class Penalties {
        /** Damage of a light peck */
        static final float PECK_HALF = 1f;
        static final float PECK_ONE = 2f;
        /** How long she may walk to the player before the peck happens anyway */
        static final long REACH_TICKS = 120;

        private Penalties() {}

        static void apply(MinecraftServer server, StorySession s, long now, PodkidyshEntity e,
                          ServerPlayer to, Participant part, OrderRules.Penalty penalty, int stage) {
            switch (penalty) {
                case PECK_HALF -> peck(server, s, e, to, part, PECK_HALF, true, stage);
                case PECK_ONE -> {
                    // The harsher peck also starts the sulk and tries a snatch first. It carries
                    // no whisper.
                    s.once(SULK);
                    snatch(server, e, to);
                    peck(server, s, e, to, part, PECK_ONE, false, stage);
                }
                case EAT_SMALL_ANIMAL -> {
                    // With no small animal to take, she falls back to the light peck.
                    if (!eatSmall(server, s, e, to))
                        peck(server, s, e, to, part, PECK_HALF, true, stage);
                }
                case SULK -> {
                    s.once(SULK);
                    if (e != null) {
                        e.getLookControl().setLookAt(to, 30f, 30f);
                        Care.brief(server, e, "stare", 60);
                        Fx.say(e, "s3_not_like_mama", part);
                    }
                }
                case TAKE_ANIMAL -> {
                    if (!takeAnimal(server, s, e, to))
                        peck(server, s, e, to, part, PECK_ONE, false, stage);
                }
                // Fallback order: carry the player, then take a big animal, then the heavy peck.
                case CARRY_OFF -> {
                    if (!CarryPlayer.start(server, s, now, e, to, "penalty"))
                        if (!takeAnimal(server, s, e, to))
                            peck(server, s, e, to, part, PECK_ONE, false, stage);
                }
                default -> {}
            }
        }

        /** Pecks the player: at once when close, after a walk when within 24 blocks, otherwise
         *  from behind the player if she can get there unseen. Elsewhere the damage lands anyway. */
        static void peck(MinecraftServer server, StorySession s, PodkidyshEntity e, ServerPlayer to,
                         Participant part, float hp, boolean whisper, int stage) {
            // With no creature or different levels, the damage and whisper land at once, without
            // any walk.
            if (e == null || e.level() != to.level()) {
                hurt(to, e, hp, stage);
                whisper(to, part, whisper, stage);
                return;
            }
            if (e.distanceTo(to) <= 2.2) {
                doPeck(server, s, e, to, part, hp, whisper, stage);
                return;
            }
            if (e.distanceTo(to) <= 24f) {
                // Whichever comes first, arrival or the timeout, does the peck.
                int[] gone = {0};
                e.goTo("order", to.position(), 1.6, arrived -> {
                    if (gone[0]++ != 0 || !e.isAlive() || !to.isAlive()
                            || e.level() != to.level() || !Care.cares(s)) return;
                    doPeck(server, s, e, to, part, hp, whisper, stage);
                });
                Scheduler.after(server, REACH_TICKS, () -> {
                    // The timeout pecks only while she is still in GOTO mode. If something else
                    // took her over, no peck comes from this path.
                    if (gone[0]++ != 0 || !e.isAlive() || !to.isAlive()
                            || e.level() != to.level() || !stillPunishing(s, e)) return;
                    reachOrBehind(server, s, e, to);
                    doPeck(server, s, e, to, part, hp, whisper, stage);
                });
                return;
            }
            reachOrBehind(server, s, e, to);
            doPeck(server, s, e, to, part, hp, whisper, stage);
        }

        /** Is she still on the punishing walk? */
        static boolean stillPunishing(StorySession s, PodkidyshEntity e) {
            return e.isAlive() && Care.cares(s) && !e.hasFlag(PodkidyshEntity.FLAG_HIDDEN)
                    && e.mode() == PodkidyshEntity.Mode.GOTO;
        }

        /** Moves her behind the player, but only when no player can see her. */
        static void reachOrBehind(MinecraftServer server, StorySession s, PodkidyshEntity e, ServerPlayer to) {
            // She moves only when farther than 2.6 blocks and in the player's level, and the
            // teleport also requires that no player can see her.
            if (e.distanceTo(to) <= 2.6 || e.level() != to.level()) return;
            ServerLevel level = to.level();
            var spot = SiteFinder.standBehind(level, to, e, 60.0, level.players());
            if (spot != null && Sight.unseen(level.players(), e.getBoundingBox()))
                e.teleportTo(spot.x, spot.y, spot.z);
        }

        /** The strike itself: hold, look the player in the eyes, bite, then go back to following. */
        static void doPeck(MinecraftServer server, StorySession s, PodkidyshEntity e, ServerPlayer to,
                           Participant part, float hp, boolean whisper, int stage) {
            e.hold("order", PodkidyshEntity.Mode.STAY);
            e.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    to.getEyePosition());
            long len = Care.oneShot(server, e, "bite", null);
            // Damage lands at half the clip, capped at 10 ticks.
            Scheduler.after(server, Math.min(10, len / 2), () -> {
                if (to.isAlive()) { hurt(to, e, hp, stage); whisper(to, part, whisper, stage); }
            });
            Scheduler.after(server, len + 5, () -> {
                if (e.isAlive() && s.favorite != null && Care.cares(s))
                    e.releaseOrFollow("order", s.favorite);
            });
        }

        static void hurt(ServerPlayer to, PodkidyshEntity e, float hp, int stage) {
            // Creative and spectator players take nothing, not even the damage effect.
            if (!to.isAlive() || to.isCreative() || to.isSpectator()) return;
            ServerLevel level = to.level();
            level.broadcastDamageEvent(to, e != null ? to.damageSources().mobAttack(e) : to.damageSources().generic());
            float was = to.getHealth();
            // Capped by the current health, so a peck never heals.
            to.setHealth(Math.min(was, OrderRules.peck(was, hp)));
            Story.probe("order_peck", String.format(java.util.Locale.ROOT, "stage=%d %.1f->%.1f",
                    stage, was, to.getHealth()));
        }

        static void whisper(ServerPlayer to, Participant part, boolean maySpeak, int stage) {
            if (maySpeak) Fx.whisper(to, "s1_bad", part, null, stage);
        }

        /** She snatches one of the held item, if it is something she would eat */
        static void snatch(MinecraftServer server, PodkidyshEntity e, ServerPlayer to) {
            ItemStack held = to.getMainHandItem();
            // Only within 6 blocks, with a non-empty hand, and never from creative players.
            if (e == null || held.isEmpty() || e.distanceTo(to) > 6f || to.isCreative()) return;
            if (FoodRules.taste(Math.max(1, e.stage()),
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(held.getItem()).toString())
                    == FoodRules.Taste.NO) return;

            held.shrink(1);
            Care.oneShot(server, e, "snatch", null);
            ModSounds.at((ServerLevel) e.level(), Care.mouth(e),
                    ModSounds.CRUNCH, 0.8f, 1.3f);
            Fx.say(e, "s2_mine", null);
            Story.probe("order_snatch", to.getGameProfile().name());
        }

        /** Animals she eats on the spot as a penalty. */
        static boolean small(net.minecraft.world.entity.animal.Animal a) {
            var t = a.getType();
            // SHEEP is also in big(), so a sheep removed unseen by vanishUnseen leaves bones, not
            // string.
            return t == net.minecraft.world.entity.EntityTypes.CHICKEN
                    || t == net.minecraft.world.entity.EntityTypes.RABBIT
                    || t == net.minecraft.world.entity.EntityTypes.SHEEP;
        }

        /** Animals she takes away as a penalty. */
        static boolean big(net.minecraft.world.entity.animal.Animal a) {
            var t = a.getType();
            return t == net.minecraft.world.entity.EntityTypes.COW
                    || t == net.minecraft.world.entity.EntityTypes.SHEEP
                    || t == net.minecraft.world.entity.EntityTypes.PIG
                    || t == net.minecraft.world.entity.EntityTypes.GOAT
                    || t == net.minecraft.world.entity.EntityTypes.HORSE
                    || t == net.minecraft.world.entity.EntityTypes.DONKEY
                    || t == net.minecraft.world.entity.EntityTypes.MULE
                    || t == net.minecraft.world.entity.EntityTypes.LLAMA;
        }

        /** Walks to the nearest small animal the player can see and eats it in front of them.
         *  With none in sight, an unseen one vanishes instead. False if she is not near the player. */
        static boolean eatSmall(MinecraftServer server, StorySession s, PodkidyshEntity e, ServerPlayer to) {
            if (e == null || e.level() != to.level()) return false;
            ServerLevel level = to.level();
            net.minecraft.world.entity.animal.Animal open = null;
            double best = Double.MAX_VALUE;
            for (var a : level.getEntitiesOfClass(net.minecraft.world.entity.animal.Animal.class,
                    to.getBoundingBox().inflate(16), a -> a.isAlive() && small(a)
                            && !Story.spared(a, s.dog))) {
                double d = a.distanceToSqr(to);
                // Sight is tested at half the animal's height. Among visible candidates, the one
                // with the smallest squared distance to the player wins.
                if (d < best && Sight.sees(to, a.position().add(0, a.getBbHeight() * 0.5, 0))) {
                    open = a;   // only animals the player can see
                    best = d;
                }
            }
            if (open == null)
                return vanishUnseen(server, s, e, to, 40, Penalties::small, "order_eat");
            var prey = open;
            // The prey is frozen for the walk so it does not run off.
            prey.setNoAi(true);
            prey.addTag("weraisedamonster_silenced");
            prey.getLookControl().setLookAt(e);
            int[] gone = {0};
            e.goTo("order", prey.position(), 1.8, arrived -> {
                if (gone[0]++ != 0) return;
                eatOnSight(server, s, e, to, prey);
            });
            // After 120 ticks, a prey beyond 3.5 blocks or dead is released and an unseen one is
            // taken instead.
            Scheduler.after(server, 120, () -> {
                if (gone[0]++ != 0) return;
                if (!stillPunishing(s, e)) {
                    if (prey.removeTag("weraisedamonster_silenced")) prey.setNoAi(false);
                    return;
                }
                if (!prey.isAlive() || !e.isAlive() || e.distanceTo(prey) > 3.5) {
                    // Out of reach: release the prey and take an unseen one instead
                    if (prey.removeTag("weraisedamonster_silenced")) prey.setNoAi(false);
                    vanishUnseen(server, s, e, to, 40, Penalties::small, "order_eat");
                    if (e.isAlive() && s.favorite != null) e.releaseOrFollow("order", s.favorite);
                    return;
                }
                eatOnSight(server, s, e, to, prey);
            });
            return true;
        }

        /** Eats the prey in place: particles, sounds, a trace and a corpse, then back to following. */
        static void eatOnSight(MinecraftServer server, StorySession s, PodkidyshEntity e,
                               ServerPlayer to, net.minecraft.world.entity.animal.Animal prey) {
            ServerLevel level = (ServerLevel) e.level();
            if (!prey.isAlive()) {
                if (s.favorite != null) e.releaseOrFollow("order", s.favorite);
                return;
            }
            e.hold("order", PodkidyshEntity.Mode.STAY);
            e.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    prey.position().add(0, prey.getBbHeight() * 0.6, 0));
            e.playAction("eat_animal", false);
            long len = Care.clipTicks(e, e.action());
            // Whether the player sees the prey as she starts eating.
            boolean seen = Sight.sees(to,
                    prey.position().add(0, prey.getBbHeight() * 0.5, 0));
            // The kill lands at half the clip, but no sooner than 6 ticks.
            Scheduler.after(server, Math.max(6, len / 2), () -> {
                if (!prey.isAlive()) return;
                Vec3 p = prey.position().add(0, prey.getBbHeight() * 0.6, 0);
                level.sendParticles(new net.minecraft.core.particles.ItemParticleOption(
                                net.minecraft.core.particles.ParticleTypes.ITEM,
                                prey.getType() == net.minecraft.world.entity.EntityTypes.SHEEP
                                        ? net.minecraft.world.item.Items.STRING
                                        : net.minecraft.world.item.Items.FEATHER),
                        p.x, p.y, p.z, 40, 0.35, 0.35, 0.35, 0.08);
                ModSounds.at(level, p, ModSounds.CRUNCH, 1.6f, 1.2f);
                ModSounds.at(level, p, ModSounds.FEATHERS, 1.2f, 1.1f);
                String what = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                        .getKey(prey.getType()).getPath();
                dropTrace(level, prey);
                Gore.corpseOf(server, level, prey);
                prey.discard();
            e.setFlag(PodkidyshEntity.FLAG_BLOOD, true);
                Story.probe("order_eat", what + " seen=" + seen);
            });
            Scheduler.after(server, len + 10, () -> {
                if (!e.isAlive()) return;
                e.clearAction();
                ModSounds.at(level, Care.mouth(e),
                        ModSounds.CHIRP, 0.9f, 1.2f);
                if (s.favorite != null && Care.cares(s))
                    e.releaseOrFollow("order", s.favorite);
            });
        }

        /** Drops what the eaten animal leaves behind: string, rabbit hide or feathers. */
        static void dropTrace(ServerLevel level, net.minecraft.world.entity.animal.Animal a) {
            ItemStack trace = new ItemStack(
                    a.getType() == net.minecraft.world.entity.EntityTypes.SHEEP
                            ? net.minecraft.world.item.Items.STRING
                            : a.getType() == net.minecraft.world.entity.EntityTypes.RABBIT
                            ? net.minecraft.world.item.Items.RABBIT_HIDE
                            : net.minecraft.world.item.Items.FEATHER,
                    a.getType() == net.minecraft.world.entity.EntityTypes.CHICKEN ? 2 : 1);
            Story.dropStoryItem(level, a.position().add(0, 0.2, 0), trace, new Vec3(0, 0.15, 0));
        }

        /** Removes the nearest matching animal that no watcher can see, leaving a crunch heard
         *  from its direction, a trace and a corpse. False if there is none. */
        static boolean vanishUnseen(MinecraftServer server, StorySession s, PodkidyshEntity e,
                                    ServerPlayer to, double radius, java.util.function.Predicate<
                                            net.minecraft.world.entity.animal.Animal> kind, String probe) {
            ServerLevel level = to.level();
            var watchers = Story.watchers(server);
            net.minecraft.world.entity.animal.Animal best = null;
            double bestd = Double.MAX_VALUE;
            for (var a : level.getEntitiesOfClass(net.minecraft.world.entity.animal.Animal.class,
                    to.getBoundingBox().inflate(radius), a -> a.isAlive() && kind.test(a)
                            && !Story.spared(a, s.dog))) {
                double d = a.distanceToSqr(to);
                // Must be unseen by every watcher. The search uses radius 40 for eating and 48 for
                // taking.
                if (d < bestd && Sight.unseen(watchers, a.getBoundingBox())) {
                    best = a;
                    bestd = d;
                }
            }
            if (best == null) return false;
            var prey = best;
            Vec3 carry = prey.position().add(0, prey.getBbHeight() * 0.5, 0);
            ModSounds.fromDirection(
                    Story.online(server, s), carry, ModSounds.CRUNCH, 1.2f,
                    e != null && e.stage() >= 4 ? 0.7f : 1.1f, 20.0);
            String what = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                    .getKey(prey.getType()).getPath();
            if (big(prey)) {   // big animals leave bones
                Story.dropStoryItem(level, prey.position().add(0, 0.2, 0),
                        new ItemStack(net.minecraft.world.item.Items.BONE, 2), new Vec3(0, 0.1, 0));
            } else {
                dropTrace(level, prey);
            }
            Gore.corpseOf(server, level, prey);
            prey.discard();
            // Set only up to stage 4.
            if (e != null && e.stage() <= 4)
                e.setFlag(PodkidyshEntity.FLAG_BLOOD, true);
        Story.probe(probe, what + " seen=false unseen-vanish");
            return true;
        }

        /** Takes a big animal nobody is watching. False if there is none. */
        static boolean takeAnimal(MinecraftServer server, StorySession s, PodkidyshEntity e,
                                  ServerPlayer to) {
            return vanishUnseen(server, s, e, to, 48, Penalties::big, "order_take");
        }
    }
}
