// Stand-in for Minecraft's PathNavigation: a mob's current path and its walk along it. Paths come from
// the path finder (a search over standing places toward the target); each tick the mob is steered to the
// next node.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    private static final int MAX_VISITED_NODES = 768;

    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    protected WalkNodeEvaluator nodeEvaluator;
    private final PathFinder pathFinder;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.pathFinder = createPathFinder(MAX_VISITED_NODES);
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    /** The path finder already passes through water, so floating needs nothing more. */
    public void setCanFloat(boolean canFloat) {
    }

    /** A path toward the target block, as the path finder made by createPathFinder finds it. */
    public Path createPath(BlockPos target, int reach) {
        return pathFinder.findPath(level, mob, target, reach);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(BlockPos.containing(x, y, z), 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(createPath(entity.blockPosition(), 1), speed);
    }

    public boolean moveTo(Path path, double speed) {
        this.path = path;
        this.speedModifier = speed;
        return path != null && !path.isDone();
    }

    public Path getPath() {
        return path;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public void stop() {
        this.path = null;
    }

    /** Passes the nodes already reached, then steers the mob to the next one. */
    public void tick() {
        if (isDone()) return;
        followThePath();
        if (isDone()) return;
        Vec3 next = path.getEntityPosAtNode(mob, path.getNextNodeIndex());
        mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, speedModifier);
    }

    protected void followThePath() {
        double reach = mob.getBbWidth() > 0.75f ? mob.getBbWidth() / 2.0 : 0.75 - mob.getBbWidth() / 2.0;
        while (!path.isDone()) {
            Vec3 next = path.getEntityPosAtNode(mob, path.getNextNodeIndex());
            double dx = next.x - mob.getX();
            double dz = next.z - mob.getZ();
            if (Math.abs(next.y - mob.getY()) >= 1.0 || dx * dx + dz * dz >= reach * reach) return;
            path.advance();
        }
    }
}
