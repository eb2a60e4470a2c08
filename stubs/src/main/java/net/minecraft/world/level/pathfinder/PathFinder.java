// Stand-in for Minecraft's PathFinder: finds a straight-line path of standing places towards a target,
// asking the node evaluator about each space and stopping where the way is blocked.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * Steps one block at a time along the line from the mob's block to the target, at each step
     * taking the standing place (a space the mob's height fits in, over a floor) no more than one
     * block up or down. The path ends early where no such place exists; it can reach the target
     * when it ends within reach of it.
     */
    public Path findPath(Level level, Mob mob, BlockPos target, int reach) {
        PathfindingContext context = new PathfindingContext(level, mob);
        BlockPos start = mob.blockPosition();
        int dx = target.getX() - start.getX(), dz = target.getZ() - start.getZ();
        int steps = Math.min(maxVisitedNodes, Math.max(Math.abs(dx), Math.abs(dz)));
        int height = Math.max(1, (int) Math.ceil(mob.getBbHeight()));
        List<Node> nodes = new ArrayList<>();
        int y = start.getY();
        for (int i = 1; i <= steps; i++) {
            int x = start.getX() + Math.round((float) dx * i / steps);
            int z = start.getZ() + Math.round((float) dz * i / steps);
            Integer next = null;
            for (int dy : new int[] {0, 1, -1}) {
                if (stands(context, mob, x, y + dy, z, height)) {
                    next = y + dy;
                    break;
                }
            }
            if (next == null) break;
            y = next;
            nodes.add(new Node(x, y, z));
        }
        BlockPos end = nodes.isEmpty() ? start : nodes.getLast().asBlockPos();
        return new Path(nodes, end.distManhattan(target) <= reach);
    }

    private static boolean passable(PathType type) {
        return type == PathType.OPEN || type == PathType.WALKABLE || type == PathType.WALKABLE_DOOR
                || type == PathType.WATER;
    }

    /** The mob's height fits at x, y, z and there is a floor (or water) under it. */
    private boolean stands(PathfindingContext context, Mob mob, int x, int y, int z, int height) {
        for (int h = 0; h < height; h++) {
            if (!passable(nodeEvaluator.getPathTypeOfMob(context, x, y + h, z, mob))) return false;
        }
        BlockPos below = new BlockPos(x, y - 1, z);
        return !context.getBlockState(below).getCollisionShape(context.level(), below).isEmpty()
                || !context.getBlockState(below).getFluidState().isEmpty();
    }
}
