package me.c356.weraisedamonster.story;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntSupplier;

import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Pacing of the story's beats: at most one runs at a time, each is followed
 * by a configured pause, and the beats open at a stage come in tiers
 * ({@link BeatRules}); this class wires the rules to MonsterConfig and keeps
 * the lifecycle in the session's flags and timers.
 */
public final class Beats {

    /**
     * Flag keys are these prefixes plus the beat's enum name, so a beat's flags are found only
     * under its current name.
     */
    static final String DONE = "beat_done_";
    static final String CUR = "beat_cur_";
    static final String BEGAN_AT = "beat_began_at";
    public static final String ENDED_AT = "beat_ended_at";
    static final String TIER_AT = "beat_tier_at";
    static final String LOOK_UNTIL = "beat_look_until";
    public static final String PAUSE = "beat_pause";
    static final String TIER = "beat_tier";
    /** Count of consecutive quiet samples at a running beat's end. */
    static final String QUIET = "beat_quiet";
    /**
     * Samples come 20 ticks apart, so two quiet samples in a row span at least 20 ticks.
     */
    static final int END_QUIET = 2;
    /** A beat never ends on quiet before it has run this many ticks. */
    static final int MIN_LENGTH = 60;
    /** How long the creature holds still looking at the nearest parent. */
    static final int LOOK_TICKS = 30;
    /** Ticks after a look in which a beat may start; also the minimum gap
     * between two looks. */
    static final int LOOK_FRESH = 100;

    /** Set while a command runs: every gate reads as open. */
    private static boolean force;

    /** Run a command with {@link #force} set; the previous value is restored
     * even on error. */
    public static int forced(IntSupplier command) {
        // Keeping the old value lets a nested call restore the outer setting instead of clearing
        // it.
        boolean was = force;
        force = true;
        try {
            return command.getAsInt();
        } finally {
            force = was;
        }
    }

    private Beats() {}

    public static Set<Beat> done(StorySession s) {
        Set<Beat> out = EnumSet.noneOf(Beat.class);
        for (Beat b : Beat.values()) if (s.has(DONE + b.name())) out.add(b);
        return out;
    }

    public static Beat current(StorySession s) {
        // If several CUR flags were set, the first in declaration order wins; began() removes the
        // previous one, so normally only one exists.
        for (Beat b : Beat.values()) if (s.has(CUR + b.name())) return b;
        return null;
    }

    /**
     * A negative creature stage reads as 0.
     */
    static int stage(StorySession s) { return Math.max(0, s.state.creatureStage()); }

    public static void markDone(StorySession s, Beat b, String why) {
        if (s.once(DONE + b.name())) Story.probe("beat_done", b.name() + " " + why);
    }

    /**
     * The start gate: no beat running, the rules allow this one, and the
     * creature has just finished looking at a parent.
     */
    public static boolean ready(MinecraftServer server, StorySession s, long now, Beat b) {
        if (testOff || force) return true;
        if (current(s) != null) return false;
        long ended = s.timer(ENDED_AT);
        // No beat has ended yet: a huge gap clears any pause while leaving headroom below
        // Long.MAX_VALUE.
        long sinceEnd = ended < 0 ? Long.MAX_VALUE / 4 : now - ended;
        long pause = Math.max(0, s.timer(PAUSE));
        // Tier clock not started yet: age 0.
        long tierAge = s.timer(TIER_AT) < 0 ? 0 : now - s.timer(TIER_AT);
        if (!BeatRules.mayStart(b, stage(s), done(s), busy(server, s, now), sinceEnd, pause,
                tierAge, MonsterConfig.ticks(MonsterConfig.get().beatRetrySeconds))) return false;
        long look = s.timer(LOOK_UNTIL);
        // A start is allowed only in the LOOK_FRESH window after the look ends. A look ending at
        // 1000 allows starts from 1000 up to 1099. With no look recorded there is no start.
        return look >= 0 && now >= look && now - look < LOOK_FRESH;
    }

    /** Like {@link #ready}, but ignoring whether anything is busy and
     * whether the creature has looked at a parent. */
    static boolean readyDuring(MinecraftServer server, StorySession s, long now, Beat b) {
        if (testOff || force) return true;
        if (current(s) != null) return false;
        long ended = s.timer(ENDED_AT);
        long sinceEnd = ended < 0 ? Long.MAX_VALUE / 4 : now - ended;
        long tierAge = s.timer(TIER_AT) < 0 ? 0 : now - s.timer(TIER_AT);
        // Busy is passed as false and no look is needed; the stage, done, pause and tier rules
        // still apply.
        return BeatRules.mayStart(b, stage(s), done(s), false, sinceEnd,
                Math.max(0, s.timer(PAUSE)), tierAge,
                MonsterConfig.ticks(MonsterConfig.get().beatRetrySeconds));
    }

    public static void began(StorySession s, Beat b, long now) {
        if (testOff) return;
        // One beat at a time: a beat still running is closed as done.
        Beat cur = current(s);
        // Beginning the same beat again keeps its flag and only restarts its clock and quiet
        // count.
        if (cur != null && cur != b) {
            s.flags.remove(CUR + cur.name());
            // Unlike end(), this records no ENDED_AT and no pause for the closed beat.
            s.once(DONE + cur.name());
        }
        s.once(CUR + b.name());
        s.setTimer(BEGAN_AT, now);
        // The look that let this beat start is used up.
        s.clearTimer(LOOK_UNTIL);
        // Quiet samples from before the start must not count toward ending this beat.
        s.setTimer(QUIET, 0);
        s.setDirty();
        Story.probe("beat_start", b.name() + " stage=" + stage(s) + " tier=" + b.tier + " t=" + now
                + (force ? " (command)" : ""));
    }

    /** A scene is running or the creature is talking. */
    static boolean busy(MinecraftServer server, StorySession s, long now) {
        PodkidyshEntity c = Story.creature(server, s);
        return Tension.sceneRunning(server, s, c, now)
                || (c != null && c.level().getGameTime() < (long) c.talkStartTick() + c.talkTicks());
    }

    static boolean stillOn(StorySession s, Beat b) {
        return switch (b) {
            case NEST -> s.has(BedNest.ASKED) && !s.has(BedNest.DONE);
            case SEEK -> s.has("s2_seek_active");
            case NIGHT_TWO -> !s.has("night2_open_done");
            case STATION -> StationVisit.leading(s);
            // Beats with no condition of their own stay running only while something is busy.
            default -> false;
        };
    }

    /** A leading station visit is never timed out. */
    static boolean noTimeout(StorySession s, Beat b) {
        return b == Beat.STATION && StationVisit.leading(s);
    }

    /** Marks beats done whose events are already recorded by flag. */
    static void resolveByFlags(StorySession s) {
        if (s.has("night1_done")) markDone(s, Beat.NIGHT_DOG, "the dog is gone");
        if (s.has("night2_open_done")) markDone(s, Beat.NIGHT_TWO, "OPEN decided");
    }

    /** No beat running and nothing busy. */
    public static boolean free(MinecraftServer server, StorySession s, long now) {
        return testOff || force || (current(s) == null && !busy(server, s, now));
    }

    /** Driver, sampled every 20 ticks: ends the current beat, advances the
     * tier clock, skips overdue beats and makes the creature look at a
     * parent between beats. */
    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // Runs on one tick in 20; the 20-tick step of the tier clock below matches this.
        if (testOff || now % 20 != 0 || !Care.cares(s)) return;
        resolveByFlags(s);

        Beat cur = current(s);
        boolean busy = busy(server, s, now);

        // End a beat after enough quiet samples once it has run its minimum
        // length.
        if (cur != null) {
            // Any busy or still-on sample resets the count, so the quiet must be consecutive. A
            // beat begun at 960 with quiet samples at 1000 and 1020 ends at 1020, when its length
            // reaches 60.
            long quiet = !busy && !stillOn(s, cur)
                    ? Math.max(0, s.timer(QUIET)) + 1 : 0;
            s.setTimer(QUIET, quiet);
            long length = now - s.timer(BEGAN_AT);
            if (quiet >= END_QUIET && length >= MIN_LENGTH) {
                end(s, cur, now);
                cur = null;
            } else if (length > MonsterConfig.ticks(MonsterConfig.get().beatGiveUpSeconds)
                    && !busy && !noTimeout(s, cur)) {
                // Safety valve for a beat that never goes quiet.
                Story.probe("beat_timeout", cur.name() + " after " + (length / 20) + " s");
                end(s, cur, now);
                cur = null;
            }
        }

        // Tier clock: restarts when the tier changes.
        int stage = stage(s);
        Set<Beat> done = done(s);
        int tier = BeatRules.currentTier(stage, done);
        // A cleared TIER timer never equals a tier, so the first sample and stageChanged() both
        // restart the clock. Integer.MAX_VALUE stands for all tiers done.
        if (s.timer(TIER) != tier) {
            s.setTimer(TIER, tier);
            s.setTimer(TIER_AT, now);
            Story.probe("beat_tier", "stage=" + stage + " tier="
                    + (tier == Integer.MAX_VALUE ? "done" : tier) + " t=" + now);
        }
        // Pushing TIER_AT ahead by the 20-tick sample step keeps tierAge from growing. On a sample
        // that just reset the clock, it lands 20 ahead and tierAge reads -20.
        if (cur != null || busy || !pauseOver(s, now)
                || BeatRules.outOfTime(stage, done, !StoryTime.isDay(Story.level(server)))) {
            // The clock stands still while a beat runs, something is busy,
            // the pause lasts or the beats are out of their time of day.
            s.setTimer(TIER_AT, s.timer(TIER_AT) + 20);
        }
        // A cleared TIER_AT counts as 0, so the age becomes the whole game time.
        long tierAge = now - Math.max(0, s.timer(TIER_AT));

        // Beats that found no moment in time are skipped.
        if (cur == null) {
            // Beats are skipped only between beats, never while one runs.
            for (Beat b : BeatRules.giveUp(stage, done, tierAge,
                    MonsterConfig.ticks(MonsterConfig.get().beatGiveUpSeconds))) {
                markDone(s, b, "skipped: no moment in " + (tierAge / 20) + " s");
                Story.probe("beat_skip", b.name());
            }
        }

        // Between beats, a following creature stops and looks at the
        // nearest parent.
        if (cur == null && !busy && c != null && c.mode() == PodkidyshEntity.Mode.FOLLOW
                && !c.onShoulder()) {
            long ended = s.timer(ENDED_AT);
            long sinceEnd = ended < 0 ? Long.MAX_VALUE / 4 : now - ended;
            long lookUntil = s.timer(LOOK_UNTIL);
            // A new look waits for the pause and for LOOK_FRESH ticks after the last look ended. A
            // look ending at 1030 allows the next from 1130.
            if (sinceEnd >= Math.max(0, s.timer(PAUSE))
                    && (lookUntil < 0 || now - lookUntil >= LOOK_FRESH)) {
                ServerPlayer p = nearestParent(server, s, c);
                if (p != null) {
                    c.holdStill(LOOK_TICKS);
                    c.getLookControl().setLookAt(p, 30F, 30F);
                    // ready() then opens from now + 30 to now + 129.
                    s.setTimer(LOOK_UNTIL, now + LOOK_TICKS);
                }
            }
        }
        s.setDirty();
    }

    static void end(StorySession s, Beat b, long now) {
        s.flags.remove(CUR + b.name());
        s.once(DONE + b.name());
        s.setTimer(ENDED_AT, now);
        MonsterConfig cfg = MonsterConfig.get();
        // pauseTicks yields ticks. Dividing by 20.0 turns them back into seconds, so
        // MonsterConfig.ticks converts them like the configured seconds.
        long pause = MonsterConfig.ticks(BeatRules.pauseTicks(b.size,
                cfg.beatPauseMinSeconds, cfg.beatPauseMaxSeconds,
                cfg.beatShortPauseSeconds, Tension.RND.nextDouble()) / 20.0);
        s.setTimer(PAUSE, pause);
        // The pause after a beat starts the calm.
        Tension.pauseStarted(s);
        // BEGAN_AT is still set here, so this is the beat's full run.
        Story.probe("beat_end", b.name() + " after " + ((now - s.timer(BEGAN_AT)) / 20)
                + " s; pause " + (pause / 20) + " s t=" + now);
    }

    /** Test switch: turns the beat gates off. */
    public static volatile boolean testOff = false;


    /** All beats the current stage requires are done. */
    public static boolean stageReady(StorySession s) {
        return testOff || BeatRules.stageReady(stage(s), done(s));
    }

    /** No beat running and the pause after the last one has elapsed. */
    public static boolean pauseOver(StorySession s, long now) {
        if (testOff) return true;
        long ended = s.timer(ENDED_AT);
        // An unset pause counts as 0.
        return current(s) == null && (ended < 0 || now - ended >= Math.max(0, s.timer(PAUSE)));
    }

    /**
     * No beat running, nothing busy, at least {@code atLeastTicks} since the
     * last beat ended, and no look in progress.
     */
    public static boolean inPause(MinecraftServer server, StorySession s, long now, long atLeastTicks) {
        if (testOff) return true;
        long ended = s.timer(ENDED_AT);
        long look = s.timer(LOOK_UNTIL);
        return current(s) == null && !busy(server, s, now)
                && (ended < 0 || now - ended >= atLeastTicks)
                && (look < 0 || now >= look);
    }

    /** A stage change closes a running beat and restarts the tier clock. */
    static void stageChanged(StorySession s, long now) {
        Beat cur = current(s);
        // A stage change still leaves the usual pause after the closed beat.
        if (cur != null) end(s, cur, now);
        // Clearing TIER makes the next sample see a tier change and report it.
        s.clearTimer(TIER);
        s.setTimer(TIER_AT, now);
    }

    /** Nearest online parent, not spectating, in the creature's level. */
    static ServerPlayer nearestParent(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        List<ServerPlayer> ps = Story.onlineParents(server, s).stream()
                .filter(p -> !p.isSpectator() && p.level() == c.level()).toList();
        return ps.isEmpty() ? null : Story.nearest(ps, c.position());
    }
}
