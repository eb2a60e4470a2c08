package me.c356.weraisedamonster.story;

import java.util.UUID;

import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * S1 beat: a 60-120 second ride on a participant's shoulder. Crouch-use puts
 * him on or takes him down; time, hunger, an order, a stage change or the
 * carrier leaving or getting busy also take him down.
 */
public final class Shoulder {

    static final String CARRIER = "shoulder_carrier";
    static final String UNTIL = "shoulder_until";
    static final String WHISPER = "shoulder_whisper";
    static final String HEAVY_LINE = "shoulder_heavy_line";
    static final String COOLDOWN = "shoulder_cooldown";

    /** Hold owner for the ride. */
    static final String OWNER = "shoulder";

    /** Ride length bounds in seconds. */
    static final int MIN_SECONDS = 60;
    static final int MAX_SECONDS = 120;

    private Shoulder() {}

    /** Crouch + use on the creature. Returns true when the action is ours. */
    static boolean use(MinecraftServer server, StorySession s, ServerPlayer p, PodkidyshEntity c) {
        Participant part = s.participant(p.getUUID());
        // Players without a role, or a session where care is off, fall through to other handlers.
        if (part == null || part.role < 0 || !Care.cares(s)) return false;
        long now = Story.now(server);
        // Returns true so the use is consumed while another scene or action owns him.
        if (Care.inScene(s, c) || Care.storyAction(c, now)) return true; // busy: swallow the input
        // At stage 2 he is too heavy to carry.
        if (c.stage() == 2) {
            if (Care.lineReady(s, now, HEAVY_LINE)) {
                Care.oneShot(server, c, "shake", null);
                Fx.say(c, "s2_heavy", part);
            }
            return true;
        }
        // Only stage 1 can ride.
        if (c.stage() != 1) return false;
        // Using the carrier again while he rides takes him down.
        if (c.onShoulder()) {
            // Use by anyone else while he rides is swallowed without effect.
            if (p.getUUID().equals(c.shoulderCarrier())) down(server, s, c, "shift_use");
            return true;
        }
        // No ride while an order, hunger or the cooldown is pending.
        if (Orders.current(s) != null || s.timer("hunger_beg") >= 0
            || (s.hungryAt > 0 && s.hungryAt <= now)
            || !(s.due(COOLDOWN, now) || s.timer(COOLDOWN) < 0)) {
            Care.oneShot(server, c, "shake", null);
            return true;
        }
        mount(server, s, now, c, p);
        return true;
    }

    static void mount(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, ServerPlayer p) {
        Care.endBeg(server, s, c);
        c.clearAction();
        c.setShoulder(p);
        c.playAction("perch", true);
        s.ref(CARRIER, p.getUUID());
        // The ride lasts 60 plus nextInt(61) seconds, so 60 to 120 inclusive.
        s.setTimer(UNTIL, now + StoryDirector.T(MIN_SECONDS + StoryDirector.RND.nextInt(MAX_SECONDS - MIN_SECONDS + 1)));
        // The first whisper comes 6 seconds in.
        s.setTimer(WHISPER, now + StoryDirector.T(6));
        // Released in down().
        c.hold(OWNER, c.mode(), s.timer(UNTIL) + 1200);
        ModSounds.at((ServerLevel) c.level(), Care.mouth(c), ModSounds.TRILL, 0.7F, 1.4F);
        Tension.sceneStarted(s, now);
        Story.probe("shoulder_on", p.getGameProfile().name());
    }

    /** Once a second while a ride is recorded. */
    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (now % 20 != 0) return;
        // Nothing to do without a recorded carrier.
        if (s.ref(CARRIER) == null) return;
        // The entity lost its shoulder state outside down(), so only the record is cleared.
        if (c == null || !c.onShoulder()) {
            clear(s);
            // Off the shoulder but left standing: follow again.
            if (c != null && c.mode() == PodkidyshEntity.Mode.STAY && s.state == StoryState.S1) {
                c.follow(s.favorite);
            }
            return;
        }
        ServerPlayer carrier = Story.player(server, s.ref(CARRIER));
        String why = null;
        // The first matching reason wins, and the order matters only for the logged reason.
        if (carrier == null || !carrier.isAlive() || carrier.isSpectator()) why = "carrier_gone";
        else if (carrier.level() != c.level()) why = "carrier_left_world";
        else if (carrier.isInWater() || carrier.isSleeping() || carrier.isPassenger()) why = "carrier_busy";
        else if (s.state != StoryState.S1 || c.stage() != 1 || c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) why = "stage";
        else if (s.due(UNTIL, now)) why = "time";
        else if ((s.hungryAt > 0 && s.hungryAt <= now) || Orders.current(s) != null) why = "hungry";
        if (why != null) {
            down(server, s, c, why);
            return;
        }
        if (s.due(WHISPER, now)) {
            // Later whispers come every 30 to 40 seconds.
            s.setTimer(WHISPER, now + StoryDirector.T(30 + StoryDirector.RND.nextInt(11)));
            Fx.sayEar(c, "s1_shoulder", s.participant(carrier.getUUID()), carrier);
        }
        // Restart the perch idle if nothing is playing.
        if (c.action().isEmpty()) c.playAction("perch", true);
    }

    static void down(MinecraftServer server, StorySession s, PodkidyshEntity c, String why) {
        // The carrier is looked up before setShoulder(null), because the landing point below needs
        // it.
        ServerPlayer carrier = Story.player(server, c.shoulderCarrier());
        c.setShoulder(null);
        clear(s);
        c.clearAction();
        c.release(OWNER, null);
        // The cooldown before the next ride is 120 to 180 seconds.
        s.setTimer(COOLDOWN, Story.now(server) + StoryDirector.T(120 + StoryDirector.RND.nextInt(61)));
        // Set him down on the ground under the shoulder, or at the carrier's feet.
        if (carrier != null && carrier.level() == c.level()) {
            ServerLevel level = carrier.level();
            Vec3 at = PodkidyshEntity.shoulderPos(carrier, 1);
            BlockPos g = Story.ground(level, at.x, at.z);
            // Only if that ground is on the carrier's floor.
            Vec3 land = Math.abs(g.getY() - carrier.getY()) <= 1.5
                ? new Vec3(at.x, g.getY(), at.z) : carrier.position();
            c.teleportTo(land.x, land.y, land.z);
            ModSounds.at(level, land, ModSounds.FEATHERS, 0.6F, 1.5F);
        }
        // Outside S1 he is released but not told to follow.
        if (s.state == StoryState.S1) c.follow(s.favorite);
        Story.probe("shoulder_off", why);
    }

    /** Player asked to get down (Shift + use while riding). */
    public static void requestDown(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        StorySession s = StorySession.get(server);
        PodkidyshEntity c = Story.creature(server, s);
        if (c == null || !c.onShoulder() || !p.getUUID().equals(c.shoulderCarrier())) return;
        down(server, s, c, "shift_use");
    }

    /** An event on the player that should end a ride they carry. */
    public static void carrierEvent(ServerPlayer p, String why) {
        MinecraftServer server = p.level().getServer();
        if (server == null) return;
        carrierGone(server, p.getUUID(), why);
    }

    /** The given player is the carrier: take the creature down, or clear a stale ride. */
    public static void carrierGone(MinecraftServer server, UUID id, String why) {
        StorySession s = StorySession.get(server);
        // Events on anyone other than the recorded carrier are ignored.
        if (!id.equals(s.ref(CARRIER))) return;
        PodkidyshEntity c = Story.creature(server, s);
        if (c != null && c.onShoulder()) down(server, s, c, why);
        else clear(s);
    }

    /** True while a ride is recorded. */
    static boolean riding(StorySession s) {
        return s.ref(CARRIER) != null;
    }

    static void clear(StorySession s) {
        s.ref(CARRIER, null);
        s.clearTimer(UNTIL);
        s.clearTimer(WHISPER);
    }

    /** Forced mount on the given participant at stage 1. */
    static boolean now(MinecraftServer server, StorySession s, ServerPlayer p) {
        PodkidyshEntity c = Story.creature(server, s);
        if (c == null || p == null || c.stage() != 1
            || s.participant(p.getUUID()) == null) return false;
        // Takes him off any current carrier first, so the old carrier's ride state is cleared.
        if (c.onShoulder()) down(server, s, c, "command");
        // A pending order would otherwise take him down on the next tick as "hungry".
        Orders.cancel(server, s);
        mount(server, s, Story.now(server), c, p);
        return true;
    }
}
