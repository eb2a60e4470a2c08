// Stand-in for Minecraft's PathFinder: a bounded search over standing places, from the mob's block toward a
// target, asking the node evaluator about each space.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class PathFinder {
    private final WalkNodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(WalkNodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    /** A place in the search: the way it was reached and its cost from the start. */
    private record Step(BlockPos pos, Step from, double cost, double left) { }

    /**
     * Searches the standing places (a space the mob's height fits in, over a floor) reachable by steps to the
     * four sides, one block up or down, or diagonally on the level past two open sides, the nearest first
     * toward the target. The search visits at most maxVisitedNodes places; it ends at the first place within
     * reach of the target, or else at the visited place nearest the target, and the path leads there.
     */
    public Path findPath(Level level, Mob mob, BlockPos target, int reach) {
        PathfindingContext context = new PathfindingContext(level, mob);
        BlockPos start = mob.blockPosition();
        int height = Math.max(1, (int) Math.ceil(mob.getBbHeight()));
        PriorityQueue<Step> open = new PriorityQueue<>(Comparator.comparingDouble((Step s) -> s.cost() + s.left())
                .thenComparingDouble(Step::left));
        Map<BlockPos, Double> best = new HashMap<>();
        open.add(new Step(start, null, 0, dist(start, target)));
        best.put(start, 0.0);
        Step nearest = open.peek();
        int visited = 0;
        while (!open.isEmpty() && visited < maxVisitedNodes) {
            Step s = open.poll();
            if (s.cost() > best.get(s.pos())) continue;
            visited++;
            if (s.left() < nearest.left()) nearest = s;
            if (s.pos().distManhattan(target) <= reach) {
                nearest = s;
                break;
            }
            BlockPos p = s.pos();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    for (int dy : dx != 0 && dz != 0 ? new int[] {0} : new int[] {0, 1, -1}) {
                        BlockPos q = p.offset(dx, dy, dz);
                        if (!stands(context, mob, q, height)) continue;
                        // Up: room over the head; down: room where it steps off; diagonal: no corner cut.
                        if (dy > 0 && !fits(context, mob, p.above(height), 1)) continue;
                        if (dy < 0 && !fits(context, mob, new BlockPos(q.getX(), p.getY(), q.getZ()), height)) continue;
                        if (dx != 0 && dz != 0 && !(stands(context, mob, p.offset(dx, 0, 0), height)
                                && stands(context, mob, p.offset(0, 0, dz), height))) continue;
                        double cost = s.cost() + Math.sqrt(dx * dx + dz * dz) + Math.abs(dy) * 0.5;
                        Double known = best.get(q);
                        if (known != null && known <= cost) continue;
                        best.put(q, cost);
                        open.add(new Step(q, s, cost, dist(q, target)));
                    }
                }
            }
        }
        List<Node> nodes = new ArrayList<>();
        for (Step s = nearest; s.from() != null; s = s.from()) {
            nodes.addFirst(new Node(s.pos().getX(), s.pos().getY(), s.pos().getZ()));
        }
        return new Path(nodes, nearest.pos().distManhattan(target) <= reach);
    }

    private static double dist(BlockPos a, BlockPos b) {
        return Math.sqrt(a.distSqr(b));
    }

    private static boolean passable(PathType type) {
        return type == PathType.OPEN || type == PathType.WALKABLE || type == PathType.WALKABLE_DOOR
                || type == PathType.WATER;
    }

    /** The spaces from pos up, height blocks, are all passable. */
    private boolean fits(PathfindingContext context, Mob mob, BlockPos pos, int height) {
        for (int h = 0; h < height; h++) {
            PathType type = nodeEvaluator.getPathTypeOfMob(context, pos.getX(), pos.getY() + h, pos.getZ(), mob);
            if (!passable(type)) return false;
        }
        return true;
    }

    /** The mob's height fits at pos and there is a floor (or water) under it. */
    private boolean stands(PathfindingContext context, Mob mob, BlockPos pos, int height) {
        if (!fits(context, mob, pos, height)) return false;
        BlockPos below = pos.below();
        return !context.getBlockState(below).getCollisionShape(context.level(), below).isEmpty()
                || !context.getBlockState(below).getFluidState().isEmpty();
    }
}
