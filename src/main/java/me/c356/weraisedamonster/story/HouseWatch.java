package me.c356.weraisedamonster.story;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * House watch: while the followed player stays inside the house, the creature waits
 * outside at the nearest door or window and watches them. At an open door it stands
 * on the threshold, plays the threshold clip and periodically asks the player.
 */
public final class HouseWatch {

    static final int AFTER_SECONDS = 10;   // time inside the house before watching starts
    static final int ASK_SECONDS = 90;     // re-ask interval at an open door
    static final String ASK_AT = "house_threshold_next";
    /** The clip played on the threshold of an open door. */
    static final String THRESHOLD = "threshold_press";

    private static final Map<UUID, Long> INSIDE_SINCE = new HashMap<>();
    /** UUID → consecutive checks the player was seen outside (outside hysteresis). */
    private static final Map<UUID, Integer> OUTSIDE_FOR = new HashMap<>();

    private HouseWatch() {
    }

    public static void clear() {
        INSIDE_SINCE.clear();
        OUTSIDE_FOR.clear();
    }

    /** Clips the house watch plays itself and may therefore clear. */
    static final java.util.Set<String> OWN_CLIPS = java.util.Set.of(
            "stare", "search_window", "head_tilt_90", THRESHOLD);

    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // Runs once every 20 ticks, so each "check" below is one second apart.
        if (c == null || now % 20L != 0L) return;

        // Watch only when the house rule applies and the creature freely follows its player
        String ownerClip = c.sceneOwner();
        boolean canWatch = House.ruleFor(c.stage())
                && c.mode() == PodkidyshEntity.Mode.FOLLOW
                && (ownerClip == null || ownerClip.isEmpty())
                && !c.hasFlag(PodkidyshEntity.FLAG_HIDDEN);
        ServerPlayer p = canWatch ? Story.player(server, c.followTarget()) : null;

        // Debounce: while watching, the player must be seen outside on two consecutive checks
        if (p != null && !House.inside(server, p)
                && c.followSpot() != null) {
            // The debounce applies only while a watch spot is set. The first outside sighting
            // returns early and keeps the watch; the second falls through and stops it.
            int miss = OUTSIDE_FOR.merge(p.getUUID(), 1, Integer::sum);
            if (miss < 2) return;
        }

        if (p != null && House.inside(server, p)) {
            OUTSIDE_FOR.remove(p.getUUID());                                     // inside again → reset debounce
            // Stores the tick of the first check that saw the player inside. Clearing it on the
            // way out restarts the grace period on the next entry.
            long since = INSIDE_SINCE.computeIfAbsent(p.getUUID(), k -> now);
            // 10 s × 20 = 200 ticks inside before a spot is chosen.
            if (now - since < AFTER_SECONDS * 20L) return;                       // grace period first
            House.Opening o = House.nearestTo(server, p.getEyePosition(), false);
            if (o == null) {
                stop(c, "no openings");
                return;
            }
            Vec3 spot = Vec3.atBottomCenterOf(o.outside());
            // Retarget only when the spot moves more than half a block, so a steady player does
            // not restart pathing or repeat the probe.
            if (c.followSpot() == null || c.followSpot().distanceTo(spot) > 0.5) {
                c.setFollowSpot(spot);
                Story.probe("house_watch", (o.door() ? "door " : "window ")
                        + o.wall().toShortString() + " for " + p.getGameProfile().name());
            }
            ServerLevel level = (ServerLevel) c.level();
            boolean open = o.door() && Nights.isOpen(level, o.wall());
            // Logs the approach every 40 ticks while still off the threshold.
            if (open && now % 40L == 0L && c.position().distanceTo(spot) > 0.2) {
                Story.probe("house_threshold",
                        String.format(Locale.ROOT,
                        "approach d=%.2f at %.2f,%.2f,%.2f spot %s nav=%s action=%s at spot %s / %s",
                        c.position().distanceTo(spot), c.getX(), c.getY(), c.getZ(),
                        o.outside().toShortString(),
                        c.getNavigation().isDone() ? "done" : "moving", c.action(),
                        level.getBlockState(o.outside()).getBlock().getDescriptionId(),
                        level.getBlockState(o.outside().above()).getBlock().getDescriptionId()));
            }
            // Distance bands: over 1.0 keeps walking. At an open door, 0.2 to 1.0 frees own clips
            // so it can move, and 0.01 to 0.2 snaps onto the spot. A closed door or window accepts
            // anything within 1.0.
            if (c.position().distanceTo(spot) > 1.0) return;                 // navigator still walking over
            if (open && c.position().distanceTo(spot) > 0.2) {
                // not on the threshold yet: drop own clips so it can keep moving
                if (OWN_CLIPS.contains(c.action()) && Care.careOwns(c)) c.clearAction();
                return;
            }
            if (open && c.position().distanceTo(spot) > 0.01) {          // close enough → snap onto the spot
                c.getNavigation().stop();
                c.setPos(spot.x, spot.y, spot.z);
            }
            CowWatch.face(c, Vec3.atCenterOf(o.wall()));
            c.getLookControl().setLookAt(p, 30f, 30f);
            // Open door → threshold clip; otherwise a watching pose by stage
            String want = open ? thresholdClip(c) : (c.stage() >= 4 ? "search_window" : "stare");
            // A clip the watch itself started may be replaced at once; anything else waits until
            // the creature is idle.
            boolean busy = OWN_CLIPS.contains(c.action()) && Care.careOwns(c);
            if (!want.equals(c.action()) && (busy || Care.idle(c, now))) Care.play(c, want, true);
            // A negative timer means no ask has happened yet, so the first ask comes as soon as
            // the player is within 10 blocks and has line of sight.
            if (open && (s.timer(ASK_AT) < 0 || s.due(ASK_AT, now))
                    && p.distanceTo(c) < 10.0F && Sight.sees(p, c.getEyePosition())) {
                Fx.say(c, c.stage() >= 4 ? "s4_threshold" : "s3_threshold",
                        s.participant(p.getUUID()));
                s.setTimer(ASK_AT, now + StoryDirector.T(ASK_SECONDS));
                Story.probe("house_threshold", "asks " + p.getGameProfile().name() + " clip=" + want);
            }
            return;
        }

        // Player outside or watching not allowed: disengage
        ServerPlayer who = p != null ? p : Story.player(server, c.followTarget());
        if (who != null && !House.inside(server, who)) {
            INSIDE_SINCE.remove(who.getUUID());
            OUTSIDE_FOR.remove(who.getUUID());
        }
        stop(c, p != null
                ? "mama outside at " + p.blockPosition().toShortString() + " (house "
                + House.size(server) + ")"
                : "busy: stage=" + c.stage() + " mode=" + c.mode() + " owner=" + ownerClip);
    }

    /** The threshold clip if the model has it, else a stage-based fallback. */
    static String thresholdClip(PodkidyshEntity c) {
        if (Care.hasClip(c, THRESHOLD)) return THRESHOLD;
        return c.stage() >= 4 ? "search_window" : "head_tilt_90";
    }

    static void stop(PodkidyshEntity c, String why) {
        // Does nothing when no watch is active, so repeated calls log "stop" only once.
        if (c == null || c.followSpot() == null) return;
        c.setFollowSpot(null);
        // Only clear clips the house watch itself plays
        String a = c.action();
        // Clips that care does not own, or that are not the watch's own, are left playing.
        if (Care.careOwns(c) && OWN_CLIPS.contains(a)) c.clearAction();
        Story.probe("house_watch", "stop (" + why + ")");
    }
}
