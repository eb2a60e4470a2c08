// Stand-in for Minecraft's OpenDoorGoal: a mob that may open doors opens a closed door on its path
// when it gets within reach, and (if asked) closes it again once it has passed.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;

public class OpenDoorGoal extends Goal {
    private static final int OPEN_TICKS = 20;

    protected final Mob mob;
    private final boolean closeDoor;
    private BlockPos doorPos;
    private int forgetTime;

    public OpenDoorGoal(Mob mob, boolean closeDoor) {
        this.mob = mob;
        this.closeDoor = closeDoor;
    }

    @Override
    public boolean canUse() {
        // Unlike Minecraft, this needs no horizontal collision, and any closed DoorBlock counts
        // where Minecraft takes only wooden doors.
        if (!(mob.getNavigation() instanceof GroundPathNavigation nav) || !nav.canOpenDoors()) return false;
        Path path = nav.getPath();
        if (path == null || path.isDone()) return false;
        int from = Math.max(0, path.getNextNodeIndex() - 1);
        int to = Math.min(path.getNodeCount() - 1, path.getNextNodeIndex() + 1);
        for (int i = from; i <= to; i++) {
            BlockPos p = path.getNodePos(i);
            if (mob.distanceToSqr(p.getX() + 0.5, mob.getY(), p.getZ() + 0.5) > 2.25) continue;
            BlockState st = mob.level().getBlockState(p);
            if (st.getBlock() instanceof DoorBlock door && !door.isOpen(st)) {
                doorPos = p;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        // Unlike Minecraft, passing the door does not end this goal; with closeDoor it runs until
        // its 20 ticks are used up.
        return closeDoor && forgetTime > 0;
    }

    @Override
    public void start() {
        forgetTime = OPEN_TICKS;
        setOpen(true);
    }

    @Override
    public void stop() {
        if (closeDoor) setOpen(false);
    }

    @Override
    public void tick() {
        forgetTime--;
    }

    private void setOpen(boolean open) {
        BlockState st = mob.level().getBlockState(doorPos);
        if (st.getBlock() instanceof DoorBlock door) door.setOpen(mob, mob.level(), st, doorPos, open);
    }
}
