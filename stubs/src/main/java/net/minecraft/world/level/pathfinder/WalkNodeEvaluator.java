// Stand-in for Minecraft's WalkNodeEvaluator: judges block spaces for a walking mob.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

public class WalkNodeEvaluator {
    private boolean canPassDoors;

    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    /**
     * The space at x, y, z: leaves, a fluid, a door the mob may pass (open, or a wooden one its
     * navigation can open; blocked unless doors may be passed), a solid block, standing room over
     * a floor, or open air.
     */
    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = context.getBlockState(pos);
        if (state.is(BlockTags.LEAVES)) return PathType.LEAVES;
        if (state.getFluidState().is(FluidTags.LAVA)) return PathType.LAVA;
        if (state.getFluidState().is(FluidTags.WATER)) return PathType.WATER;
        if (state.getBlock() instanceof DoorBlock door && (door.isOpen(state) || door.type().canOpenByHand()
                && mob.getNavigation() instanceof GroundPathNavigation nav && nav.canOpenDoors())) {
            return canPassDoors ? PathType.WALKABLE_DOOR : PathType.BLOCKED;
        }
        if (!state.getCollisionShape(context.level(), pos).isEmpty()) return PathType.BLOCKED;
        BlockPos below = pos.below();
        return context.getBlockState(below).getCollisionShape(context.level(), below).isEmpty()
                ? PathType.OPEN : PathType.WALKABLE;
    }
}
