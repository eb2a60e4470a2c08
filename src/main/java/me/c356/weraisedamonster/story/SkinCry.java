/*
 * Runs a one-off crying event in story state S3: once night two may begin, or once it is forced, a
 * cry repeats at a saved spot until a parent comes close or the wait runs out. tick is called each
 * game tick but acts once per 20 ticks, and keeps all progress in session flags, places and timers
 * under the keys below, so it resumes across calls. A parent within CLOSE hands off to behind,
 * which moves and turns the pod toward that parent and then calls end. end marks DONE, so no later
 * tick does anything, and schedules the return home. now sets FORCE, which lets the next tick
 * start without the readiness checks.
 */
package me.c356.weraisedamonster.story;

import java.util.Locale;

import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class SkinCry {
    /**
     * STARTED, DONE and FORCE are flags, SPOT is a stored place, and NEXT, SINCE and COUNT are
     * timers; COUNT holds a counter rather than a time.
     */
    static final String STARTED = "s3_skin_cry";
    static final String DONE = "s3_skin_cry_done";
    static final String SPOT = "s3_skin_cry_spot";
    static final String NEXT = "s3_skin_cry_next";
    static final String SINCE = "s3_skin_cry_since";
    static final String FORCE = "s3_skin_cry_force";

    /**
     * Radius in blocks around the cry point, which is the bottom centre of the spot raised by 0.3.
     */
    static final double CLOSE = 4.0;
    static final String NIGHT2_STARTED = "s3_night2_started";

    /**
     * Converted with MonsterConfig.ticks and measured from SINCE; if nobody arrives within it, the
     * event ends with "nobody came".
     */
    static final int WAIT_SECONDS = 90;
    static final String COUNT = "s3_skin_cry_count";
    static final int CRY_EVERY_SECONDS = 9;

    private SkinCry() {}

    static void tick(MinecraftServer server, StorySession session, long now, PodkidyshEntity pod) {
        if (now % 20 != 0L || session.has(DONE) || pod == null) return;
        ServerLevel level = Story.level(server);

        if (!session.has(STARTED)) {
            boolean forced = session.has(FORCE);
            // A forced start skips both the night-two gate and the beat readiness check.
            if (!forced) {
                if (!S3Day.nightTwoMayStart(server, session, now) || !Beats.ready(server, session, now, Beat.NIGHT_TWO)) return;
            }
            // Logs only on the first pass, even if the start below fails because no spot exists.
            if (session.once(NIGHT2_STARTED)) {
                Story.probe("night2_start", "dayTime=" + StoryTime.dayTime(level)
                        + " chain=" + S3Day.step(session).name().toLowerCase(Locale.ROOT)
                        + (forced ? " force" : ""));
            }
            var spot = session.place(StoryKeys.moltPlace(2));
            if (spot == null) spot = session.place("nest");
            // With neither a second molt place nor a nest, the event ends without ever starting,
            // but end still schedules the return home.
            if (spot == null) {
                end(server, session, now, "no husk or nest");
                return;
            }
            // STARTED is set only after a spot is known, and SPOT is saved so later ticks reuse
            // it. NEXT set to now makes the first cry fire on this same tick.
            session.once(STARTED);
            Beats.began(session, Beat.NIGHT_TWO, now);
            session.place(SPOT, spot);
            session.setTimer(NEXT, now);
            session.setTimer(SINCE, now);
            Story.probe("skin_cry_start", spot.toShortString());
        }

        var spot = session.place(SPOT);
        Vec3 cry = Vec3.atBottomCenterOf(spot).add(0, 0.3, 0);
        ServerPlayer behind = null;
        // The first parent in the same level within CLOSE wins; this is checked before the
        // timeout, so an arrival on the last second still counts.
        for (ServerPlayer parent : Story.onlineParents(server, session)) {
            if (parent.level() == level && parent.position().distanceTo(cry) <= CLOSE) {
                behind = parent;
                break;
            }
        }
        if (behind != null) {
            behind(server, session, now, pod, behind);
            return;
        }

        if (now - session.timer(SINCE) >= MonsterConfig.ticks(WAIT_SECONDS)) {
            end(server, session, now, "nobody came");
            return;
        }

        if (session.due(NEXT, now)) {
            // Cycles through the cry lines, one every few seconds.
            int phrase = (int) Math.max(0, session.timer(COUNT));
            String text = switch (phrase % 4) {
                case 1 -> "s3_cry_here";
                case 3 -> "s3_cry_scared";
                default -> "s1_mama";
            };
            Fx.sayAt(level, cry, text, null, null, 1, 0);
            ModSounds.at(level, cry, ModSounds.SQUEAK, 1.2f, 1.7f);
            session.setTimer(COUNT, phrase + 1);
            // The gap never drops below 40 ticks, even if the configured seconds convert to fewer
            // ticks.
            session.setTimer(NEXT, now + Math.max(40, MonsterConfig.ticks(CRY_EVERY_SECONDS)));
            Story.probe("skin_cry", "n=" + phrase + " " + cry);
        }
    }

    /**
     * Teleports only when the pod is over 2.5 blocks away and its slightly inflated box is unseen
     * by any watcher; otherwise it stays put and only turns to face the parent.
     */
    static void behind(MinecraftServer server, StorySession session, long now, PodkidyshEntity pod, ServerPlayer father) {
        ServerLevel level = (ServerLevel) pod.level();
        boolean teleported = false;
        if (pod.distanceTo(father) > 2.5D && Sight.unseen(Story.watchers(server), pod.getBoundingBox().inflate(0.3D))) {
            teleported = Hunt.teleportBehind(level, pod, father, 1.6D);
        }
        float yaw = (float) Story.yawTo(pod.getX(), pod.getZ(), father.getX(), father.getZ());
        pod.setYRot(yaw);
        pod.setYHeadRot(yaw);

        // Captured now, so the delayed line and breath play where the pod stands at this moment
        // even if it moves within the next 20 ticks.
        Vec3 around = pod.position().add(0, pod.getBbHeight() * 0.85D, 0);
        Scheduler.after(server, 20L, () -> {
            Fx.sayAt(level, around, "s3_little", session.participant(father.getUUID()), null, 3, 0);
            ModSounds.at(level, around, ModSounds.BREATH, 0.8f, 1.1f);
        });
        Story.probe("skin_cry_behind", father.getGameProfile().name() + " moved=" + teleported
                + " dist=" + Math.round(pod.distanceTo(father) * 10) / 10.0D);
        end(server, session, now, "behind");
    }

    static void end(MinecraftServer server, StorySession session, long now, String reason) {
        // Guarded so that ending from several paths only runs once; clearing FORCE stops a stale
        // force from carrying over.
        if (!session.once(DONE)) return;
        session.flags.remove(FORCE);
        NightTwo.scheduleHome(session, now, MonsterConfig.ticks(15));
        Story.probe("skin_cry_end", reason);
    }

    /**
     * Refuses once the event is done or outside S3; otherwise sets FORCE and reports success even
     * if it was already set.
     */
    static boolean now(StorySession session) {
        if (session.has(DONE) || session.state != StoryState.S3) return false;
        session.once(FORCE);
        return true;
    }
}
