package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Pauses the story while no parent is watching: story timers are shifted forward each tick, the
 * monster hides near home, and it comes out again once a parent is back. A long enough absence
 * (config {@code absenceEndsStorySeconds}) ends the story.
 */
final class Presence {
    private Presence() {}

    static final String AWAY = "presence_away";
    static final String GONE_SINCE = "presence_gone_since";
    static final String HID = "presence_hid";

    /** Ticks without a watching parent before the story counts as paused. */
    static final long GRACE = 100L;

    /** Timer entries that hold counts, steps or fixed values rather than times, so the freeze
     *  must not shift them. */
    static final Set<String> NON_TIME = Set.of(
            "scare_head_count", "scare_face_count", "scare_grave_omen", "scare_grave_bring",
            "scare_grave_run_total",
            "s3_skin_cry_count",
            "window_stump_kind", "s4_sniff_count", "scare_dinner_step", "ritual_step", "ritual_molts",
            "ritual_dawn_left", "ritual_dawn_step", "ritual_walk_speed", "hunt_gap_axis",
            "hunt_eat_step", "ending_bad_step", "ending_lift_from", "ending_morning_left",
            "ending_morning_step", "s2_vanish_day", "s2_vanish_count", "s2_day", "start_day",
            "station_guide_yaw", "trap_sabotage_kind", "presence_gone_since", "ritual_walk_best",
            "hunt_dawn", "order_kind", "order_total", "tension_last", "bednest_base", "bednest_count",
            "night1_distractions", "night1_distract_last", "s2_seek_spot_kind", "station_step",
            "order_paused_ticks", "s3_lessons_done", "s3_lesson_active", "s3_lesson_hide_ticks",
            "s4_carry_tries", "s3_groom_ticks", "s3_house_step", "s4_carry_step", "s4_family_step",
            "s4_family_n", "s4_family_count_k", "s4_sleep_phase", "s4_sleep_noise", "s4_sleep_hay",
            "s4_sleeps", "s4_sleep_day", "trap_wake_best",
            "trap_door_night", "s3_night2_day",
            "beat_pause", "beat_tier", "beat_quiet", "scare_circle_mask");

    /** Returns true when the story may proceed this tick. */
    static boolean tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // During the endings every player on the server counts, otherwise only the story's players.
        int onlineCount = s.state == StoryState.ENDING_GOOD || s.state == StoryState.ENDING_BAD
                ? server.getPlayerList().getPlayerCount() : Story.online(server, s).size();
        boolean present = Roles.present(s.state, onlineCount, watchingParents(server, s));
        if (present) {
            // The trail is forgotten only when an absence had actually begun during the hunt or
            // the ritual.
            if (s.timer(GONE_SINCE) >= 0
                    && (s.state == StoryState.HUNT || s.state == StoryState.RITUAL)) {
                Hunt.forgetTrail(s);
            }
            s.clearTimer(GONE_SINCE);
            // remove is true only when the absence was announced, so the return is logged once.
            if (s.flags.remove(AWAY)) {
                s.setDirty();
                Story.probe("presence", "back state=" + s.state);
                WeRaisedAMonsterMod.LOGGER.info("Story: a parent is back; the story goes on ({})", s.state);
            }
            // Checked once per second.
            if (s.has(HID) && c != null && now % 20 == 0) comeOut(server, s, c);
            return true;
        }
        // Freezing starts on the first absent tick, so story time stands still during the grace
        // period as well.
        freeze(s);
        long since = s.timer(GONE_SINCE);
        if (since < 0) { s.setTimer(GONE_SINCE, now); return false; }   // just lost
        if (now - since < GRACE) return false;
        // once is true only the first time, so the message is logged once per absence.
        if (s.once(AWAY)) {
            Story.probe("presence", "away state=" + s.state);
            WeRaisedAMonsterMod.LOGGER.info("Story: no parent online; scenes wait ({})", s.state);
        }
        int cap = MonsterConfig.get().absenceEndsStorySeconds;
        // A cap of 0 or less turns this off. The count includes the grace period, so a cap of 600
        // ends the story 12000 ticks after the parents left.
        if (cap > 0 && now - since >= (long) cap * 20) {
            Story.probe("presence", "abandoned after " + ((now - since) / 20) + " s");
            WeRaisedAMonsterMod.LOGGER.info("Story: nobody watched for {} s (absenceEndsStorySeconds); the story ends",
                    (now - since) / 20);
            // Presence flags are cleared first, so no pause state is left behind once the ending
            // runs.
            s.flags.remove(AWAY);
            s.flags.remove(HID);
            s.clearTimer(GONE_SINCE);
            Endings.complete(server, s, now, "abandoned");
            return false;
        }
        // Once per second, try to hide her out of sight near home.
        if (c != null && now % 20 == 0 && !s.has(HID) && mayHide(s, c)) hide(server, s, c);
        return false;
    }

    /**
     * Number of online parents who are alive and not spectating. During the hunt and the ritual
     * only parents that can still be hunted count, unless all of them are eaten; 0 when none can
     * be hunted but not all are eaten.
     */
    static int watchingParents(MinecraftServer server, StorySession s) {
        int alive = 0, uneaten = 0;
        for (ServerPlayer p : Story.onlineParents(server, s)) {
            if (!p.isAlive() || p.isSpectator()) continue;
            alive++;
            if (Roles.huntable(s.participant(p.getUUID()))) uneaten++;
        }
        if (s.state != StoryState.HUNT && s.state != StoryState.RITUAL) return alive;
        // While any parent is neither huntable nor eaten, nobody counts as watching.
        if (uneaten <= 0 && !FinaleRules.allEaten(s.parents())) return 0;
        return uneaten > 0 ? uneaten : alive;
    }

    /** Shifts every time-based story timer one tick forward so nothing becomes due while paused. */
    static void freeze(StorySession s) {
        s.stateTick += 1;
        // A value of 0 or less means unset and is left alone.
        if (s.hungryAt > 0) s.hungryAt += 1;
        if (s.moltAt > 0) s.moltAt += 1;
        for (Map.Entry<String, Long> e : s.timers.entrySet())
            if (e.getValue() >= 0 && !NON_TIME.contains(e.getKey())) e.setValue(e.getValue() + 1);
        s.setDirty();
    }

    /** Whether she may be hidden in the current state. */
    static boolean mayHide(StorySession s, PodkidyshEntity c) {
        if (c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) return false;
        return switch (s.state) {
            case S1, S2, S3, S4 -> !SleepWindow.active(s) && !CarryPlayer.active(s);
            case HUNT -> !Hunt.eating(s);
            default -> false;
        };
    }

    /** Hides her right away, ignoring the given player when checking who can see her. */
    static void hideNow(MinecraftServer server, StorySession s, PodkidyshEntity c, UUID leaving) {
        if (c == null || s.has(HID) || !mayHide(s, c)) return;
        hide(server, s, c, leaving);
    }

    /** Move her somewhere unseen near home and stop her acting. */
    static void hide(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        hide(server, s, c, null);
    }

    static void hide(MinecraftServer server, StorySession s, PodkidyshEntity c, UUID leaving) {
        ServerLevel level = Story.level(server);
        List<ServerPlayer> watchers = new ArrayList<>(((ServerLevel) c.level()).players());
        // The given player is left out, so someone leaving is not counted as seeing her.
        watchers.removeIf(p -> p.getUUID().equals(leaving));
        // Never hide in front of someone.
        if (!Sight.unseen(watchers, c.getBoundingBox())) return;
        BlockPos home = Story.home(server, s);
        // If she is in another level, home is unknown or unloaded, or no spot is found, she is
        // held hidden where she stands.
        if (c.level() == level && home != null && level.isLoaded(home)) {
            Vec3 to = nearHome(level, c, home, watchers);
            if (to != null) c.teleportTo(to.x, to.y, to.z);
        }
        c.clearAction();
        c.hold("presence", PodkidyshEntity.Mode.HIDDEN);
        s.once(HID);
        Story.probe("presence", "hidden at " + c.blockPosition().toShortString());
    }

    /** An unseen spot around home, searched on growing rings; null if there is none. */
    static Vec3 nearHome(ServerLevel level, PodkidyshEntity c, BlockPos home, List<ServerPlayer> watchers) {
        // Rings are tried nearest first. The 12 points lie at 45°, 75° … 375°, 30° apart.
        for (double r : new double[]{2.5, 4, 6, 8}) {
            for (int k = 0; k < 12; k++) {
                double a = Math.toRadians(45 + k * 30);
                double x = home.getX() + 0.5 + Math.cos(a) * r, z = home.getZ() + 0.5 + Math.sin(a) * r;
                if (!level.isLoaded(BlockPos.containing(x, home.getY(), z))) continue;
                BlockPos g = Story.ground(level, x, z);
                // Stay within 6 blocks of the home's height.
                if (Math.abs(g.getY() - home.getY()) > 6 || !Hunt.fits(level, c, g, true)) continue;
                Vec3 to = new Vec3(g.getX() + 0.5, g.getY(), g.getZ() + 0.5);
                // The box is built at the candidate spot, not where she stands now.
                if (Sight.unseen(watchers, c.getDimensions(c.getPose()).makeBoundingBox(to))) return to;
            }
        }
        return null;
    }

    /**
     * Brings her out of hiding once a parent is back. If she cannot come out unseen, she stays
     * hidden and the next check tries again.
     */
    static void comeOut(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        ServerPlayer mama = Story.mama(server, s, c.position());
        // With no mama found, HID stays set and the next second retries.
        if (mama == null) return;
        // HID is cleared up front, and each branch that has to stay hidden sets it again.
        s.flags.remove(HID); s.setDirty();
        if (!c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) return;
        switch (s.state) {
            case S1, S2, S3, S4 -> {
                if (c.level() == mama.level()) {
                    List<ServerPlayer> all = ((ServerLevel) c.level()).players();
                    Vec3 behind = SiteFinder.standBehind(mama.level(), mama, c, 60.0, all);
                    // Without a spot behind, she may still come out where she is if nobody sees
                    // her.
                    if (behind == null && !Sight.unseen(all, c.getBoundingBox())) {
                        s.once(HID);    // no spot behind and she is seen where she is: stay hidden
                        return;
                    }
                    if (behind != null) c.teleportTo(behind.x, behind.y, behind.z);
                }
                c.follow(mama.getUUID());
            }
            case HUNT -> {
                ServerPlayer target = Hunt.target(server, s, c);
                ServerLevel cl = (ServerLevel) c.level();
                Vec3 spot = null;
                // Three tries in turn: behind the target, an unseen spot 16–24 blocks from it,
                // then in place if unseen. Each success breaks out to the probe below.
                if (target != null && c.level() == target.level()
                        && Hunt.teleportBehind(cl, c, target, 18.0)) {
                    c.hold("presence", PodkidyshEntity.Mode.STAY);
                    break;
                }
                if (target != null && c.level() == target.level()
                        && (spot = Hunt.unseenSpot(cl, c, target.position(), 16.0, 24.0, c.position())) != null) {
                    c.teleportTo(spot.x, spot.y, spot.z);
                    c.hold("presence", PodkidyshEntity.Mode.STAY);
                    break;
                }
                if (Sight.unseen(cl.players(), c.getBoundingBox())) {
                    c.hold("presence", PodkidyshEntity.Mode.STAY);
                    break;
                }
                s.once(HID);    // no unseen spot: stay hidden
                return;
            }
            default -> {
                return;
            }
        }
        Story.probe("presence",
                "out to " + mama.getGameProfile().name() + String.format(Locale.ROOT, " d=%.1f",
                        c.position().distanceTo(new Vec3(mama.getX(), mama.getY(), mama.getZ()))));
    }
}
