package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The bed-nest ask: the creature, cold, asks for a soft place at the
 * addressee's bed (or where the addressee stands). Once enough hay or wool
 * has been placed around it, she nests there and curls up to sleep.
 */
public final class BedNest {
    private BedNest() {}

    /** When the ask becomes due. */
    static final String AT = "bednest_at";
    /** The ask's addressee. */
    static final String TO = "bednest_to";
    /** Set once the ask has been made. */
    static final String ASKED = "bednest_asked";
    /** Set once the nest is laid. */
    static final String DONE = "bednest_done";
    /** Soft-block count at ask time: only new blocks count. */
    static final String BASE = "bednest_base";
    static final String COUNT = "bednest_count";
    /** When the ask is repeated next. */
    static final String REMIND = "bednest_remind";
    static final String SLEEP_UNTIL = "bednest_sleep_until";
    /** Set once she has curled up in the nest. */
    static final String SLEPT = "bednest_slept";

    /** Positions the soft blocks are counted around. */
    static final String ANCHOR = "bednest_anchor_";
    static final int MAX_ANCHORS = 8;

    /** New soft blocks needed for a nest. */
    static final int NEED = 4;

    static final long ASK_SECONDS = 5 * 60;
    static final long REMIND_SECONDS = 2 * 60;
    /** How long she sleeps in the nest. */
    static final long SLEEP_SECONDS = 25;
    /** Horizontal radius of the soft-block scan around the anchors. */
    static final int RADIUS = 2;

    /** Test switch: the ask does not start on its own. */
    public static volatile boolean testPaused = false;

    static void schedule(StorySession s, long now, long after) {
        s.setTimer(AT, now + after);
    }

    static boolean played(StorySession s) {
        return s.has(ASKED) || s.has(DONE);
    }

    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // Sampled once every 20 ticks; nothing happens without a creature.
        if (now % 20 != 0 || c == null) return;
        // Nest laid: time out the sleep.
        if (s.has(DONE)) {
            sleepTick(server, s, now, c);
            return;
        }
        if (!s.has(ASKED)) {
            if (!testPaused && s.due(AT, now) && Egg.free(s, c, now)
                    && !Story.onlineParents(server, s).isEmpty()
                    && Beats.ready(server, s, now, me.c356.weraisedamonster.story.Beat.NEST)) {
                ask(server, s, now, c);
                // NEST then stays on while asked and not done (Beats.stillOn), so it cannot end on
                // quiet before the nest is laid.
                me.c356.weraisedamonster.story.Beats.began(s, me.c356.weraisedamonster.story.Beat.NEST, now);
            }
            return;
        }
        // Building: count new soft blocks at the anchors, chirp for each new one.
        ServerLevel level = Story.level(server);
        Set<BlockPos> soft = soft(level, anchors(s));
        // Only blocks beyond the count at ask time count, floored at 0. With 3 blocks at the ask
        // and 6 now, fresh is 3. Removing blocks that were already there lowers it.
        int fresh = Math.max(0, soft.size() - (int) s.timer(BASE));
        int was = (int) Math.max(0, s.timer(COUNT));
        if (fresh > was) {
            // One chirp per newly counted block, capped at NEED and 6 ticks apart. The pitch rises
            // 0.08 per block: 1.30 for the first, 1.54 for the fourth.
            for (int i = was; i < fresh && i < NEED; i++) {
                final float pitch = 1.3f + 0.08f * i;
                Scheduler.after(server, (i - was) * 6L,
                        () -> ModSounds.at(level, Care.mouth(c), ModSounds.CHIRP, 1.0f, pitch));
            }
            Story.probe("bednest_block", String.valueOf(Math.min(fresh, NEED)));
        }
        // COUNT follows fresh downward as well, so a block removed and placed again chirps again.
        if (fresh != was) s.setTimer(COUNT, fresh);
        // Since fresh >= NEED, finish() always gets at least NEED soft blocks.
        if (fresh >= NEED) {
            finish(server, s, now, c, soft);
            return;
        }
        // Repeat the ask while waiting.
        if (s.due(REMIND, now) && Egg.free(s, c, now)) {
            s.setTimer(REMIND, now + StoryDirector.T(REMIND_SECONDS));
            // A bed set since the ask becomes the anchor before the reminder.
            reanchorIfBed(server, s, c);
            ServerPlayer to = addressee(server, s, c);
            Fx.say(c, "s1_cold", to != null ? s.participant(to.getUUID()) : null);
        }
    }

    /** If the addressee now has a bed that is not anchored yet, the anchors
     * move to it and the count starts over. */
    static void reanchorIfBed(MinecraftServer server, StorySession s,
            PodkidyshEntity c) {
        List<BlockPos> beds = beds(server, s, addressee(server, s, c));
        List<BlockPos> now = anchors(s);
        // Anchors that already cover every bed block keep their baseline and count.
        if (beds.isEmpty() || now.containsAll(beds)) return;
        setAnchors(server, s, c);
        // Blocks already around the new anchors become the new baseline and don't count.
        s.setTimer(BASE, soft(Story.level(server), anchors(s)).size());
        s.setTimer(COUNT, 0);
        Story.probe("bednest_reanchor", beds.size() + " bed blocks");
    }

    /** Makes the ask to the next addressee, or to mama if there is none. */
    static void ask(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        s.once(ASKED);
        ServerPlayer to = Orders.nextAddressee(server, s, c);
        // mama may be null too; TO is then stored as null.
        if (to == null) to = Story.mama(server, s, c.position());
        s.ref(TO, to != null ? to.getUUID() : null);
        setAnchors(server, s, c);
        ServerLevel level = Story.level(server);
        s.setTimer(BASE, soft(level, anchors(s)).size());
        s.setTimer(COUNT, 0);
        s.setTimer(REMIND, now + StoryDirector.T(REMIND_SECONDS));
        Care.oneShot(server, c, "shake", null);
        Fx.say(c, "s1_cold", to != null ? s.participant(to.getUUID()) : null);
        Tension.sceneStarted(s, now);
        Story.probe("bednest_ask", "to=" + (to != null ? to.getGameProfile().name() : "-")
                + " " + anchors(s).size() + " anchors"
                + (beds(server, s, to).isEmpty() ? " (no bed: the addressee's spot)" : ""));
    }

    /** The ask's addressee while online in the story level and still a
     * participant, else mama. */
    static ServerPlayer addressee(MinecraftServer server, StorySession s,
            PodkidyshEntity c) {
        ServerPlayer to = Story.player(server, s.ref(TO));
        // Falls back to mama when the stored addressee is offline, in another level or no longer a
        // participant; the result may still be null.
        if (to == null || to.level() != Story.level(server)
                || s.participant(to.getUUID()) == null)
            to = Story.mama(server, s, c.position());
        return to;
    }

    /** Anchors on the addressee's bed blocks, or, without a bed, where the
     * addressee (or else the creature) stands. */
    static void setAnchors(MinecraftServer server, StorySession s,
            PodkidyshEntity c) {
        // All slots are cleared first, so a shorter new list leaves no stale anchors behind.
        for (int i = 0; i < MAX_ANCHORS; i++) s.places.remove(ANCHOR + i);
        ServerPlayer to = addressee(server, s, c);
        List<BlockPos> beds = beds(server, s, to);
        // Without a bed, there is one anchor where the addressee stands, or at the creature when
        // there is no addressee.
        if (beds.isEmpty()) beds = List.of(to != null ? to.blockPosition() : c.blockPosition());
        for (int i = 0; i < beds.size() && i < MAX_ANCHORS; i++) {
            s.place(ANCHOR + i, beds.get(i));
        }
        s.setDirty();
    }

    static List<BlockPos> anchors(StorySession s) {
        List<BlockPos> out = new ArrayList<>();
        for (int i = 0; i < MAX_ANCHORS; i++) {
            BlockPos p = s.place(ANCHOR + i);
            if (p != null) out.add(p);
        }
        return out;
    }

    /** Bed blocks of the respawn beds of all online players. */
    static List<BlockPos> beds(MinecraftServer server, StorySession s) {
        return beds(server, s, null);
    }

    /** Bed blocks of the given player's respawn bed, or of every online
     * player's when null; only beds that still stand in the story level. */
    static List<BlockPos> beds(MinecraftServer server, StorySession s, ServerPlayer only) {
        ServerLevel level = Story.level(server);
        List<BlockPos> out = new ArrayList<>();
        for (ServerPlayer p : only != null ? List.of(only) : Story.online(server, s)) {
            if (p.getRespawnConfig() == null) continue;
            GlobalPos gp = p.getRespawnConfig().respawnData().globalPos();
            if (gp.dimension() != level.dimension()) continue;
            BlockPos head = gp.pos();
            BlockState st = level.getBlockState(head);
            // The respawn block must still be a bed with PART and FACING, which
            // getConnectedDirection reads.
            if (!(st.getBlock() instanceof BedBlock)
                    || !st.hasProperty(BedBlock.PART)
                    || !st.hasProperty(BedBlock.FACING)) continue;
            // The whole bed: the respawn block and its connected half.
            if (!out.contains(head)) out.add(head);
            BlockPos other = head.relative(BedBlock.getConnectedDirection(st));
            // The other half is added only while it is still a bed block.
            if (level.getBlockState(other).getBlock() instanceof BedBlock
                    && !out.contains(other)) out.add(other);
        }
        return out;
    }

    /** The online player whose respawn bed is nearest the nest, within
     * 2 * RADIUS blocks; null if there is none. */
    static UUID bedOwner(MinecraftServer server, StorySession s, BlockPos nest) {
        ServerLevel level = Story.level(server);
        UUID best = null;
        // Starts at (2 * RADIUS)^2 = 16, a squared distance of 4 blocks. With <=, a later player
        // wins a tie.
        double bd = Math.pow(RADIUS * 2.0, 2);
        for (ServerPlayer p : Story.online(server, s)) {
            if (p.getRespawnConfig() == null) continue;
            if (p.getRespawnConfig().respawnData().globalPos().dimension() != level.dimension()) continue;
            BlockPos head = p.getRespawnConfig().respawnData().globalPos().pos();
            if (!(level.getBlockState(head).getBlock() instanceof BedBlock)) continue;
            double d = head.distSqr(nest);
            if (d <= bd) { bd = d; best = p.getUUID(); }
        }
        return best;
    }

    /** Hay bales and wool of any color within RADIUS of the anchors, from
     * one below to two above. */
    static Set<BlockPos> soft(ServerLevel level, List<BlockPos> anchors) {
        // A set, because the scan boxes of the two bed halves overlap and each block must count
        // once. Each anchor scans 5 x 5 x 4 = 100 positions.
        Set<BlockPos> out = new HashSet<>();
        for (BlockPos a : anchors) {
            if (!level.isLoaded(a)) continue;  // an unloaded anchor reads no blocks
            for (int dx = -RADIUS; dx <= RADIUS; dx++)
                for (int dz = -RADIUS; dz <= RADIUS; dz++)
                    for (int dy = -1; dy <= 2; dy++) {
                        BlockPos q = a.offset(dx, dy, dz);
                        BlockState st = level.getBlockState(q);
                        if (st.is(Blocks.HAY_BLOCK) || st.is(BlockTags.WOOL))
                            out.add(q.immutable());
                    }
        }
        return out;
    }

    static void finish(MinecraftServer server, StorySession s, long now, PodkidyshEntity c,
            java.util.Set<BlockPos> soft) {
        s.once(DONE);
        // Horizontal centre of the build and its top.
        double x = 0, z = 0; int top = Integer.MIN_VALUE;
        for (BlockPos p : soft) {
            x += p.getX() + 0.5; z += p.getZ() + 0.5;
            top = Math.max(top, p.getY());
        }
        // Only reached with at least NEED blocks, so the size is never zero and best below is
        // always set.
        x /= soft.size(); z /= soft.size();
        // The soft block nearest the centre, preferring high ones.
        BlockPos best = null; double bd = Double.MAX_VALUE;
        for (BlockPos p : soft) {
            // The score is the squared horizontal distance plus 0.5 per block below the top. A
            // block at the centre two below the top scores 1.0 and loses to a top block less than
            // 1 block away horizontally.
            double d = Math.pow(p.getX() + 0.5 - x, 2) + Math.pow(p.getZ() + 0.5 - z, 2)
                    + (top - p.getY()) * 0.5;
            if (d < bd) { bd = d; best = p; }
        }
        // The nest sits on top: rise up to three blocks until there is open air.
        ServerLevel level = Story.level(server);
        BlockPos nest = best.above();
        // Checks best + 1 up to best + 3 and stops there even if still blocked.
        while (!level.getBlockState(nest).getCollisionShape(level, nest).isEmpty()
                && nest.getY() < best.getY() + 3) nest = nest.above();
        // Still blocked: the floor at the creature instead.
        if (!level.getBlockState(nest).getCollisionShape(level, nest).isEmpty())
            nest = Molts.floorAt(level, c.blockPosition());
        s.place("bed_nest", nest);
        // The nest belongs to the owner of the nearby bed, else the
        // addressee, else the favorite.
        ServerPlayer mama = addressee(server, s, c);
        // The owner is looked up around the final nest position, which may be the floor fallback.
        UUID owner = bedOwner(server, s, nest);
        s.ref("bed_nest_owner", owner != null ? owner : (mama != null ? mama.getUUID() : s.favorite));
        Fx.say(c, "s1_nest_ok", mama != null ? s.participant(mama.getUUID()) : null);
        ModSounds.at(level, Care.mouth(c), ModSounds.TRILL, 1.0f, 1.3f);
        Vec3 spot = Vec3.atBottomCenterOf(nest);
        Tension.sceneStarted(s, now);
        Story.probe("bednest_done", nest.toShortString());

        // Walk to the nest and curl up; curl up anyway if still walking
        // after 200 ticks.
        c.goTo("bednest", spot, 1.2, x1 -> curlUp(server, s, x1));
        // The fallback acts only if she is alive and still in GOTO.
        Scheduler.after(server, 200, () -> {
            if (c.isAlive() && c.mode() == PodkidyshEntity.Mode.GOTO) curlUp(server, s, c);
        });
    }

    /** Curl up and sleep in the nest, once. */
    static void curlUp(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        // Both the arrival callback and the 200-tick fallback call this; SLEPT lets only the first
        // through.
        if (!s.once(SLEPT)) return;
        BlockPos nest = s.place("bed_nest");
        // Within 2.5 blocks she is snapped onto the nest; farther away she sleeps where she is.
        if (nest != null && c.position().distanceTo(Vec3.atBottomCenterOf(nest)) < 2.5) {
            // Close enough: put her exactly on the nest.
            Vec3 at = Vec3.atBottomCenterOf(nest);
            c.teleportTo(at.x, at.y, at.z);
        }
        c.hold("bednest", PodkidyshEntity.Mode.STAY);
        Care.oneShotThenLoop(server, c, "sleep_in", "sleep");
        // The sleep lasts at least 120 ticks, whatever SLEEP_SECONDS converts to.
        s.setTimer(SLEEP_UNTIL, Story.now(server) + Math.max(120, StoryDirector.T(SLEEP_SECONDS)));
        // The hold lapses some slack after the sleep is due to end.
        c.hold("bednest", c.mode(), s.timer(SLEEP_UNTIL) + 300L);
        Story.probe("bednest_sleep", c.blockPosition().toShortString());
    }

    /** While she sleeps in the nest: wake her when the time is up. */
    static void sleepTick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        long until = s.timer(SLEEP_UNTIL);
        // No sleep timer means she has not curled up yet or is already awake.
        if (until < 0) return;
        // Any release from STAY ends the sleep.
        if (c.mode() != PodkidyshEntity.Mode.STAY) {
            s.clearTimer(SLEEP_UNTIL);
            return;
        }
        if (now >= until) {
            s.clearTimer(SLEEP_UNTIL);
            Care.oneShot(server, c, "sleep_out", null);
            // After the wake-up clip, back to the favorite if still in S1.
            Scheduler.after(server, Care.clipTicks(c, "sleep_out"), () -> {
                // Checked when the clip ends, since the state may have changed meanwhile.
                if (c.isAlive() && s.state == StoryState.S1)
                    c.release("bednest", s.favorite);
            });
            return;
        }
        // A soft trill every three seconds.
        if ((now / 20) % 3 == 0)
            ModSounds.at((ServerLevel) c.level(), Care.mouth(c), ModSounds.TRILL, 0.5f, 0.8f);
    }

    /** Command: makes the ask now while the creature is at stage 1 and no
     * nest is laid. Returns whether the ask was made. */
    static boolean now(MinecraftServer server, StorySession s) {
        PodkidyshEntity c = Story.creature(server, s);
        if (c == null || c.stage() != 1 || s.has(DONE)) return false;
        // Clearing ASKED restarts the ask with a new addressee, anchors, baseline and count.
        // Unlike the scheduled ask, no NEST beat is begun here.
        s.flags.remove(ASKED);
        ask(server, s, Story.now(server), c);
        return true;
    }

}
