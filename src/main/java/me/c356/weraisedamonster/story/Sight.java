package me.c356.weraisedamonster.story;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Server-side line-of-sight checks. A point counts as seen by a player when it lies inside the player's
 * forward view cone, within view distance, and the straight ray from the player's eye is not stopped by a
 * block's visual shape (fluids are ignored) before reaching it. Sleeping players see nothing.
 */
public final class Sight {
    private Sight() {}

    /** Half-angle of the sight cone, in degrees. */
    static final double HALF_ANGLE_DEG = 75.0;

    /**
     * Can {@code p} see the world point {@code point}? Requires the point to be inside the forward cone AND
     * a clear straight line (no visually blocking block) from the player's eye to the point, with a default
     * tolerance of 1.5 blocks for a hit close to the point itself.
     */
    public static boolean sees(ServerPlayer p, Vec3 point) {
        return sees(p, point, 1.5);
    }

    /**
     * Like {@link #sees(ServerPlayer, Vec3)} but a ray that hits a block still counts as clear when the hit
     * lies within {@code slack} blocks of {@code point}.
     */
    public static boolean sees(ServerPlayer p, Vec3 point, double slack) {
        if (p.isSleeping()) return false; // closed eyes see nothing
        Vec3 eye = p.getEyePosition();
        Vec3 to = point.subtract(eye);
        double dist = to.length();
        // A point at the eye counts as seen. This also keeps the cosine below from dividing by a
        // near-zero length.
        if (dist < 0.001) return true;
        // View distance is in chunks, so it is multiplied by 16 blocks and one chunk of margin is
        // added. For example, a view distance of 10 gives 176 blocks.
        double maxDist = p.level().getServer().getPlayerList().getViewDistance() * 16.0 + 16.0;
        if (dist > maxDist) return false;
        Vec3 look = p.getViewVector(1.0F);
        // The look vector has unit length, so dividing by dist gives the cosine of the angle
        // off-axis. Comparing against cos(75°) ≈ 0.26 avoids calling acos.
        double cos = look.dot(to) / dist;
        if (cos < Math.cos(Math.toRadians(HALF_ANGLE_DEG))) return false;
        BlockHitResult hit = p.level().clip(new ClipContext(eye, point, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, p));
        // A hit within slack of the point counts as reaching the target's own surface rather than
        // an obstruction.
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceTo(point) < slack;
    }

    /** Hit tolerance used by {@link #unseenSmall}; tight so a ray stopping at a nearby wall counts as
     * blocked. */
    static final double SMALL_SLACK = 0.3;

    /**
     * {@link #unseen} tuned for small entities: samples a point just above the base, the top centre and the
     * four top corners at {@code ±half}. Sample points inside a solid block are skipped, and the tight
     * {@link #SMALL_SLACK} is used so a ray ending on any nearby wall counts as blocked.
     */
    public static boolean unseenSmall(List<ServerPlayer> ps, Vec3 base, double half, double height) {
        Vec3[] pts = {
            // Slightly above the base so the ground itself does not stop the ray.
            base.add(0, 0.15, 0),
            base.add(0, height, 0),
            base.add(half, height, half), base.add(-half, height, half),
            base.add(half, height, -half), base.add(-half, height, -half)
        };
        for (ServerPlayer p : ps) {
            for (Vec3 v : pts) {
                // A buried sample is never checked, so it can never make the entity count as seen.
                if (insideBlock(p.level(), v)) continue;
                if (sees(p, v, SMALL_SLACK)) return false;
            }
        }
        // An empty player list yields true.
        return true;
    }

    /** Is this point inside solid voxel shape? Treats an entirely-empty collision shape as non-solid. */
    static boolean insideBlock(Level level, Vec3 v) {
        BlockPos bp = BlockPos.containing(v);
        VoxelShape shape = level.getBlockState(bp).getCollisionShape(level, bp);
        if (shape.isEmpty()) return false;
        for (AABB b : shape.toAabbs()) {
            // Shape boxes are block-local, so each one is moved to world coordinates before the
            // containment test.
            if (b.move(bp).contains(v)) return true;
        }
        return false;
    }

    /** Is {@code point} within 30° of the player's look direction and also seen per {@link #sees}?
     * Stricter than {@link #sees}. */
    public static boolean onScreen(ServerPlayer p, Vec3 point) {
        Vec3 to = point.subtract(p.getEyePosition());
        double dist = to.length();
        if (dist < 0.001) return true;
        Vec3 look = p.getViewVector(1.0F);
        double cos = look.dot(to) / dist;
        // The 30° test is a subset of the 75° cone in sees, so only the ray cast adds anything
        // here.
        return cos >= Math.cos(Math.toRadians(30.0)) && sees(p, point);
    }

    /** Does any player (non-sleeping) see {@code point}? */
    public static boolean anyoneSees(List<ServerPlayer> ps, Vec3 point) {
        // An empty list yields false.
        for (ServerPlayer p : ps) if (sees(p, point)) return true;
        return false;
    }

    /**
     * Is this region hidden from every player? Checks the four top corners of the box, the top centre, and
     * the centre half a block above the bottom.
     */
    public static boolean unseen(List<ServerPlayer> ps, AABB box) {
        Vec3[] pts = {
            new Vec3(box.minX, box.maxY, box.minZ), new Vec3(box.maxX, box.maxY, box.minZ),
            new Vec3(box.minX, box.maxY, box.maxZ), new Vec3(box.maxX, box.maxY, box.maxZ),
            new Vec3((box.minX + box.maxX) / 2, box.minY + 0.5, (box.minZ + box.maxZ) / 2),
            new Vec3((box.minX + box.maxX) / 2, box.maxY, (box.minZ + box.maxZ) / 2)
        };
        for (Vec3 v : pts) if (anyoneSees(ps, v)) return false;
        return true;
    }

    /** Angle (degrees, 0–180) between player {@code p}'s horizontal gaze and the line to world XZ {@code (x,z)}.
     * Returns 0 when either horizontal direction is degenerate. */
    public static double horizontalAngleTo(ServerPlayer p, double x, double z) {
        Vec3 look = p.getViewVector(1.0F);
        double lx = look.x, lz = look.z;
        double tx = x - p.getX(), tz = z - p.getZ();
        double ll = Math.hypot(lx, lz), tl = Math.hypot(tx, tz);
        // The horizontal look direction vanishes when the player looks straight up or down.
        if (ll < 1e-6 || tl < 1e-6) return 0;
        double cos = (lx * tx + lz * tz) / (ll * tl);
        // Rounding can push cos slightly outside [-1, 1], where acos would return NaN.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
    }
}
