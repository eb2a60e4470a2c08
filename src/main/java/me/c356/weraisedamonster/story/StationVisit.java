package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.structure.Station;
import me.c356.weraisedamonster.structure.StationTemplate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The old home: she leads mama out along a heading, a hut is built
 * where nobody watches, and at the cage the scene begins.
 */
final class StationVisit {
    static final String GUIDE = "station_guide";
    static final String FORCE = "station_guide_force";
    static final String YAW = "station_guide_yaw";
    static final String SINCE = "station_guide_since";
    static final String SEARCH = "station_search";
    static final String CAGE_FRONT = "station_cage_front";
    static final String SCENE = "station_cage_scene";
    static final String TASTY = "station_tasty";
    static final String SKIPPED = "station_skipped";
    static final String HOUSE_A = "station_house_a";
    static final String HOUSE_B = "station_house_b";
    static final String BOX_A = "station_box_a";
    static final String BOX_B = "station_box_b";

    static final int SEARCH_MIN_SECONDS = 60;
    static final int LAST_RESORT_SPAN = 8;
    /** Site tries per scan. */
    static final int MAX_TRIES = 48;
    // The search band in distance from mama for a normal search.
    static final int MIN = 64;
    static final int MAX = 112;
    /** After this long the search looks beyond the view distance. */
    static final int FAR_AFTER_SECONDS = 15;
    static final int FAR_CAP = 260;
    /** mama reaches the cage when she is this close to it. */
    static final double AT_CAGE = 4.0;
    static final String PEEP = "station_peep";
    static final int PEEP_SECONDS = 4;
    // The guide waits for mama again this long after the seek leg.
    static final int AFTER_SEEK_SECONDS = 30;
    static final String AFTER_SEEK = "station_guide_after_seek";
    /** Points on the view ring around each watcher and the home. */
    static final int VIEW_RING = 6;
    /** Radius of the view ring. */
    static final double VIEW_RADIUS = 12;

    private StationVisit() {}

    static long T(double seconds) {
        return StoryDirector.T(seconds);
    }

    /** The footprint size of the active template. */
    static int size(MinecraftServer server) {
        return StationTemplate.siteSize(StationTemplate.info(server));
    }

    /** The build height; the code hut is 6 tall. */
    static int height(MinecraftServer server, boolean codeHut) {
        return codeHut ? 6 : StationTemplate.siteHeight(StationTemplate.info(server));
    }

    /** Finds a site along a heading for a footprint size. */
    interface Finder { BlockPos find(float yaw, int size); }

    record Pick(BlockPos site, boolean codeHut, float yaw) {}

    /**
     * The site ladder: the primary heading first, then (last resort
     * only) the other headings, then the small code hut at every
     * heading.
     */
    static Pick pickSite(float primary, float[] more, boolean lastResort, int size, Finder f) {
        BlockPos site = f.find(primary, size);
        if (site != null) return new Pick(site, false, primary);
        if (!lastResort) return null;
        List<Float> dirs = new ArrayList<>();
        dirs.add(primary);
        for (float d : more) {
            boolean dup = false;
            // Headings within 1 degree of one already listed are dropped. wrapDegrees makes 359.5
            // and -0.3 differ by 0.2, so they count as the same heading.
            for (float e : dirs) dup |= Math.abs(net.minecraft.util.Mth.wrapDegrees(d - e)) < 1f;
            if (!dup) dirs.add(d);
        }
        // Index 0 is the primary heading, already tried above.
        for (int i = 1; i < dirs.size(); i++) {
            site = f.find(dirs.get(i), size);
            if (site != null) return new Pick(site, false, dirs.get(i));
        }
        // The code hut, when it is smaller than the template footprint
        if (11 < size) for (float d : dirs) {
            site = f.find(d, 11);
            if (site != null) return new Pick(site, true, d);
        }
        return null;
    }

    /** True while she leads toward the home on her own. */
    static boolean leading(StorySession s) {
        return s.has(GUIDE) && !s.has("station_visited");
    }

    /**
     * Calls mama: she looks at her and chirps, at most every
     * PEEP_SECONDS.
     */
    static void peep(MinecraftServer server, StorySession s, long now, PodkidyshEntity c,
                     ServerPlayer mama) {
        if (s.timer(PEEP) > now) return;
        // 4 * 20 ticks matches PEEP_SECONDS.
        s.setTimer(PEEP, now + 4 * 20L);
        ServerLevel level = (ServerLevel) c.level();
        c.getLookControl().setLookAt(mama, 30, 30);
        if (!Care.oneShotPlaying(c, now)) Care.oneShot(server, c, "guide", null);
        for (int i = 0; i < 3; i++) {
            float pitch = 1.3f + 0.12f * i;
            // Three chirps at 0, 6 and 12 ticks, with pitch rising 1.30, 1.42, 1.54. A body that
            // has died by then stays silent.
            Scheduler.after(server, i * 6L, () -> {
                if (c.isAlive()) ModSounds.at(level, Care.mouth(c), ModSounds.CHIRP, 1.5f, pitch);
            });
        }
        Story.probe("guide_peep", String.format(Locale.ROOT,
                "d=%.1f mode=%s", c.distanceTo(mama), c.mode()));
    }

    /** The guide call, the guide leg, the site search, the cage. */
    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // Until the cage scene's steps begin, keep her facing the cage
        if (c != null && s.has(SCENE) && StationScenes.step(s) == null
                && !s.has("station_visited") && s.place("station_cage") != null) faceCage(c, s.place("station_cage"));
        // Everything below runs once per second and stops for good once the home is visited or
        // skipped.
        if (now % 20 != 0 || c == null || c.hasFlag(PodkidyshEntity.FLAG_HIDDEN) || s.has("station_visited")) return;
        ServerLevel level = Story.level(server);
        ServerPlayer mama = Story.mama(server, s, c.position());
        if (mama == null || mama.level() != level) return;
        // The scene takes priority over the station branch. Once SCENE is set, atStation no longer
        // runs.
        if (s.has(SCENE)) {
            if (StationScenes.step(s) == null && s.due(TASTY, now)) StationScenes.begin(server, s, now);
            StationScenes.tick(server, s, now, c, mama);
            return;
        }
        if (s.place("station") != null) {
            if (s.has(GUIDE)) Trail.tick(server, s, c, mama, yaw(s));
            atStation(server, s, now, c, mama);
            return;
        }
        if (!s.has(GUIDE)) {
            maybeCall(server, s, now, c, mama);
        } else {
            Trail.tick(server, s, c, mama, yaw(s));
            search(server, s, now, c, mama);
            if (c.guideWaiting()) peep(server, s, now, c, mama);
        }
    }

    /** Arms the guide timer if it is not armed yet. */
    static void scheduleGuide(StorySession s, long now) {
        // A negative timer means it is not armed. An armed timer is left as it is.
        if (s.timer(GUIDE) < 0) s.setTimer(GUIDE, now + T(MonsterConfig.get().stationGuideAfterSeconds));
    }

    /**
     * Starts the guide by day once the first night is over; after the
     * seek the call waits another AFTER_SEEK_SECONDS. Force skips the
     * waiting.
     */
    static void maybeCall(MinecraftServer server, StorySession s, long now, PodkidyshEntity c,
                          ServerPlayer mama) {
        boolean force = s.has(FORCE);
        if (!force && s.has("s2_seek_active")) return;
        if (!force && s.has("night1_done") && !s.has("s2_collar_given")) return; // the collar comes first
        // This push of the guide timer happens before the day check, so the after-seek delay also
        // runs at night.
        if (s.has("s2_seek_done") && s.once(AFTER_SEEK)) {
            s.setTimer(GUIDE, now + T(AFTER_SEEK_SECONDS));
        }
        // Only by day, after the first night
        if (!force && (!s.has("night1_done") || !StoryTime.isDay(Story.level(server)))) return;
        long due = s.timer(GUIDE);
        // Without force, the first daytime pass only arms the timer, so the call comes at the
        // earliest one full delay later.
        if (due < 0 && !force) {
            s.setTimer(GUIDE, now + T(MonsterConfig.get().stationGuideAfterSeconds));
            return;
        }
        // mama must be within 16 blocks, and the call also waits while the body is busy.
        if ((force || now >= due) && !Care.busy(s, c, now) && c.distanceTo(mama) <= 16
                && (force || Beats.ready(server, s, now, Beat.STATION))) {
            s.once(GUIDE);
            Beats.began(s, Beat.STATION, now);
            // The heading as 0..359.99 degrees, stored in hundredths
            float yaw = Math.floorMod(Math.round(mama.getYRot() * 100), 36000) / 100f;
            // It is stored as whole hundredths in a timer slot and read back by yaw(); 270.0 is
            // kept as 27000.
            s.setTimer(YAW, Math.round(yaw * 100));
            s.setTimer(SINCE, now);
            // The first site scan runs 40 ticks after the call.
            s.setTimer(SEARCH, now + 40);
            Trail.start(s, mama.blockPosition());
            Care.oneShot(server, c, "guide", null);
            Fx.say(c, "s2_guide", s.participant(mama.getUUID()));
            lead(s, c, mama);
            Story.probe(GUIDE, String.format(Locale.ROOT,
                    "yaw=%.1f from=%.1f,%.1f", yaw, mama.getX(), mama.getZ()));
            WeRaisedAMonsterMod.LOGGER.info("Story: guide to the old home, heading {}", yaw);
        }
    }

    /** The guide heading in degrees. */
    static float yaw(StorySession s) {
        return s.timer(YAW) / 100f;
    }

    /** Leads the body one stop forward, anchored on mama. */
    static void lead(StorySession s, PodkidyshEntity c, ServerPlayer mama) {
        lead(s, c, mama, mama.position(), MAX);
    }

    /**
     * One stop ahead from `from` along the heading. Every finished leg
     * while no home stands opens a fresh one, 30 blocks on.
     */
    static void lead(StorySession s, PodkidyshEntity c, ServerPlayer mama, Vec3 from, double dist) {
        double[] d = Story.dir(yaw(s));
        BlockPos g = Story.ground((ServerLevel) c.level(), from.x + d[0] * dist, from.z + d[1] * dist);
        // Each finished leg chains a new one 30 blocks on from where the body stands, only while
        // no home is placed and she is still in GUIDE mode.
        c.guide(Story.center(g), mama.getUUID(), x -> {
            ServerPlayer m = x.followPlayer();
            if (m != null && s.place("station") == null && x.mode() == PodkidyshEntity.Mode.GUIDE) {
                lead(s, x, m, x.position(), 30);
            }
        });
    }

    /** Every 40 ticks the guide looks for a hidden site ahead; in the
     * last resort it tries every heading, then the code hut, and at
     * the end gives the home up. */
    static void search(MinecraftServer server, StorySession s, long now, PodkidyshEntity c,
                       ServerPlayer mama) {
        // A follower mid-search is sent back onto the lead
        if (c.mode() == PodkidyshEntity.Mode.FOLLOW && !Care.inScene(s, c)) lead(s, c, mama);
        if (!s.due(SEARCH, now)) return;
        s.setTimer(SEARCH, now + 40);
        ServerLevel level = Story.level(server);
        List<ServerPlayer> watchers = Story.watchers(server);
        long since = now - s.timer(SINCE);
        // The fallback is never below 1200 ticks, so the last resort starts at the earliest after
        // 2400 ticks of guiding.
        long fallback = Math.max(T(MonsterConfig.get().unseenFallbackSeconds), 20 * 60);
        boolean behind = false;
        boolean stuck = since >= (long) 2 * fallback;
        // After 300 ticks the band moves just past the view distance, where chunks are loaded by
        // loadAhead.
        boolean far = since >= FAR_AFTER_SECONDS * 20L;
        float yaw = yaw(s);
        List<BlockPos> homes = homes(server, s);
        int height = height(server, false);
        List<Vec3> views = viewpoints(server, s, level, watchers);
        Predicate<BlockPos> hidden =
                p -> concealed(level, watchers, views, p, size(server), height);
        SiteFinder.Rules rules = stuck
                ? new SiteFinder.Rules(LAST_RESORT_SPAN, true, null, MAX_TRIES, homes, hidden)
                : new SiteFinder.Rules(4, false, failed(s), MAX_TRIES, homes, hidden);
        // Example: view distance 10 and a size of 21 give 12 * 16 + 10 + 8 = 210. A view distance
        // of 14 or more reaches the 260 cap.
        int farDist = farDistance(server, mama);
        if (far) loadAhead(level, mama.position(), yaw, farDist);
        // Far: just past the view distance; otherwise the normal band
        Finder finder = far
                ? (d, sz) -> SiteFinder.ahead(level, mama.position(), d,
                farDist - 8, farDist + 24, sz, watchers, rules)
                : (d, sz) -> SiteFinder.ahead(level, mama.position(),
                d, MIN, MAX, sz, watchers, rules);
        // Normal search: the heading only
        if (!stuck) {
            // A normal scan restarts the last-resort sequence from its first heading.
            lastTry = 0;
            Pick pick = pickSite(yaw, new float[0], false, size(server), finder);
            if (pick != null) build(server, s, now, c, mama, pick.site(), behind, false, pick.yaw());
            return;
        }
        // Last resort: every heading, behind mama last; two tries per
        // scan, the code hut after all template tries.
        float[] dirs = {yaw, yaw(s), yaw(s) + 45, yaw(s) - 45, yaw(s) + 90, yaw(s) - 90,
                yaw(s) + 135, yaw(s) - 135, mama.getYRot() + 180};
        int size = size(server);
        boolean codeTries = 11 < size; // the code hut is only worth trying when smaller
        // Each heading gets one template try and, when the code hut is smaller, one code-hut try.
        // With 9 headings that is 18 tries at 2 per scan, so 9 scans 40 ticks apart before the
        // home is given up.
        int total = codeTries ? 2 * dirs.length : dirs.length;
        for (int k = 0; k < 2; k++) {
            if (lastTry >= total) {
                lastTry = 0;
                skipStation(server, s, now, c, mama, "no site");
                return;
            }
            int i = lastTry++;
            // Indices past the heading list repeat the same headings with the 11-wide code hut.
            boolean code = i >= dirs.length;
            float d = dirs[i % dirs.length];
            BlockPos site = finder.find(d, code ? 11 : size);
            if (site != null) {
                lastTry = 0;
                build(server, s, now, c, mama, site, behind, code, d);
                return;
            }
        }
    }

    /**
     * Last-resort progress through the heading and code-hut tries. It is static, so every session
     * on the server shares one index. It is reset on a normal scan, on a build and on giving up.
     */
    private static int lastTry;

    /**
     * Where somebody could be watching from: each watcher's eye, and a
     * ring of points at eye height over the ground around each watcher
     * and the home.
     */
    static List<Vec3> viewpoints(MinecraftServer server, StorySession s, ServerLevel level,
                                 List<ServerPlayer> watchers) {
        List<Vec3> out = new ArrayList<>();
        List<Vec3> centres = new ArrayList<>();
        for (ServerPlayer w : watchers) {
            if (w.level() == level) {
                out.add(w.getEyePosition());
                centres.add(w.position());
            }
        }
        BlockPos home = Story.home(server, s);
        if (home != null) centres.add(Vec3.atBottomCenterOf(home));
        for (Vec3 c : centres) for (int k = 0; k < VIEW_RING; k++) {
            // Six points 60 degrees apart at radius 12. The 1.62 is a standing player's eye height
            // above the ground block.
            double a = Math.PI * 2 * k / VIEW_RING;
            int x = (int) Math.floor(c.x + Math.cos(a) * VIEW_RADIUS);
            int z = (int) Math.floor(c.z + Math.sin(a) * VIEW_RADIUS);
            // Only loaded chunks get a ring point, so the ground lookup does not load new chunks.
            if (level.getChunkSource().hasChunk(x >> 4, z >> 4)) {
                out.add(new Vec3(x + 0.5, Story.groundY(level, x, z) + 1.62, z + 0.5));
            }
        }
        return out;
    }

    /**
     * True when nobody can see where a footprint would go: no watcher
     * tracks its chunks, or no viewpoint within FAR_CAP has a clear
     * line to any sample point of it.
     */
    static boolean concealed(ServerLevel level, List<ServerPlayer> watchers, List<Vec3> views,
                             BlockPos ground, int size, int height) {
        // Sample points sit one block outside the footprint: for size 21 at x = 100, half is 11,
        // so the corners are at x = 89 and x = 112. Top is at least 3 above ground, and the side
        // points at least 1.
        int half = size / 2 + 1;
        double top = ground.getY() + Math.max(3, height);
        // The footprint's sides are sampled at mid height too
        double mid = ground.getY() + Math.max(2, height) * 0.5;
        Vec3[] pts = {
                new Vec3(ground.getX() + 0.5, top, ground.getZ() + 0.5),
                new Vec3(ground.getX() - half, top, ground.getZ() - half),
                new Vec3(ground.getX() + half + 1, top, ground.getZ() - half),
                new Vec3(ground.getX() - half, top, ground.getZ() + half + 1),
                new Vec3(ground.getX() + half + 1, top, ground.getZ() + half + 1),
                new Vec3(ground.getX() - half, mid, ground.getZ() + 0.5),
                new Vec3(ground.getX() + half + 1, mid, ground.getZ() + 0.5),
                new Vec3(ground.getX() + 0.5, mid, ground.getZ() - half),
                new Vec3(ground.getX() + 0.5, mid, ground.getZ() + half + 1)};
        net.minecraft.server.level.ChunkMap map = level.getChunkSource().chunkMap;
        boolean tracked = false;
        for (ServerPlayer w : watchers) {
            if (w.level() != level) continue;
            // The footprint's corner chunks too, it may straddle chunk lines
            for (int[] off : new int[][]{
                    {-half, -half}, {half, -half}, {-half, half}, {half, half}, {0, 0}}) {
                tracked |= map.isChunkTracked(w, (ground.getX() + off[0]) >> 4,
                        (ground.getZ() + off[1]) >> 4);
            }
        }
        // A footprint in no chunk any watcher tracks counts as hidden without any ray casts.
        if (!tracked) return true;
        for (Vec3 eye : views) for (Vec3 p : pts) {
            if (eye.distanceTo(p) > FAR_CAP) continue;
            net.minecraft.world.level.ClipContext ray = new net.minecraft.world.level.ClipContext(eye, p,
                    net.minecraft.world.level.ClipContext.Block.VISUAL,
                    net.minecraft.world.level.ClipContext.Fluid.NONE,
                    net.minecraft.world.phys.shapes.CollisionContext.empty());
            // A single clear line from any viewpoint to any sample point makes the site visible.
            // Visual block shapes are used and fluids do not block the view.
            if (level.clip(ray).getType() == net.minecraft.world.phys.HitResult.Type.MISS) return false;
        }
        return true;
    }

    /** Past view distance plus the footprint's extent, capped. */
    static int farDistance(MinecraftServer server, ServerPlayer mama) {
        int view = server.getPlayerList().getViewDistance();
        return Math.min(FAR_CAP, (view + 2) * 16 + size(server) / 2 + 8);
    }

    /** Loads the chunks ahead at the far distance, near and deep, with
     * two tickets of radius 2. */
    static void loadAhead(ServerLevel level, Vec3 from, float yaw, int dist) {
        double[] d = Story.dir(yaw);
        // Tickets go at the far distance and 24 blocks further, the ends of the far search band.
        // Radius 2 keeps a 5 by 5 chunk area around each.
        for (int k : new int[]{0, 24}) {
            BlockPos at = BlockPos.containing(from.x + d[0] * (dist + k), from.y, from.z + d[1] * (dist + k));
            level.getChunkSource().addTicketWithRadius(net.minecraft.server.level.TicketType.PORTAL,
                    new net.minecraft.world.level.ChunkPos(at.getX() >> 4, at.getZ() >> 4), 2);
        }
    }

    /**
     * Where the guide avoids putting a hut: the home and every online
     * participant's overworld respawn point.
     */
    static List<BlockPos> homes(MinecraftServer server, StorySession s) {
        List<BlockPos> out = new ArrayList<>();
        BlockPos home = Story.home(server, s);
        if (home != null) out.add(home);
        for (Participant part : s.participants) {
            ServerPlayer p = server.getPlayerList().getPlayer(part.uuid);
            // Offline players, and players with no respawn point, add nothing. Respawn points
            // outside the overworld are skipped.
            if (p == null || p.getRespawnConfig() == null) continue;
            net.minecraft.core.GlobalPos gp = p.getRespawnConfig().respawnData().globalPos();
            if (gp.dimension() == server.overworld().dimension()) out.add(gp.pos());
        }
        return out;
    }

    /** Failed origins of the current guide run, cleared whenever a new
     * guide run starts. */
    private static final Set<Long> FAILED = new HashSet<>();
    private static long failedFor = Long.MIN_VALUE;

    /**
     * The set belongs to one guide run, keyed by the SINCE timer. Any write to SINCE, including
     * the one in hurry(), empties it on the next call.
     */
    static Set<Long> failed(StorySession s) {
        long since = s.timer(SINCE);
        if (since != failedFor) {
            FAILED.clear();
            failedFor = since;
        }
        return FAILED;
    }

    // The distance band ahead of the player for a stage jump site.
    static final int JUMP_MIN = 18;
    static final int JUMP_MAX = 26;
    /** The most cells the room flood fill visits. */
    static final int ROOM_LIMIT = 5000;

    /** Gives up on the home for good; the story goes on without it. */
    static void skipStation(MinecraftServer server, StorySession s, long now, PodkidyshEntity c,
                            ServerPlayer mama, String why) {
        s.once(SKIPPED);
        // Marking the home visited stops tick() for this part, so nothing searches again.
        s.once("station_visited");
        s.setTimer("station_visited_at", now);
        // Only the moving or waiting modes are switched to follow; a body in any other mode is
        // left as it is.
        if (c.mode() == PodkidyshEntity.Mode.GUIDE || c.mode() == PodkidyshEntity.Mode.GOTO
                || c.mode() == PodkidyshEntity.Mode.STAY) c.follow(mama.getUUID());
        Story.probe(SKIPPED, why);
        WeRaisedAMonsterMod.LOGGER.warn("Story: old home skipped ({}); molt 2 goes on", why);
    }

    /** Builds the home on a found site, the graves, and sends her to
     * the cage. */
    static void build(MinecraftServer server, StorySession s, long now, PodkidyshEntity c,
                      ServerPlayer mama, BlockPos site, boolean behind, boolean codeHut,
                      float searchYaw) {
        ServerLevel level = Story.level(server);
        int size = codeHut ? 11 : size(server);
        double score = SiteFinder.score(level, site.getX(), site.getZ(), size);
        boolean water = SiteFinder.column(level, site.getX(), site.getZ()).water();
        // The site is stored first. From here the lead callback stops opening new legs, and tick()
        // routes to atStation.
        s.place("station", site);
        // Levels the site for the footprint and its height
        SiteFinder.level(level, site, size, height(server, codeHut));
        // Facing mama's side
        Direction facing = Direction.getApproximateNearest(
                mama.getX() - (site.getX() + 0.5), 0,
                mama.getZ() - (site.getZ() + 0.5));
        if (facing.getAxis().isVertical()) facing = Direction.fromYRot(mama.getYRot() + 180);
        String kind = codeHut ? placeCodeHut(level, s, site, facing) : placeAt(level, s, site, facing, size);
        StationScenes.placeGraves(level, s, facing);
        toCage(s, c, mama);
        // This is only reported; building does not depend on it.
        boolean untracked = true;
        for (ServerPlayer w : level.players()) {
            untracked &= !level.getChunkSource().chunkMap.isChunkTracked(w, site.getX() >> 4, site.getZ() >> 4);
        }
        String detail = String.format(Locale.ROOT,
                "kind=%s size=%d score=%.2f water=%b pos=%s yaw=%.1f from=%.1f,%.1f behind=%b facing=%s dist=%.0f untracked=%b",
                kind, size, score, water, site.toShortString(),
                net.minecraft.util.Mth.wrapDegrees(searchYaw), mama.getX(), mama.getZ(),
                behind, facing.getName(),
                Math.sqrt(site.distToCenterSqr(mama.getX(), site.getY(), mama.getZ())),
                untracked);
        Story.probe("station_built", detail);
        WeRaisedAMonsterMod.LOGGER.info("Story: old home built: {}", detail);
    }

    /**
     * Places the template, or the code hut when the template does not
     * place, and stores the placed points.
     */
    static String placeAt(ServerLevel level, StorySession s, BlockPos site, Direction facing, int pad) {
        // A null result from the template falls back to the code hut. Null points are not stored.
        Map<String, BlockPos> pts = StationTemplate.place(level, site, facing, StoryDirector.RND, pad);
        String kind = "template";
        if (pts == null) {
            pts = Station.build(level, site, facing, StoryDirector.RND);
            kind = "code";
        }
        for (Map.Entry<String, BlockPos> e : pts.entrySet()) {
            if (e.getValue() != null) s.place(e.getKey(), e.getValue());
        }
        return kind;
    }

    static String placeCodeHut(ServerLevel level, StorySession s, BlockPos site, Direction facing) {
        for (Map.Entry<String, BlockPos> e : Station.build(level, site, facing,
                StoryDirector.RND).entrySet()) {
            if (e.getValue() != null) s.place(e.getKey(), e.getValue());
        }
        return "code";
    }

    /**
     * Places the home right ahead of the player for a stage jump and
     * marks it visited.
     */
    static boolean placeForJump(MinecraftServer server, StorySession s, ServerPlayer p) {
        ServerLevel level = Story.level(server);
        if (s.place("station") != null || p.level() != level) return false;
        // One short leg ahead of her, unwatched rules first, then the last resort
        int size = size(server);
        List<BlockPos> homes = homes(server, s);
        // The jump passes no watchers and no concealment test, so the site may be in plain view,
        // 18 to 26 blocks ahead.
        Pick pick = pickSite(p.getYRot(), new float[0], false, size,
                (d, sz) -> SiteFinder.ahead(level, p.position(), d,
                        JUMP_MIN, JUMP_MAX, sz, List.of(),
                        new SiteFinder.Rules(4, false, null, MAX_TRIES, homes)));
        if (pick == null) {
            // With no other headings given, the last resort here tries only the player's heading,
            // then the code hut.
            pick = pickSite(p.getYRot(), new float[0], true, size,
                    (d, sz) -> SiteFinder.ahead(level, p.position(), d,
                            JUMP_MIN, JUMP_MAX, sz, List.of(),
                            new SiteFinder.Rules(LAST_RESORT_SPAN, true, null, MAX_TRIES, homes)));
        }
        if (pick == null) {
            Story.probe("station_jump", "no site");
            return false;
        }
        BlockPos site = pick.site();
        int pad = pick.codeHut() ? 11 : size;
        long now = Story.now(server);
        s.place("station", site);
        SiteFinder.level(level, site, pad, height(server, pick.codeHut()));
        Direction facing = Direction.getApproximateNearest(
                p.getX() - (site.getX() + 0.5), 0, p.getZ() - (site.getZ() + 0.5));
        if (facing.getAxis().isVertical()) facing = Direction.fromYRot(p.getYRot() + 180);
        String kind = pick.codeHut() ? placeCodeHut(level, s, site, facing) : placeAt(level, s, site, facing, pad);
        StationScenes.placeGraves(level, s, facing);
        // Counts as guided and visited, same as a real arrival
        s.once(GUIDE);
        s.once("station_visited");
        s.setTimer("station_visited_at", now);
        String detail = String.format(Locale.ROOT, "kind=%s size=%d pos=%s d=%.1f facing=%s",
                kind, pad, site.toShortString(), Math.hypot(site.getX() + 0.5 - p.getX(),
                        site.getZ() + 0.5 - p.getZ()), facing.getName());
        Story.probe("station_jump", detail);
        WeRaisedAMonsterMod.LOGGER.info("Story: old home placed for the stage jump: {}", detail);
        return true;
    }

    /** She walks to the front of the cage and waits for mama. */
    static void atStation(MinecraftServer server, StorySession s, long now, PodkidyshEntity c,
                          ServerPlayer mama) {
        BlockPos cage = s.place("station_cage");
        BlockPos front = s.place(CAGE_FRONT);
        // Without the cage points there is no scene to play
        if (cage == null || front == null) {
            skipStation(server, s, now, c, mama, "station points missing");
            return;
        }
        Vec3 spot = Story.center(front);
        Vec3 m = mama.position();
        // mama is at the cage when she is close to it, on its level and
        // inside the house
        boolean atCage = Math.hypot(m.x - (cage.getX() + 0.5), m.z - (cage.getZ() + 0.5)) <= AT_CAGE
                && Math.abs(m.y - cage.getY()) <= 3 && inHouse(Story.level(server), s, m);
        if (atCage) {
            // Within 1.6 of the cage front the scene starts. Otherwise the walk is only reissued
            // when she is not already heading within 1 block of the spot, so it is not restarted
            // every second.
            if (c.position().distanceTo(spot) < 1.6) scene(server, s, now, c, mama, cage);
            else if (c.mode() != PodkidyshEntity.Mode.GOTO || c.moveTarget() == null
                    || c.moveTarget().distanceTo(spot) > 1.0) {
                // Walk to the cage front and stay there
                c.goTo("station", spot, 1.1, x -> x.hold("station", PodkidyshEntity.Mode.STAY));
            }
            return;
        }
        // She went off after mama: send her back to the cage
        if (c.mode() == PodkidyshEntity.Mode.FOLLOW && !Care.inScene(s, c)) toCage(s, c, mama);
        // Waiting on the lead or at the cage, she calls mama
        boolean waitsAtCage = c.mode() == PodkidyshEntity.Mode.STAY && "station".equals(c.sceneOwner());
        if (c.guideWaiting() || waitsAtCage) peep(server, s, now, c, mama);
    }

    /** Whether the point is inside the house: inside the room box, not
     * under open sky, and reachable from the cage front; or, without a
     * room box, inside the house box. Without either, true. */
    static boolean inHouse(ServerLevel level, StorySession s, Vec3 p) {
        BlockPos a = s.place(BOX_A), b = s.place(BOX_B);
        if (a != null && b != null) {
            BlockPos front = s.place(CAGE_FRONT);
            // The sky test is two blocks above the feet, so a roofless spot inside the box does
            // not count.
            return inBox(a, b, p, 0) && !level.canSeeSky(BlockPos.containing(p).above(2))
                    && (front == null || sameRoom(level, front, a, b, BlockPos.containing(p)));
        }
        a = s.place(HOUSE_A);
        b = s.place(HOUSE_B);
        // With neither box stored, any position passes.
        if (a == null || b == null) return true;
        // The house box allows the point to be 1 block below its lowest corner.
        return inBox(a, b, p, 1);
    }

    /**
     * Flood fill over walkable cells from the cage front, inside the
     * box and stepping at most one block up or down: true if it reaches
     * the feet. Doors stop it.
     */
    static boolean sameRoom(ServerLevel level, BlockPos front, BlockPos a, BlockPos b, BlockPos feet) {
        java.util.ArrayDeque<BlockPos> queue = new java.util.ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        queue.add(front);
        seen.add(front);
        // The fill stops after 5000 cells and then reports the feet as not reached.
        while (!queue.isEmpty() && seen.size() < ROOM_LIMIT) {
            BlockPos cell = queue.poll();
            // The feet match on their column, within 1 block vertically.
            if (cell.getX() == feet.getX() && cell.getZ() == feet.getZ()
                    && Math.abs(cell.getY() - feet.getY()) <= 1) return true;
            for (Direction d : Direction.Plane.HORIZONTAL) for (int dy = -1; dy <= 1; dy++) {
                BlockPos next = cell.relative(d).above(dy);
                // Cells are marked seen before the walkability test, so blocked cells also count
                // toward the limit and are never tested twice.
                if (!inBox(a, b, Vec3.atBottomCenterOf(next), 0) || !seen.add(next)) continue;
                if (roomCell(level, next)) queue.add(next);
            }
        }
        return false;
    }

    static boolean roomCell(ServerLevel level, BlockPos p) {
        BlockState feet = level.getBlockState(p), head = level.getBlockState(p.above());
        if (feet.getBlock() instanceof net.minecraft.world.level.block.DoorBlock
                || head.getBlock() instanceof net.minecraft.world.level.block.DoorBlock) return false;
        net.minecraft.world.phys.shapes.VoxelShape f = feet.getCollisionShape(level, p),
                h = head.getCollisionShape(level, p.above());
        // Low shapes up to half a block, such as slabs or carpets, can be stood on. The head cell
        // must be fully empty.
        if (!f.isEmpty() && f.max(net.minecraft.core.Direction.Axis.Y) > 0.5
                || !h.isEmpty()) return false;
        // A cell is walkable if its own shape or the block below gives a floor.
        return !f.isEmpty() || !level.getBlockState(p.below())
                .getCollisionShape(level, p.below()).isEmpty();
    }

    static boolean inBox(BlockPos a, BlockPos b, Vec3 p, int below) {
        // The upper bounds add 1, so both corner blocks lie inside the box. `below` extends the
        // box downward only.
        return p.x >= Math.min(a.getX(), b.getX()) && p.x < Math.max(a.getX(), b.getX()) + 1
                && p.z >= Math.min(a.getZ(), b.getZ()) && p.z < Math.max(a.getZ(), b.getZ()) + 1
                && p.y >= Math.min(a.getY(), b.getY()) - below && p.y < Math.max(a.getY(), b.getY()) + 1;
    }

    static void toCage(StorySession s, PodkidyshEntity c, ServerPlayer mama) {
        BlockPos front = s.place(CAGE_FRONT);
        if (front != null) c.guide(Story.center(front), mama.getUUID(),
                x -> x.hold("station", PodkidyshEntity.Mode.STAY));
    }

    /** Turns her to face the cage. */
    static void faceCage(PodkidyshEntity c, BlockPos cage) {
        // She looks 0.8 above the cage's centre.
        Vec3 at = Story.center(cage).add(0, 0.8, 0);
        float yaw = (float) Story.yawTo(c.getX(), c.getZ(), at.x, at.z);
        c.setYRot(yaw);
        c.setYBodyRot(yaw);
        c.setYHeadRot(yaw);
        c.setFlag(PodkidyshEntity.FLAG_FACE, true);
        c.getLookControl().setLookAt(at.x, at.y, at.z);
    }

    /**
     * Starts the cage scene: she stays, looks at the cage and speaks;
     * the next step is due 60 ticks later.
     */
    static void scene(MinecraftServer server, StorySession s, long now, PodkidyshEntity c,
                      ServerPlayer mama, BlockPos cage) {
        s.once(SCENE);
        // The next step is due 60 ticks later.
        s.setTimer(TASTY, now + 60);
        c.hold("station", PodkidyshEntity.Mode.STAY);
        c.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, Story.center(cage).add(0, 0.8, 0));
        Care.oneShot(server, c, "head_tilt", null);
        Fx.say(c, "s2_cage", s.participant(mama.getUUID()));
        Story.probe("station_cage", c.blockPosition().toShortString());
    }

    /** Fast-forwards the running leg: before the guide it forces the
     * call now; during the guide it moves the search to the last
     * resort at once. */
    static void hurry(StorySession s, long now) {
        if (!s.has(GUIDE)) {
            s.once(FORCE);
            s.setTimer(GUIDE, now);
        } else {
            // SINCE goes back two fallbacks, below 0 in a young world. SEARCH is due at once, so
            // the next whole-second tick scans, and the new SINCE clears the failed set.
            s.setTimer(SINCE, now - 2 * Math.max(T(MonsterConfig.get().unseenFallbackSeconds), 20 * 60));
            s.setTimer(SEARCH, now);
        }
    }
}
