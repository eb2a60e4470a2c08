package me.c356.weraisedamonster.story;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Window scene: when a parent sits in a closed room behind a door, the creature goes outside,
 * knocks and waits up to 3 minutes for a window (new glass or a freshly opened hole in the wall).
 * Once a window is found it goes to the outside of it, presses against it and looks in for a while.
 * Trace probes: window_ask / window_made / window_none / window_watch / window_face_spot / window_stump.
 */
public final class HomeWindow {
    static final String ACTIVE = "window_active";
    static final String DONE = "window_done";
    static final String SINCE = "window_since";
    static final String KNOCK = "window_knock";
    static final String WATCH_UNTIL = "window_watch_until";
    static final String WHO = "window_who";

    static final long ASK_SECONDS = 180L;
    static final long KNOCK_SECONDS = 20L;
    static final int MAX_CELLS = 400;   // beyond that it's not "a room"
    static final int MAX_RADIUS = 10;   // horizontal reach of the flood fill from the player's feet
    /**
     * The room lives only in this static field, not in the session, so it is lost on reload;
     * asking() then drops ACTIVE without setting DONE, which lets the scene start over later.
     */
    private static Room room;
    static final String STUMP = "window_stump";
    static final String STUMP_KIND = "window_stump_kind";

    /** Closed room: floor {@code cells} + {@code walls} (boundary block -> outward direction).
     *  {@code glassBefore} -- glass that was already in the walls when the ask began,
     *  {@code solidBefore} -- wall blocks that were solid back then (to catch a newly opened hole). */
    record Room(Set<BlockPos> cells, Map<BlockPos, Direction> walls,
                        Set<BlockPos> glassBefore, Set<BlockPos> solidBefore) {}

    private HomeWindow() {}

    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // Stump cleanup runs before the early returns so a leftover stump is still removed once
        // the scene is DONE or the creature is gone.
        if (now % 20L == 0L) stumpAway(server, s, c);
        if (now % 20L != 0L || s.has(DONE) || c == null) return;
        if (c.stage() < 2 || !Care.cares(s)) return;

        ServerLevel level = Story.level(server);
        if (s.has(ACTIVE)) {
            asking(server, s, now, c);
            return;
        }
        // to start: the creature must be free and not hidden, a parent must be in a closed room nearby
        if (c.hasFlag(PodkidyshEntity.FLAG_HIDDEN) || !Egg.free(s, c, now)) return;
        for (ServerPlayer p : Story.onlineParents(server, s)) {
            if (p.level() != level || p.isSpectator()) continue;
            Room r = room(level, p.blockPosition());
            // She must be outside the parent's room for the scene to start.
            if (r == null || r.cells().contains(c.blockPosition())) continue;
            if (c.position().distanceTo(p.position()) > 24) continue;            // "by your side", not across the farm
            if (!closedDoor(level, r)) continue;                                  // only behind a closed door
            // only near home (pantry radius)
            if (p.position().distanceTo(Vec3.atCenterOf(Story.home(server, s))) > Pantry.radius()) continue;
            // This returns rather than continues: if the beat is not ready, no other parent is
            // tried this tick.
            if (!Beats.ready(server, s, now, Beat.WINDOW)) return;
            start(server, s, now, c, p, r);
            Beats.began(s, Beat.WINDOW, now);
            return;
        }
    }

    /** Diagnostic: why the window scene does not start right now. */
    public static String whyNot(MinecraftServer server) {
        StorySession s = StorySession.get(server);
        PodkidyshEntity c = Story.creature(server, s);
        long now = Story.now(server);
        // These checks follow tick's order; keep them in step.
        if (s.has(DONE) || c == null || c.stage() < 2 || !Care.cares(s)) return "done/creature/stage/cares";
        if (s.has(ACTIVE)) return "active";
        if (c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) return "hidden";
        if (!Egg.free(s, c, now)) {
            return "busy: scene=" + Care.inScene(s, c) + " oneShot=" + Care.oneShotPlaying(c, now)
                + " story=" + Care.storyAction(c, now) + " order=" + Orders.current(s)
                + " beg=" + s.timer("hunger_beg") + " action=" + c.action() + " owner=" + c.sceneOwner();
        }
        ServerLevel level = Story.level(server);
        StringBuilder out = new StringBuilder();
        for (ServerPlayer p : Story.onlineParents(server, s)) {
            Room r = room(level, p.blockPosition());
            out.append(p.getGameProfile().name()).append(": room=")
                .append(r == null ? "none" : String.valueOf(r.cells().size()))
                .append(" inside=").append(r != null && r.cells().contains(c.blockPosition()))
                .append(" dist=").append(Math.round(c.position().distanceTo(p.position())))
                .append(" closedDoor=").append(r != null && closedDoor(level, r))
                .append(" home=").append(Math.round(p.position().distanceTo(Vec3.atCenterOf(Story.home(server, s)))))
                .append("/").append(Math.round(Pantry.radius())).append("; ");
        }
        return out.toString();
    }

    /** True if any door next to the room's floor is closed. */
    static boolean closedDoor(ServerLevel level, Room r) {
        for (BlockPos c : r.cells()) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos w = c.relative(d);
                BlockState st = level.getBlockState(w);
                // Only doors at floor-cell level are checked; any DoorBlock counts.
                if (st.getBlock() instanceof DoorBlock door && !door.isOpen(st)) return true;
            }
        }
        return false;
    }

    static void start(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, ServerPlayer p, Room r) {
        room = r;
        s.once(ACTIVE);
        s.setTimer(SINCE, now);
        s.ref(WHO, p.getUUID());
        // She is on the OUTSIDE of the nearest wall.
        BlockPos wall = nearestWall(r, c.blockPosition());
        if (wall != null) {
            Vec3 out = outsideOf(Story.level(server), wall, r.walls().get(wall));
            // move only while nobody is watching
            if (out != null && Sight.unseen(Story.watchers(server), c.getBoundingBox())) {
                c.teleportTo(out.x, out.y, out.z);
            }
        }
        knock(server, s, now, c, p);
        Fx.say(c, "s2_window", s.participant(p.getUUID()));
        Tension.sceneStarted(s, now);
        Story.probe("window_ask", p.getGameProfile().name() + " cells=" + r.cells().size()
            + " walls=" + r.walls().size());
    }

    /** Three knocks from the outside, then schedules the next knock. */
    static void knock(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, ServerPlayer p) {
        ServerLevel level = Story.level(server);
        // The knock position is fixed now; all three knocks sound there even if she moves.
        Vec3 at = c.position().add(0.0, 1.0, 0.0);
        for (int i = 0; i < 3; i++) {
            // Pitches 1.15, 1.20, 1.25 at 0, 6 and 12 ticks.
            float pitch = 1.15F + i * 0.05F;
            Scheduler.after(server, i * 6L, () -> ModSounds.at(
                level, at, ModSounds.KNOCK, 1.2F, pitch));
        }
        s.setTimer(KNOCK, now + StoryDirector.T(KNOCK_SECONDS));
    }

    /** Periodic while asking: looks for a made window, times out, or knocks again. */
    static void asking(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        ServerLevel level = Story.level(server);
        if (s.timer(WATCH_UNTIL) >= 0L) return;   // already watching
        Room r = room;
        if (r == null) { s.flags.remove(ACTIVE); s.setDirty(); return; }   // room lost (e.g. after a reload) -- drop the ask
        BlockPos made = madeWindow(level, r);
        if (made != null) {
            found(server, s, now, c, made, r.walls().get(made), "made");
            return;
        }
        if (now - s.timer(SINCE) >= StoryDirector.T(ASK_SECONDS)) {
            // time is up: fall back to glass that was already there
            BlockPos old = r.glassBefore().isEmpty() ? null : r.glassBefore().iterator().next();
            // found() marks DONE even when the window has no standing spot outside; then the scene
            // ends without any visit.
            if (old != null) found(server, s, now, c, old, r.walls().get(old), "existing");
            else {
                s.once(DONE);
                s.flags.remove(ACTIVE);
                room = null;
                Story.probe("window_none", "no window in 3 min");
            }
            return;
        }
        ServerPlayer p = Story.player(server, s.ref(WHO));
        // With the parent offline there is no knock, but the timeout above still runs.
        if (p != null && s.due(KNOCK, now) && !Care.busy(s, c, now)) knock(server, s, now, c, p);
    }

    /**
     * Window made in the wall: either NEW glass or a formerly solid wall block that is now open
     * (and not a door), with a place to stand outside. {@code null} -- none made yet.
     */
    static BlockPos madeWindow(ServerLevel level, Room r) {
        for (Map.Entry<BlockPos, Direction> e : r.walls().entrySet()) {
            BlockPos w = e.getKey();
            if (!level.isLoaded(w)) continue;
            BlockState st = level.getBlockState(w);
            boolean glass = glass(st) && !r.glassBefore().contains(w);   // brand NEW glass
            // an open door in the wall must not count as a hole
            boolean hole = r.solidBefore().contains(w) && st.getCollisionShape(level, w).isEmpty()
                && !(st.getBlock() instanceof DoorBlock);                // solid-before, now a gap
            if (!(glass || hole)) continue;
            if (outsideOf(level, w, e.getValue()) == null) continue;     // nowhere to stand outside
            return w;
        }
        return null;
    }

    /** glass = block id containing "glass". */
    static boolean glass(BlockState st) {
        // Any block whose id path contains "glass", in any namespace, so panes and tinted glass
        // count.
        return BuiltInRegistries.BLOCK.getKey(st.getBlock()).getPath().contains("glass");
    }

    static void found(MinecraftServer server, StorySession s, long now, PodkidyshEntity c,
                      BlockPos window, Direction out, String how) {
        ServerLevel level = Story.level(server);
        // DONE is set before she moves, so the scene never repeats, even if she never reaches the
        // window.
        s.place("home_window", window);
        s.once(DONE);
        s.flags.remove(ACTIVE);
        room = null;
        Vec3 stand = outsideOf(level, window, out);
        Story.probe("window_made", how + " " + window.toShortString());
        if (stand == null || c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) return;
        // go to the outside of the window and press against it on arrival
        c.goTo("window", stand, 1.1, arrived ->
            pressAgainst(server, s, arrived, window, out));
        // if she hasn't arrived after 8 seconds -- teleport there
        Scheduler.after(server, 160L, () -> {
            if (!c.isAlive() || c.mode() != PodkidyshEntity.Mode.GOTO || s.timer(WATCH_UNTIL) >= 0L) return;
            c.teleportTo(stand.x, stand.y, stand.z);
            pressAgainst(server, s, c, window, out);
        });
    }

    /**
     * Point where the body stands against the window: just outside the wall face along {@code out}
     * (half the body width off, so it isn't embedded in the wall), Y so the eyes are at the middle of
     * the window block, but not below {@code stand}.
     */
    static Vec3 faceSpot(PodkidyshEntity c, BlockPos window, Direction out, Vec3 stand) {
        double eye = c.getEyeHeight();
        double gap = c.getBbWidth() * 0.5 + 0.05;   // keep the body out of the wall
        // The face is half a block from the block center along out. Example: window x=10, out
        // EAST: center 10.5, face 11.0, and with width 0.6 the gap is 0.35, so x = 11.35.
        Vec3 wallFace = Vec3.atCenterOf(window).add(out.getStepX() * 0.5, 0.0, out.getStepZ() * 0.5);
        double x = wallFace.x + out.getStepX() * gap;
        double z = wallFace.z + out.getStepZ() * gap;
        // Example: window y=65, eye 1.6: want = 63.9; standing at 63.0 gives y 63.9, so the eyes
        // are at 65.5.
        double want = window.getY() + 0.5 - eye;   // eyes at the middle of the window block
        double y = Math.max(stand.y, want);   // not lower than where she stands
        return new Vec3(x, y, z);
    }

    static void pressAgainst(MinecraftServer server, StorySession s, PodkidyshEntity c, BlockPos window, Direction out) {
        // Both the arrival callback and the 8-second fallback in found() can call this; once
        // WATCH_UNTIL is set, the second call does nothing.
        if (s.timer(WATCH_UNTIL) >= 0L) return;   // re-entrancy: already watching
        c.hold("window", PodkidyshEntity.Mode.STAY);
        Vec3 spot = faceSpot(c, window, out, c.position());
        // Eyes too low? -- try a stump under the feet; if she still floats, gravity is turned off to hang there.
        if (spot.y > c.getY() + 0.05) spot = stump(server, s, c, window, out, spot);
        // Gravity is turned off only if she would still float both above her feet and above the
        // ground under the spot; the 0.05 absorbs rounding.
        boolean cling = spot.y > c.getY() + 0.05 && spot.y > groundUnder(c, spot) + 0.05;
        c.setNoGravity(cling);
        c.teleportTo(spot.x, spot.y, spot.z);
        // Zero the velocity after the teleport so she doesn't drift off the spot.
        c.setDeltaMovement(Vec3.ZERO);
        // face the window and look at its center
        Vec3 w = Vec3.atCenterOf(window);
        float yaw = (float) Story.yawTo(c.getX(), c.getZ(), w.x, w.z);
        c.setYRot(yaw);
        c.setYBodyRot(yaw);
        c.setYHeadRot(yaw);
        c.setFlag(PodkidyshEntity.FLAG_FACE, true);
        c.getLookControl().setLookAt(w.x, w.y, w.z);
        c.playAction(c.stage() >= 4 ? "watch" : "stare", true);
        long now = Story.now(server);
        // At least 120 ticks (6 s at 20 ticks per second), whatever T returns.
        s.setTimer(WATCH_UNTIL, now + Math.max(120L, StoryDirector.T(20.0)));
        // keep the hold for the whole watch
        c.hold("window", c.mode(), s.timer(WATCH_UNTIL) + 200L);
        Story.probe("window_watch", window.toShortString());
        Story.probe("window_face_spot", String.format(Locale.ROOT, "eye %.2f window %d..%d cling=%b",
            c.getEyeY(), window.getY(), window.getY() + 1, cling));
        // end of the watch: release the pose and the hold
        Scheduler.after(server, Math.max(120L, StoryDirector.T(20.0)), () -> {
            // Clearing the timer lets stumpAway remove the stump and lets pressAgainst run again.
            s.clearTimer(WATCH_UNTIL);
            c.setFlag(PodkidyshEntity.FLAG_FACE, false);
            c.setNoGravity(false);
            // Release only if this scene still owns her, so a scene that took her over is not cut
            // short.
            if (c.isAlive() && "window".equals(c.sceneOwner())) {
                c.clearAction();
                c.release("window", s.favorite);
            }
        });
    }

    /**
     * Puts an oak slab (lift 0.5) or log (lift 1) under her feet, whichever brings the eyes closest to
     * the middle of the window without going above its top, if the cell is free, dry, outside the house,
     * on sturdy ground, and she fits on top.
     *
     * @return the point on top of the stump, or {@code spot} unchanged if none was placed
     */
    static Vec3 stump(MinecraftServer server, StorySession s, PodkidyshEntity c,
                      BlockPos window, Direction out, Vec3 spot) {
        ServerLevel level = (ServerLevel) c.level();
        // The +0.01 keeps a feet Y that is a hair below a block top from picking the cell
        // underneath.
        BlockPos cell = BlockPos.containing(spot.x, c.getY() + 0.01, spot.z);   // the cell she stands in
        BlockState was = level.getBlockState(cell);
        if (!was.canBeReplaced() || !level.getFluidState(cell).isEmpty()
            || House.inside(server, cell)                                        // never in the house
            || !level.getBlockState(cell.below()).isFaceSturdy(level, cell.below(), Direction.UP)) return spot;
        double eye = c.getEyeHeight();
        double mid = window.getY() + 0.5;
        double floor = cell.getY();
        double best = Double.MAX_VALUE;
        double lift = 0.0;
        for (double l : new double[]{0.5, 1.0}) {
            double e = floor + l + eye;                                     // eye height after climbing
            // Example: floor 63, eye 1.6, window y=65, mid 65.5: the slab gives eyes at 65.1 (off
            // by 0.4), the log gives 65.6 (off by 0.1), so the log wins; both stay at or below the
            // top, 66.
            if (e > window.getY() + 1) continue;                            // not above the window
            if (!level.noCollision(c,
                c.getDimensions(c.getPose()).makeBoundingBox(spot.x, floor + l, spot.z))) continue;
            if (Math.abs(e - mid) < best) { best = Math.abs(e - mid); lift = l; }
        }
        // Zero lift means neither height fit under the window top or left room for the body.
        if (lift == 0.0) return spot;
        BlockState block = lift >= 1.0 ? Blocks.OAK_LOG.defaultBlockState()
            : Blocks.OAK_SLAB.defaultBlockState();
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(cell, block, Block.UPDATE_ALL);
        level.playSound(null, cell, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 0.8F, 0.9F);
        s.place(STUMP, cell);
        // The kind is stored as 1 for log and 0 for slab; stumpAway uses it to check that the
        // block is still ours.
        s.setTimer(STUMP_KIND, lift >= 1.0 ? 1L : 0L);
        Story.probe("window_stump", (lift >= 1.0 ? "log " : "slab ") + cell.toShortString());
        return new Vec3(spot.x, floor + lift, spot.z);
    }

    /** Y of the top of the collision shape under the point; the block's Y if it has none. */
    static double groundUnder(PodkidyshEntity c, Vec3 at) {
        // The -0.01 samples the block the point rests on, not the one it stands in.
        BlockPos p = BlockPos.containing(at.x, at.y - 0.01, at.z);
        VoxelShape shape = c.level().getBlockState(p)
            .getCollisionShape(c.level(), p);
        // max(Y) is relative to the block, e.g. a bottom slab gives p.getY() + 0.5.
        return shape.isEmpty() ? p.getY() : p.getY() + shape.max(Direction.Axis.Y);
    }

    /**
     * Removes our stump once the watch is over, she isn't standing on it and nobody sees it.
     * If the block is no longer our kind, only forgets it (never removes someone else's block).
     */
    static void stumpAway(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        BlockPos cell = s.place(STUMP);
        if (cell == null || s.timer(WATCH_UNTIL) >= 0L) return;
        ServerLevel level = Story.level(server);
        // An unloaded cell keeps its memory; the next pass retries.
        if (!level.isLoaded(cell)) return;
        BlockState st = level.getBlockState(cell);
        boolean ours = s.timer(STUMP_KIND) == 1L
            ? st.is(Blocks.OAK_LOG) : st.is(Blocks.OAK_SLAB);
        if (!ours) { s.places.remove(STUMP); return; }   // not ours any more
        // The 0.3 margin also keeps a stump she is standing next to.
        if (c != null && c.getBoundingBox().inflate(0.3).intersects(new AABB(cell))) return;   // she is on it
        AABB near = new AABB(cell);
        if (!Sight.unseen(Story.watchers(server), near)) return;
        level.setBlock(cell, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        s.places.remove(STUMP);
        Story.probe("window_stump", "away " + cell.toShortString());
    }

    /** Standing cell on the OUTSIDE of the wall: 2 free blocks with solid ground below, at the wall's
     * level or up to 2 lower. {@code null} if there is none. */
    static Vec3 outsideOf(ServerLevel level, BlockPos wall, Direction out) {
        if (out == null) return null;
        BlockPos o = wall.relative(out);
        // Tried from the wall's level downwards, so the highest free spot wins.
        for (int dy = 0; dy >= -2; dy--) {
            BlockPos feet = new BlockPos(o.getX(), wall.getY() + dy, o.getZ());
            if (level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                && !level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()) {
                return Vec3.atBottomCenterOf(feet);
            }
        }
        return null;
    }

    /** Wall block of the room nearest to where she is. */
    static BlockPos nearestWall(Room r, BlockPos from) {
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        for (BlockPos w : r.walls().keySet()) {
            double d = w.distSqr(from);
            if (d < bd) { bd = d; best = w; }
        }
        return best;
    }

    /** Closed room around the cell: flood fill of floor cells plus their wall blocks.
     *  Not a room if any cell sees the sky or the fill grows past {@link #MAX_CELLS}. */
    static Room room(ServerLevel level, BlockPos feet) {
        if (!StationVisit.roomCell(level, feet) || level.canSeeSky(feet.above())) return null;
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        Set<BlockPos> cells = new HashSet<>();
        q.add(feet.immutable());
        cells.add(feet.immutable());
        while (!q.isEmpty()) {
            BlockPos c = q.poll();
            // Size is checked as cells are taken off the queue; a fill clipped by MAX_RADIUS is
            // not rejected, only one over MAX_CELLS or one that reaches the sky.
            if (cells.size() > MAX_CELLS || level.canSeeSky(c.above())) return null;   // floodfill escaped
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // dy -1..1 lets the fill follow one-block steps up and down.
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos n = c.relative(d).above(dy);
                    if (Math.abs(n.getX() - feet.getX()) > MAX_RADIUS
                        || Math.abs(n.getZ() - feet.getZ()) > MAX_RADIUS) continue;   // outside the search radius
                    if (cells.contains(n) || !StationVisit.roomCell(level, n)) continue;
                    cells.add(n.immutable());
                    q.add(n.immutable());
                }
            }
        }
        Map<BlockPos, Direction> walls = new HashMap<>();
        Set<BlockPos> glass = new HashSet<>();
        Set<BlockPos> solid = new HashSet<>();
        for (BlockPos c : cells) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                for (int dy = 0; dy <= 1; dy++) {   // wall = cell level + one above
                    BlockPos w = c.relative(d).above(dy);
                    // Skip positions that are floor cells or the head space of a cell one step
                    // lower.
                    if (cells.contains(w) || cells.contains(w.below())) continue;   // inner cell
                    BlockState st = level.getBlockState(w);
                    // Doors and blocks without collision never enter walls or solidBefore, so a
                    // gap that is already open cannot later count as a new hole.
                    if (st.getBlock() instanceof DoorBlock || st.getCollisionShape(level, w).isEmpty())
                        continue;   // door is a way in, not a wall
                    walls.put(w.immutable(), d);
                    solid.add(w.immutable());
                    if (glass(st)) glass.add(w.immutable());
                }
            }
        }
        // No walls means no room.
        return walls.isEmpty() ? null : new Room(cells, walls, glass, solid);
    }

    /** Forgets the remembered room. */
    public static void clear() { room = null; }

    /** One-line state summary. */
    static String describe(StorySession s) {
        BlockPos w = s.place("home_window");
        return String.format(Locale.ROOT, "active=%b done=%b window=%s",
            s.has(ACTIVE), s.has(DONE), w == null ? "-" : w.toShortString());
    }
}
