/*
 * Adds idle behaviour for the creature while it follows a parent during a story pause. It runs
 * once a second and keeps one session timer. The first qualifying call only arms that timer. Each
 * later call waits until the timer is due, re-arms it and then either sends the creature to a
 * nearby ground spot or plays a stage clip. Any gate that fails returns early and leaves the timer
 * as it is.
 */
package me.c356.weraisedamonster.story;

import java.util.List;

import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Idle liveness: every 15–30 s while following a parent during a pause, the creature
 * either wanders to a nearby spot or plays a stage-dependent idle clip the model has.
 */
final class Idle {

    /**
     * Session timer key; a negative value is treated as not yet armed.
     */
    static final String NEXT = "idle_next";

    /** Idle clip pools per stage 1–4. */
    private static final List<List<String>> CLIPS = List.of(
            List.of("nuzzle", "head_tilt", "sniff"),
            List.of("sniff", "head_tilt", "idle_look"),
            List.of("idle_look", "head_tilt_90", "stare"),
            List.of("sniff", "stare", "idle_look"));

    private Idle() {
    }

    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // The modulo gate limits the work to every 20th tick.
        if (Beats.testOff || c == null || now % 20L != 0L || !Care.cares(s)) return;
        if (c.mode() != PodkidyshEntity.Mode.FOLLOW || c.onShoulder() || c.stillNow() || c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) return;
        if (!Beats.inPause(server, s, now, me.c356.weraisedamonster.config.MonsterConfig.ticks(10.0))) return;
        if (Care.storyAction(c, now) || s.timer("hunger_beg") >= 0) return;

        if (s.timer(NEXT) < 0) {                                   // arm, first idle in 15-30 s
            // nextInt(16) yields 0–15, so the delay is 15 to 30 seconds inclusive.
            s.setTimer(NEXT, now + me.c356.weraisedamonster.config.MonsterConfig.ticks(15 + Tension.RND.nextInt(16)));
            return;
        }
        if (!s.due(NEXT, now)) return;
        // The timer is re-armed before the parent check, so an absent or distant parent skips a
        // whole round instead of retrying every second.
        s.setTimer(NEXT, now + me.c356.weraisedamonster.config.MonsterConfig.ticks(15 + Tension.RND.nextInt(16)));

        // Clamps the stage to 1–4 for the pool index; for example stage 0 uses pool 1 and stage 6
        // uses pool 4.
        int stage = Math.max(1, Math.min(4, c.stage()));
        ServerPlayer p = Beats.nearestParent(server, s, c);
        if (p == null || p.distanceTo(c) > 10.0F) return;

        // Except at stage 3, sometimes wander to a random dry ground spot near the parent, outside houses
        if (stage != 3 && Tension.RND.nextBoolean()) {
            double a = Tension.RND.nextDouble() * Math.PI * 2;
            // The angle is uniform and the radius falls between 3 and 6 blocks from the parent.
            double r = 3.0 + Tension.RND.nextDouble() * 3.0;
            var level = (ServerLevel) c.level();
            var g = Story.ground(level, p.getX() + Math.cos(a) * r, p.getZ() + Math.sin(a) * r);
            // Spots more than 3 blocks above or below the creature, above fluid, or inside a house
            // are rejected, and the round falls through to a clip.
            if (g != null && Math.abs(g.getY() - c.getY()) < 3.0
                    && level.getFluidState(g.below()).isEmpty() && !House.inside(server, g)) {
                c.setIdleSpot(Vec3.atBottomCenterOf(g), 200);
                Story.probe("idle", "walk " + g.toShortString());
                return;
            }
        }

        // Only clips the model has are kept; if none remain, this round does nothing.
        List<String> set = CLIPS.get(stage - 1).stream().filter(k -> Care.hasClip(c, k)).toList();
        if (set.isEmpty()) return;
        Care.oneShot(server, c, set.get(Tension.RND.nextInt(set.size())), null);
        Story.probe("idle", "clip " + c.action());
    }
}
