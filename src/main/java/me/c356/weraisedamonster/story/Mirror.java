package me.c356.weraisedamonster.story;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import me.c356.weraisedamonster.animation.RigAsset;
import me.c356.weraisedamonster.assets.ServerRigs;
import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.Vec3;

/**
 * Movement mirroring: crouch when the nearest parent crouches, after a delay, and once per
 * stint crouch BEFORE him when his crouch timing can be predicted (LessonRules).
 */
public final class Mirror {
    static final String SINCE = "s3_mirror_since"; // timer: when mirroring may start
    static final String BEFORE = "s3_mirror_before"; // flag: surprise fired, shown only once
    static final double NEAR = 12.0;
    static final int STEP_SECONDS = 80; // time scale passed to LessonRules.mirrorDelay
    static final long LEAD = 6; // ticks between our crouch and the predicted crouch (~0.3 s)
    static final long CROUCH_HOLD = 30; // ~1.5 s minimum crouch hold
    private record Move(long at, boolean crouch, boolean predicted) {}

    /**
     * Moves stay in insertion order, not time order: a predicted move can sit behind later
     * mirrored moves, so the loop below checks every entry and fires whichever are due.
     */
    private static final ArrayDeque<Move> PENDING = new ArrayDeque<>();

    /**
     * All stint state is static, so the whole server tracks one target parent at a time.
     */
    private static UUID target;
    private static boolean wasCrouch;
    /**
     * Oldest first, newest at index 2; -1 marks an empty slot.
     */
    private static final long[] CROUCHES = {-1, -1, -1}; // ring of the player's last crouch ticks
    private static long predicted = -1; // our predicted-crouch time (once per stint)
    private static long holdUntil = -1; // >=0 while we sit crouched, waiting for him

    private static long predictedDoneAt = -1; // tick of OUR crouch when the prediction held

    private Mirror() {}

    /** Remember when mirroring may begin and reset the stint state. */
    static void schedule(StorySession s, long now) {
        s.setTimer(SINCE, now);
        reset();
    }

    /** Fresh stint state. Deliberately keeps SINCE. */
    static void reset() {
        PENDING.clear();
        target = null;
        wasCrouch = false;
        predicted = -1;
        holdUntil = -1;
        predictedDoneAt = -1;
        Arrays.fill(CROUCHES, -1);
    }

    /** He is currently holding a crouch pose. */
    static boolean holding() {
        return holdUntil >= 0;
    }

    /**
     * @param c the creature, or null
     */
    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (c == null || c.hasFlag(PodkidyshEntity.FLAG_HIDDEN) || c.stage() != 3) return;
        // While SINCE is unset or the tier is below 2, it is pushed to now every tick. The delay's
        // elapsed time therefore only starts counting once the tier reaches 2, or at once when
        // testOff is set.
        if (s.timer(SINCE) < 0
                || (!Beats.testOff && BeatRules.currentTier(3, Beats.done(s)) < 2)) s.setTimer(SINCE, now);
        var p = Story.nearest(Story.onlineParents(server, s), c.position());
        // No parent, another level, or farther than NEAR: any hold is dropped. Queued moves stay
        // and play out later if the same parent returns.
        if (p == null || p.level() != c.level() || p.distanceTo(c) > NEAR) {
            release(c);
            return;
        }
        // A new target wipes the queue, ring and prediction. wasCrouch is seeded from his current
        // state so a crouch he is already holding does not count as a fresh edge.
        if (!p.getUUID().equals(target)) {
            reset();
            target = p.getUUID();
            wasCrouch = p.isShiftKeyDown();
        }
        // The crouch is ours only while following and no other job acts.
        boolean free = c.mode() == PodkidyshEntity.Mode.FOLLOW && (Care.idle(c, now) || Care.careOwns(c));

        // The delay depends on the time since SINCE.
        long delay = LessonRules.mirrorDelay(now - s.timer(SINCE), StoryDirector.T(STEP_SECONDS));
        boolean crouch = p.isShiftKeyDown();
        if (crouch && !wasCrouch) {
            shift(now);
            // The confirmed prediction: he crouches within 20 ticks after our predicted crouch.
            if (predictedDoneAt >= 0 && now - predictedDoneAt <= 20 && s.once(BEFORE)) {
                Story.probe("mirror_before_confirmed",
                        String.format(Locale.ROOT, "%s crouched %d ticks after him",
                                p.getGameProfile().name(), now - predictedDoneAt));
            }
            // Only state changes queue a move, each shifted by the delay in force at the moment of
            // the change.
            PENDING.add(new Move(now + delay, true, false));
        } else if (!crouch && wasCrouch) {
            PENDING.add(new Move(now + delay, false, false));
        }
        wasCrouch = crouch;

        // The prediction: one pre-emptive crouch per stint, only once the delay reaches zero.
        if (delay == 0 && !s.has(BEFORE) && predicted < 0) {
            long at = LessonRules.predictBefore(CROUCHES, LEAD);
            // A predicted time that is not in the future is dropped and retried on a later tick.
            if (at > now) {
                predicted = at;
                PENDING.add(new Move(at, true, true));
                Story.probe("mirror_predict", "crouch at +" + (at - now) + " ticks");
            }
        }

        // The hold ends once it has run its time and he is standing.
        if (holdUntil >= 0 && now >= holdUntil && !crouch) release(c);

        Iterator<Move> it = PENDING.iterator();
        while (it.hasNext()) {
            var m = it.next();
            if (m.at() > now) continue;
            // Due moves are removed even when the job is not free, so a missed move is never
            // replayed later.
            it.remove();
            if (!free) continue;
            if (m.crouch()) {
                // A rig with both clips drops into the pose and then holds it; otherwise the sneak clip.
                RigAsset rig = c.stage() == 3 ? ServerRigs.rigOrNull("podkidysh_s3") : null;
                if (rig != null && rig.hasClip("crouch_in") && rig.hasClip("crouch"))
                    Care.oneShotThenLoop(c.level().getServer(), c, "crouch_in", "crouch");
                else Care.play(c, "sneak", true);
                // Every crouch, including a repeated one, restarts the minimum hold.
                holdUntil = now + CROUCH_HOLD;
                if (m.predicted()) {
                    predictedDoneAt = now;
                    predicted = -1;
                    Story.probe("mirror_before", String.format(Locale.ROOT, "crouch %d ticks before %s",
                            LEAD, p.getGameProfile().name()));
                } else {
                    Story.probe("mirror", "crouch delay=" + delay);
                }
            } else if (holdUntil >= 0) {
                release(c);
                Story.probe("mirror", "stand delay=" + delay);
            }
        }
        // Give up on an unanswered prediction.
        if (predicted >= 0 && now > predicted + 40) predicted = -1;
    }

    private static void shift(long now) {
        // Example: {10, 50, 90} followed by a crouch at 130 gives {50, 90, 130}.
        CROUCHES[0] = CROUCHES[1];
        CROUCHES[1] = CROUCHES[2];
        CROUCHES[2] = now;
    }

    /** The clips this job plays; only these are cleared on release. */
    static final Set<String> CROUCH_CLIPS = Set.of("sneak", "crouch_in", "crouch");

    private static void release(PodkidyshEntity c) {
        // The clip is cleared only if it is one of ours and Care owns it, so another job's clip
        // survives. The hold flag is reset regardless.
        if (holdUntil >= 0 && CROUCH_CLIPS.contains(c.action()) && Care.careOwns(c)) c.clearAction();
        holdUntil = -1;
    }

    /**
     * Replays the player's own footstep sound to him from close by, sampled from the block he
     * stands on.
     */
    static boolean stepsAhead(MinecraftServer server, ServerPlayer p) {
        ServerLevel level = p.level();
        // The block sound is sampled once, when this is called; every step reuses it even if he
        // walks onto other blocks.
        SoundType sound = level.getBlockState(p.blockPosition().below()).getSoundType();
        // Ten steps at 8-tick spacing, about four seconds in all.
        for (int i = 0; i < 10; i++) {
            // Example: i = 0 plays at +2 ticks and i = 9 at +74 ticks.
            long at = 2 + i * 8L;
            Scheduler.after(server, at, () -> {
                // Each step is checked again when it fires: skipped while he is airborne, dead or
                // disconnected.
                if (p.isAlive() && !p.hasDisconnected() && p.onGround()) {
                    Vec3 pos = p.position();
                    // The source is his own feet, less than 3 blocks from his eyes, so it is not
                    // pulled in and plays where he stands.
                    ModSounds.fromDirection(List.of(p), pos, sound.getStepSound(),
                            sound.getVolume() * 0.5F,
                            sound.getPitch(), 3.0);
                }
            });
        }
        Story.probe("own_steps_ahead", p.getGameProfile().name());
        // Always reports success, even if every step is later skipped.
        return true;
    }
}
