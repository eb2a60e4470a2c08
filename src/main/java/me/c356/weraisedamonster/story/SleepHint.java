/*
 * Once per day index, at night, walks the stage-2 or stage-3 pod toward the nearest awake parent's
 * bed and has it give a sleep hint there. tick runs once per 20 ticks and returns early unless the
 * pod is following with no scene owner and no order, scare, sleep window or night-two event is
 * running. Stage 2 walks to a stand spot by the parent's first bed; stage 3, or a missing bed or
 * stand, makes ask run at once. ask runs on arrival, or on timeout after WALK_TICKS, and holds the
 * pod under the OWNER key so it never overrides another scene. It then hands the pod back after 60
 * ticks.
 */
package me.c356.weraisedamonster.story;

import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class SleepHint {

    static final String OWNER = "sleep_hint";
    /**
     * The day index is appended, giving one flag per day, e.g. day 7 gives "sleep_hint_said_7".
     */
    static final String SAID = "sleep_hint_said_";
    static final double NEAR = 16.0;
    static final long WALK_TICKS = 240L;

    private SleepHint() {}

    static void tick(MinecraftServer server, StorySession session, long now, PodkidyshEntity pod) {
        // Each early return leaves the day's flag unset, so the hint is retried on the next
        // second.
        if (now % 20 != 0L || pod == null) return;
        if (pod.stage() != 2 && pod.stage() != 3) return;
        if (pod.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) return;
        ServerLevel level = Story.level(server);
        String said = SAID + StoryTime.dayIndex(level);
        if (!StoryTime.isNight(level) || session.has(said)) return;
        if (Nights.sleepProblem(server) != null) return;
        String owner = pod.sceneOwner();
        if (pod.mode() != PodkidyshEntity.Mode.FOLLOW || (owner != null && !owner.isEmpty())) return;
        // Also blocked while a one-shot care animation plays or while the pod runs an action that
        // care does not own.
        if (Orders.current(session) != null || Care.oneShotPlaying(pod, now)
                || (!pod.action().isEmpty() && !Care.careOwns(pod))) return;
        if (Scares.running(session) || ScaresLate.running(session)) return;
        if (SleepWindow.active(session) || NightTwo.running(session)) return;

        ServerPlayer closest = null;
        for (ServerPlayer player : Story.onlineParents(server, session)) {
            // Skips parents in another level or in bed; distance must be strictly under 16, and
            // the nearest remaining parent wins.
            if (player.level() != level || player.isSleeping()) continue;
            if (player.distanceTo(pod) >= NEAR) continue;
            if (closest == null || player.distanceTo(pod) < closest.distanceTo(pod)) closest = player;
        }
        if (closest == null) return;

        // Marked before walking, so a failed or interrupted walk still counts as that night's
        // hint.
        session.once(said);
        ServerPlayer to = closest;
        // Stage 3 never looks up a bed, so it always asks on the spot with "no bed".
        BlockPos cradle = pod.stage() == 2
                ? BedNest.beds(server, session, to).stream().findFirst().orElse(null)
                : null;
        BlockPos stand = cradle != null ? Nights.standNear(level, cradle) : null;
        if (stand == null) {
            ask(server, session, pod, to, "no bed");
            return;
        }
        Vec3 target = Vec3.atBottomCenterOf(stand);
        Story.probe("sleep_hint_go", "to=" + to.getGameProfile().name() + " bed=" + cradle.toShortString());
        // One-element array so the arrival callback can set a value the timeout task reads.
        boolean[] arrived = {false};
        pod.goTo(OWNER, target, 1.0D, walker -> {
                    arrived[0] = true;
                    ask(server, session, walker, to, "at the bed");
                },
                level.getGameTime() + WALK_TICKS);
        // Asks on timeout only if the walk still owns the pod and has not reached the bed.
        Scheduler.after(server, WALK_TICKS, () -> {
            if (!arrived[0] && OWNER.equals(pod.sceneOwner())) ask(server, session, pod, to, "walk timeout");
        });
    }

    /**
     * Returns if the pod is gone or another scene owns it, then holds it in STAY for 80 ticks,
     * turns it to the parent, plays a head tilt for 30 ticks and says the stage-specific line.
     */
    static void ask(MinecraftServer server, StorySession session, PodkidyshEntity pod, ServerPlayer to, String where) {
        if (pod == null || !pod.isAlive()) return;
        String owner = pod.sceneOwner();
        if (owner != null && !owner.isEmpty() && !OWNER.equals(owner)) return;
        pod.getNavigation().stop();
        pod.hold(OWNER, PodkidyshEntity.Mode.STAY, Story.level(server).getGameTime() + 80L);
        CowWatch.face(pod, to.position());
        pod.getLookControl().setLookAt(to, 30.0f, 30.0f);
        Care.brief(server, pod, pod.stage() == 3 ? "head_tilt_90" : "head_tilt", 30L);
        Fx.say(pod, pod.stage() == 3 ? "s3_sleep_hint" : "s2_sleep_hint", session.participant(to.getUUID()));
        Story.probe("sleep_hint", "to=" + to.getGameProfile().name() + " stage=" + pod.stage() + " " + where);

        // Hands the pod back after 60 ticks, before the 80-tick hold would run out.
        Scheduler.after(server, 60L, () -> pod.releaseOrFollow(OWNER, session.favorite));
    }
}
