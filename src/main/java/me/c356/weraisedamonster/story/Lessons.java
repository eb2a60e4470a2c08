package me.c356.weraisedamonster.story;

import java.util.Locale;

import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Stage-3 lessons: a parent teaches the creature to use doors and to hide. Each lesson is one
 *  teach order; if it runs out unanswered the lesson is counted as missed and the chain moves on.
 *  Every advance is a probe. */
public final class Lessons {
    private Lessons() {}

    // Server memory keys (owner: lessons).
    static final String DONE_COUNT = "s3_lessons_done";      /** clock: lessons finished. */
    static final String ACTIVE = "s3_lesson_active";         /** clock: Lesson ordinal being taught, or cleared. */
    static final String NEXT = "s3_lesson_next";             /** clock: when the next ask becomes due. */
    static final String DOOR_OPEN = "s3_lesson_door_open";   /** flag: a parent opened a nearby door. */
    static final String DOOR_AT = "s3_lesson_door";          /** place: which door was opened. */
    static final String HIDE_TICKS = "s3_lesson_hide_ticks"; /** clock: ticks a parent has stayed hidden. */
    static final String LEARNED = "s3_learned_";             /** flag prefix: Lesson id learned. */

    static final int TEACH_SECONDS = 120;                    /** default order length for a lesson. */
    static final int GAP_SECONDS = 60;
    static final int FIRST_SECONDS = 30;                     /** delay before the first ask. */
    static final double DOOR_NEAR = 8.0;                     /** how close to her a door must be. */
    static final double HIDE_NEAR = 16.0;                    /** how close a hiding parent must be. */

    static long T(double seconds) { return MonsterConfig.ticks(seconds); }

    // ==== scheduling ====

    static void schedule(StorySession s, long now) {
        s.setTimer(NEXT, now + T(FIRST_SECONDS));
        s.setTimer(DONE_COUNT, 0);
        s.clearTimer(ACTIVE);
    }

    /** The Lesson she is waiting on, if a teach order is live. */
    static LessonRules.Lesson active(StorySession s) {
        if (!Orders.active(s, Orders.Kind.TEACH)) return null;
        long a = s.timer(ACTIVE);
        int all = LessonRules.Lesson.values().length;
        return a >= 0 && a < all ? LessonRules.Lesson.values()[(int) a] : null;
    }

    static boolean learned(StorySession s, LessonRules.Lesson lesson) {
        return s.has(LEARNED + lesson.id());
    }

    /** 1 Hz clock: when the next lesson is due, ask; while a lesson is taught, watch for it. */
    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // Runs once a second: server time advances 20 ticks per second, so only ticks divisible by
        // 20 pass.
        if (now % 20 != 0) return;
        if (c == null) return;
        // A cleared or missing count reads negative and is treated as no lessons done.
        int done = (int) Math.max(0, s.timer(DONE_COUNT));
        LessonRules.Lesson lesson = LessonRules.next(done);
        if (lesson == null) return;

        // The order is still live. HIDE is polled here every second, while DOOR is settled by
        // block-use events instead.
        if (active(s) == lesson) {
            if (lesson == LessonRules.Lesson.HIDE) hideCheck(server, s, now, c);
            return;
        }
        // ACTIVE is still set, but the teach order is gone. Learning a lesson clears ACTIVE
        // through finish, so reaching this point means the order lapsed or was replaced.
        if (s.timer(ACTIVE) >= 0) { // the teach order ended without the lesson: count it as missed
            Story.probe("lesson_missed", lesson.id());
            release(server, s, c);
            finish(s, now, lesson);
            return;
        }
        // Asks only once NEXT is due and no other order holds the players.
        if (!s.due(NEXT, now) || Orders.current(s) != null || c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) return;
        // HIDE also waits until the day's chain reaches its LESSON_HIDE step. DOOR has no such
        // gate.
        if (lesson == LessonRules.Lesson.HIDE && S3Day.step(s) != S3DayRules.Step.LESSON_HIDE) return;
        Beat beat = lesson == LessonRules.Lesson.HIDE ? Beat.LESSON_HIDE : Beat.LESSON_DOOR;
        if (!Beats.ready(server, s, now, beat)) return;
        // The order may be cut shorter than TEACH_SECONDS to fit what is left of the day; zero or
        // less means it cannot fit at all.
        long window = S3Day.orderTicks(server, s, now, T(TEACH_SECONDS), GAP_SECONDS);
        if (window <= 0) { // no time left for an order: skip this lesson
            Story.probe("lesson_skipped", lesson.id());
            finish(s, now, lesson);
            return;
        }
        ServerPlayer asked = Orders.issueTicks(server, s, Orders.Kind.TEACH, null, window, now, false);
        if (asked == null) { // nobody to ask: try again shortly
            // Retries in 40 ticks (2 s), leaving DONE_COUNT and ACTIVE untouched.
            s.setTimer(NEXT, now + 40);
            return;
        }
        S3Day.issued(s, window, T(TEACH_SECONDS));
        Beats.began(s, beat, now);
        ask(server, s, now, c, lesson, asked);
    }

    static void ask(MinecraftServer server, StorySession s, long now, PodkidyshEntity c,
                    LessonRules.Lesson lesson, ServerPlayer asked) {
        // Stores the ordinal so active() can map it back. The door and hide state is reset so
        // progress from an earlier ask never carries over.
        s.setTimer(ACTIVE, lesson.ordinal());
        s.flags.remove(DOOR_OPEN);
        s.places.remove(DOOR_AT);
        s.setTimer(HIDE_TICKS, 0);
        if (lesson == LessonRules.Lesson.HIDE) {
            // She stays put while the parent hides; the hold runs a little past the order.
            c.hold("lesson", PodkidyshEntity.Mode.STAY, now + T(TEACH_SECONDS) + 40);
        }
        c.getLookControl().setLookAt(asked, 30f, 30f);
        Care.brief(server, c, "head_tilt_90", 30);
        Fx.say(c, switch (lesson) {
            case DOOR -> "s3_teach_door";
            case HIDE -> "s3_teach_hide";
        }, s.participant(asked.getUUID()));
        Story.probe("lesson_ask", lesson.id() + " to=" + asked.getGameProfile().name());
    }

    /** Starts the next lesson on demand; true if it is (now) being taught. */
    static boolean now(MinecraftServer server, StorySession s) {
        PodkidyshEntity c = Story.creature(server, s);
        LessonRules.Lesson lesson = LessonRules.next((int) Math.max(0, s.timer(DONE_COUNT)));
        // Only allowed during S3. Unlike tick(), this skips the NEXT, day-step and beat checks and
        // uses the full TEACH_SECONDS window.
        if (c == null || lesson == null || s.state != StoryState.S3) return false;
        if (active(s) == lesson) return true;
        long now = Story.now(server);
        ServerPlayer asked = Orders.issueTicks(server, s, Orders.Kind.TEACH, null, T(TEACH_SECONDS), now, true);
        if (asked == null) return false; // no player to take the order
        ask(server, s, now, c, lesson, asked);
        return true;
    }

    static void finish(StorySession s, long now, LessonRules.Lesson lesson) {
        // Sets the count from the lesson's position rather than adding one, so a repeated finish
        // of the same lesson cannot count it twice.
        s.setTimer(DONE_COUNT, lesson.ordinal() + 1);
        s.clearTimer(ACTIVE);
        s.setTimer(NEXT, now + S3Day.gapTicks());
        // Grooming is scheduled only after the door lesson, using the same gap.
        if (lesson == LessonRules.Lesson.DOOR) Preening.schedule(s, now, S3Day.gapTicks());
        if (S3Day.step(s) == S3DayRules.Step.DONE) Story.probe("s3_chain_done", "lessons, groom, cow");
    }

    /** Ends the lesson's hold on her, if the lesson owns it. */
    static void release(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        // Leaves alone any hold owned by another scene.
        if (!"lesson".equals(c.sceneOwner())) return;
        ServerPlayer mama = Story.mama(server, s, c.position());
        c.release("lesson", mama == null ? null : mama.getUUID());
    }

    // ==== mastery ====

    static void learn(MinecraftServer server, StorySession s, LessonRules.Lesson lesson, ServerPlayer teacher) {
        long now = Story.now(server);
        PodkidyshEntity c = Story.creature(server, s);
        // Returns early if this lesson was already settled, so a second close or hide streak
        // neither ends the order again nor re-runs finish.
        if (!s.once(LEARNED + lesson.id())) return; // one settlement each
        Orders.done(server, s, Orders.Kind.TEACH, now);
        if (c != null) release(server, s, c);

        switch (lesson) {
            case DOOR -> {
                s.once("s3_can_doors");
                // upkeep turns door opening back on every 10 ticks, so this setting survives if
                // something later clears it.
                if (c != null) c.setOpensDoors(true);
            }
            case HIDE -> {
                s.once("s3_quiet_tag");
            }
        }
        if (c != null) {
            c.getLookControl().setLookAt(teacher, 30f, 30f);
            // The line is spoken one second (20 ticks) after the look turns to the teacher.
            Scheduler.after(server, 20, () ->
                    Fx.say(c, "s3_learned", s.participant(teacher.getUUID())));
        }
        Story.probe("lesson_learned", lesson.id() + " by=" + teacher.getGameProfile().name());
        // finish clears ACTIVE, so the next tick does not count this lesson as missed.
        finish(s, now, lesson);
    }

    /** A player used a block: during the door lesson, a hand-openable door near her is checked next tick. */
    static InteractionResult onUseBlock(ServerPlayer p, BlockHitResult hit) {
        MinecraftServer server = p.level().getServer();
        StorySession s = StorySession.get(server);
        // Every path returns PASS, so the block use always goes ahead as normal.
        if (active(s) != LessonRules.Lesson.DOOR || s.participant(p.getUUID()) == null) return InteractionResult.PASS;
        if (p.level() != Story.level(server)) return InteractionResult.PASS;
        PodkidyshEntity c = Story.creature(server, s);
        BlockPos pos = hit.getBlockPos();
        BlockState st = p.level().getBlockState(pos);
        if (c == null || !(st.getBlock() instanceof DoorBlock door)) return InteractionResult.PASS;
        // Doors that cannot be opened by hand never count. Distance is measured from her to the
        // block's centre, within 8 blocks.
        if (!door.type().canOpenByHand() || c.position().distanceTo(Vec3.atCenterOf(pos)) > DOOR_NEAR) return InteractionResult.PASS;
        // Both halves map to the lower block, so opening by the top and closing by the bottom
        // still match DOOR_AT.
        BlockPos lower = st.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
        ServerLevel level = p.level();
        // The block actually changes after the event: settle on the next tick.
        Scheduler.after(server, 1, () -> doorChanged(server, s, level, lower, p));
        return InteractionResult.PASS;
    }

    static void doorChanged(MinecraftServer server, StorySession s, ServerLevel level, BlockPos door, ServerPlayer p) {
        if (active(s) != LessonRules.Lesson.DOOR) return;
        boolean open = Nights.isOpen(level, door);
        PodkidyshEntity c = Story.creature(server, s);
        if (c != null) c.getLookControl().setLookAt(Vec3.atCenterOf(door)); // she watches the door

        if (open) {
            // Opened: remember the door; closing the same door again completes the lesson.
            s.once(DOOR_OPEN);
            s.place(DOOR_AT, door);
            Story.probe("lesson_door", "opened " + door.toShortString() + " by=" + p.getGameProfile().name());
        } else if (s.has(DOOR_OPEN) && door.equals(s.place(DOOR_AT))) {
            Story.probe("lesson_door", "closed " + door.toShortString() + " by=" + p.getGameProfile().name());
            learn(server, s, LessonRules.Lesson.DOOR, p);
        }
    }

    static void hideCheck(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        ServerLevel level = (ServerLevel) c.level();
        ServerPlayer seen = null;
        ServerPlayer sneaking = null;
        for (ServerPlayer p : Story.onlineParents(server, s)) {
            // Only sneaking parents in her level within 16 blocks are tested.
            if (p.level() != level || p.distanceTo(c) > HIDE_NEAR || !p.isShiftKeyDown()) continue;
            // A block between her eyes and the sneaking parent's eyes means the parent is hidden.
            HitResult cover = level.clip(new ClipContext(
                    c.getEyePosition(), p.getEyePosition(),
                    ClipContext.Block.VISUAL,
                    ClipContext.Fluid.NONE, c));
            // The first hidden parent ends the search. Later parents are not checked.
            if (cover.getType() == HitResult.Type.BLOCK) { seen = p; break; }
            sneaking = p;
        }
        // The hint goes only to a parent who sneaks in plain view, and only when nobody is hidden.
        if (seen == null && sneaking != null) OrderHints.say(server, s, c, sneaking, "s3_hide_hint");
        ServerPlayer gazeAt = Story.nearest(Story.onlineParents(server, s), c.position());
        if (gazeAt != null) c.getLookControl().setLookAt(gazeAt, 30f, 30f);
        if (seen == null) {
            // Nobody hidden: the streak starts over.
            if (s.timer(HIDE_TICKS) > 0) s.setTimer(HIDE_TICKS, 0);
            return;
        }
        // Adds 20 per check because checks run once a second. Three hidden checks in a row give 60
        // ticks, logged as "unseen 3 s". The streak counts any hidden parent, not one particular
        // player.
        long ticks = Math.max(0, s.timer(HIDE_TICKS)) + 20;
        s.setTimer(HIDE_TICKS, ticks);
        Story.probe("lesson_hide", String.format(Locale.ROOT, "%s unseen %d s",
                seen.getGameProfile().name(), ticks / 20));
        // Credit goes to whoever is hidden on the check that reaches the threshold.
        if (LessonRules.hidden((int) ticks)) learn(server, s, LessonRules.Lesson.HIDE, seen);
    }

    /** Every 10 ticks: keeps learned door opening on, and with the quiet tag she sneaks while following. */
    static void upkeep(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (c == null || now % 10 != 0) return;
        if (s.has("s3_can_doors") && !c.opensDoors()) c.setOpensDoors(true);
        if (!s.has("s3_quiet_tag") || c.stage() != 3 || c.mode() != PodkidyshEntity.Mode.FOLLOW || Mirror.holding()) return;
        // Counts as walking above 0.02 blocks of horizontal motion per tick, or while a path is
        // still being followed.
        boolean walking = c.getDeltaMovement().horizontalDistance() > 0.02 || !c.getNavigation().isDone();
        String pose = c.action();
        if (walking && Care.idle(c, now)) {
            Care.play(c, "sneak", true);
        } else if (!walking && "sneak".equals(pose) && Care.careOwns(c)) {
            c.clearAction(); // stopped walking: the sneak ends
        }
    }
}
