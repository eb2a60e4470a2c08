/*
 * Runs a scene where the creature walks to each recorded nearby player in turn, sniffs them,
 * counts aloud those still present, then counts itself, delivers closing lines and releases. tick
 * gates on every fifth tick. While STEP is zero or more it hands control to stepTick; otherwise,
 * every 20 ticks, it checks the scheduled time and starts the scene. All progress lives in the
 * StorySession under the string keys below. STEP is a phase index: 0 to n-1 sniffs player i, n
 * counts, n+1 says the end line, n+2 smells, n+3 waits and finishes. finish and clear wipe every
 * key so a later start begins fresh.
 */
package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** S4 beat: the creature sniffs each nearby player, then counts those still present. */
public final class FamilyCount {
    private FamilyCount() { }

    static final String OWNER = "family";
    static final String AT = "s4_family_at";
    static final String DONE = "s4_family_done";
    static final String STEP = "s4_family_step";
    static final String N = "s4_family_n";
    static final String T0 = "s4_family_t0";
    static final String SNIFFING = "s4_family_sniffing";
    /**
     * A prefix: slot i is stored under WHO followed by i, for i from 0 to N-1.
     */
    static final String WHO = "s4_family_who_";
    static final String INTRO = "s4_family_intro";
    static final String COUNT_K = "s4_family_count_k";
    /**
     * The durations below are in ticks, except AFTER_SECONDS, which MonsterConfig.ticks converts.
     */
    static final long INTRO_TICKS = 40L;
    static final long COUNT_GAP = 26L;
    static final int AFTER_SECONDS = 150;
    static final long REACH_TICKS = 160L;
    static final long PAUSE_TICKS = 50L;

    /**
     * Removing DONE lets tick start the beat again once AT falls due.
     */
    static void schedule(StorySession s, long now) {
        s.setTimer(AT, now + MonsterConfig.ticks(AFTER_SECONDS));
        s.flags.remove(DONE);
    }

    public static boolean active(StorySession s) {
        return s.timer(STEP) >= 0L;
    }

    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // Every path below runs only on multiples of five ticks, so all since-based waits are
        // rounded up to that step.
        if (c == null || now % 5L != 0L) {
            return;
        }
        if (active(s)) {
            stepTick(server, s, now, c);
            return;
        }
        // Starting is checked once a second, never during a carry, and only while the creature is
        // free and the beat is not already done.
        if (now % 20L != 0L || s.has(DONE) || !s.due(AT, now)
                || CarryPlayer.active(s) || !CarryPlayer.free(server, s, c, now)) {
            return;
        }
        if (!Beats.ready(server, s, now, Beat.FAMILY)) {
            return;
        }
        // The beat is marked as begun only when start found at least one player.
        if (start(server, s, now, c)) {
            Beats.began(s, Beat.FAMILY, now);
        }
    }

    /** Starts the count right away when in S4 and not already running. */
    static boolean now(MinecraftServer server, StorySession s) {
        PodkidyshEntity c = Story.creature(server, s);
        if (s.state != StoryState.S4 || c == null || active(s)) {
            return false;
        }
        return start(server, s, Story.now(server), c);
    }

    /**
     * Takes addressees in the creature's level and sorts them nearest first. It keeps the first n,
     * as CarryRules.familyCount decides from how many there are, and stores their UUIDs in the WHO
     * slots. It then sets STEP to 0 with the INTRO flag, so stepTick waits INTRO_TICKS before the
     * first sniff. Returns false with no state changed when nobody qualifies.
     */
    static boolean start(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        List<ServerPlayer> ps = new ArrayList<>();
        for (ServerPlayer p : Orders.addressees(server, s)) {
            if (p.level() == c.level()) {
                ps.add(p);
            }
        }
        if (ps.isEmpty()) {
            return false;
        }
        // For players at 8, 3 and 5 blocks, the order becomes 3, 5, 8, so slot 0 is the nearest.
        ps.sort(Comparator.comparingDouble(p -> p.distanceTo(c)));
        int n = CarryRules.familyCount(ps.size());
        for (int i = 0; i < n; i++) {
            s.ref(WHO + i, ps.get(i).getUUID());
        }
        s.setTimer(N, n);
        s.setTimer(STEP, 0L);
        s.setTimer(T0, now);
        s.flags.remove(SNIFFING);
        s.once(INTRO);
        s.clearTimer(COUNT_K);
        c.getNavigation().stop();
        // The hold expires against the level's game time, which is a separate clock from now.
        c.hold(OWNER, PodkidyshEntity.Mode.STAY, ((ServerLevel) c.level()).getGameTime() + 600L);
        CowWatch.face(c, ps.getFirst().position());
        c.getLookControl().setLookAt(ps.getFirst(), 30.0F, 30.0F);
        Fx.say(c, "s4_family_start", s.participant(ps.getFirst().getUUID()));
        Tension.sceneStarted(s, now);
        Story.probe("family_start", "n=" + n);
        return true;
    }

    static void stepTick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        ServerLevel level = (ServerLevel) c.level();
        int n = (int) s.timer(N);
        int i = (int) s.timer(STEP);
        long since = now - s.timer(T0);
        // After the intro wait, T0 is reset so the walk towards the first player gets its own full
        // REACH_TICKS.
        if (s.has(INTRO)) {
            if (since < INTRO_TICKS) {
                return;
            }
            s.flags.remove(INTRO);
            s.setTimer(T0, now);
            since = 0L;
        }
        if (i < n) {
            ServerPlayer p = Story.player(server, s.ref(WHO + i));
            // A missing, dead, other-level or unhuntable player is skipped. Clearing the slot also
            // keeps present from listing them later.
            if (p == null || p.level() != level || !p.isAlive()
                    || !Roles.huntable(s.participant(p.getUUID()))) {
                s.ref(WHO + i, null);
                next(s, now, i);
                return;
            }
            // Once sniffed, the creature waits PAUSE_TICKS before moving on to the next slot.
            if (s.has(SNIFFING)) {
                if (since >= PAUSE_TICKS) {
                    s.flags.remove(SNIFFING);
                    next(s, now, i);
                }
                return;
            }
            // The REACH_TICKS cutoff sniffs from wherever the creature stands, so an unreachable
            // player cannot stall the scene.
            if (c.distanceTo(p) <= 2.4 || since >= REACH_TICKS) {
                c.getNavigation().stop();
                c.hold(OWNER, PodkidyshEntity.Mode.STAY, level.getGameTime() + 600L);
                CowWatch.face(c, p.position());
                c.getLookControl().setLookAt(p, 30.0F, 30.0F);
                Care.oneShot(server, c, "sniff", null);
                ModSounds.at(level, Care.mouth(c), ModSounds.SNIFF, 1.0F, 0.8F);
                Participant part = s.participant(p.getUUID());
                Fx.say(c, "s4_family_role", part);
                s.once(SNIFFING);
                s.setTimer(T0, now);
                Story.probe("family_sniff", p.getGameProfile().name()
                        + " role=" + (part != null ? part.variant() : "mama"));
                return;
            }
            // The path target is refreshed once a second, so a moving player is followed.
            if (now % 20L == 0L) {
                c.goTo(OWNER, p.position(), 1.0, x -> { }, level.getGameTime() + 600L);
            }
            return;
        }
        // Counting phase: one number per present player, spaced COUNT_GAP ticks apart. The first
        // number comes without waiting, because COUNT_K reads negative after start cleared it. An
        // empty room ends the scene at once.
        if (i == n) {
            List<UUID> here = present(server, s, level, n);
            if (here.isEmpty()) {
                finish(server, s, c);
                return;
            }
            int k = (int) Math.max(0L, s.timer(COUNT_K));
            if (s.timer(COUNT_K) >= 0L && since < COUNT_GAP) {
                return;
            }
            int cnt = here.size();
            if (k < cnt) {
                ServerPlayer p = Story.player(server, here.get(k));
                if (p != null) {
                    CowWatch.face(c, p.position());
                    c.getLookControl().setLookAt(p, 30.0F, 30.0F);
                    Care.brief(server, c, "count", 24L);
                }
                // Numbers are clamped to 1..5. For example, k = 6 gives 7, which clamps to 5 and
                // reuses s4_count_5.
                String key = switch (Math.max(1, Math.min(5, k + 1))) {
                    case 1 -> "s4_count_1";
                    case 2 -> "s4_count_2";
                    case 3 -> "s4_count_3";
                    case 4 -> "s4_count_4";
                    default -> "s4_count_5";
                };
                Fx.sayNow(c, key, p != null ? s.participant(p.getUUID()) : null);
                s.setTimer(COUNT_K, k + 1);
                s.setTimer(T0, now);
                return;
            }
            Care.oneShot(server, c, "petal_open", null);
            // The creature counts itself last
            String key = switch (Math.max(1, Math.min(5, cnt + 1))) {
                case 1 -> "s4_count_1";
                case 2 -> "s4_count_2";
                case 3 -> "s4_count_3";
                case 4 -> "s4_count_4";
                default -> "s4_count_5";
            };
            Fx.sayNow(c, key, s.participant(here.getLast()));
            List<String> roles = new ArrayList<>();
            for (UUID id : here) {
                Participant pk = s.participant(id);
                roles.add(pk != null ? pk.variant() : "?");
            }
            Story.probe("family_count", "n=" + cnt + " roles=" + String.join(",", roles)
                    + " self=" + (cnt + 1));
            s.clearTimer(COUNT_K);
            // Clearing COUNT_K and moving STEP past n leaves this branch for good.
            s.setTimer(STEP, n + 1);
            s.setTimer(T0, now);
            return;
        }
        // After 36 ticks, the end line is addressed to the last present player, or to nobody when
        // the room is empty.
        if (i == n + 1) {
            if (since < 36L) {
                return;
            }
            List<UUID> here = present(server, s, level, n);
            Fx.say(c, "s4_family_end", here.isEmpty() ? null : s.participant(here.getLast()));
            Story.probe("family_end", "");
            s.setTimer(STEP, n + 2L);
            s.setTimer(T0, now);
            return;
        }
        // After 80 ticks, the creature smells the last present player, and Pet.smelled records the
        // time. STEP advances even when no one is left.
        if (i == n + 2) {
            if (since < 80L) {
                return;
            }
            List<UUID> here = present(server, s, level, n);
            ServerPlayer last = here.isEmpty() ? null : Story.player(server, here.getLast());
            if (last != null && last.level() == level) {
                c.getLookControl().setLookAt(last, 30.0F, 30.0F);
                CowWatch.face(c, last.position());
                Fx.say(c, "s4_smell", s.participant(last.getUUID()));
                Pet.smelled(s, now);
            }
            s.setTimer(STEP, n + 3L);
            s.setTimer(T0, now);
            return;
        }
        // Final step, n + 3: a 40-tick pause, then release.
        if (since >= 40L) {
            finish(server, s, c);
        }
    }

    /** Recorded players still online in the given level, in recorded order. */
    static List<UUID> present(MinecraftServer server, StorySession s, ServerLevel level, int n) {
        // Slots that were cleared by skips are null and are left out. The order stays nearest
        // first, as stored by start.
        List<UUID> out = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            UUID id = s.ref(WHO + k);
            ServerPlayer p = id != null ? Story.player(server, id) : null;
            if (p != null && p.level() == level) {
                out.add(id);
            }
        }
        return out;
    }

    static void next(StorySession s, long now, int i) {
        s.setTimer(STEP, i + 1L);
        s.setTimer(T0, now);
    }

    /**
     * DONE stays set after clear, so tick will not restart the beat until schedule removes it.
     * Release goes to the nearby mama, or else to the favorite.
     */
    static void finish(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        clear(s);
        s.once(DONE);
        if (c != null) {
            ServerPlayer m = Story.mama(server, s, c.position());
            c.releaseOrFollow(OWNER, m != null ? m.getUUID() : s.favorite);
        }
        Story.probe("family_done", "");
    }

    static void clear(StorySession s) {
        int n = (int) Math.max(0L, s.timer(N));
        // At least four slots are wiped even when N is already cleared and reads zero or less.
        for (int i = 0; i < Math.max(n, 4); i++) {
            s.ref(WHO + i, null);
        }
        s.clearTimer(STEP);
        s.clearTimer(N);
        s.clearTimer(T0);
        s.flags.remove(SNIFFING);
        s.flags.remove(INTRO);
        s.clearTimer(COUNT_K);
        s.setDirty();
    }
}
