// Stand-in for Minecraft's BarrelBlockEntity: a barrel's 27 slots; the barrel stands OPEN while a player has it open.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlockEntity extends BaseContainerBlockEntity {
    private int openCount;

    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BARREL, pos, state);
    }

    @Override
    public void startOpen(Player player) {
        // Unlike in Minecraft, no open or close sound plays when the barrel's OPEN value changes.
        if (openCount++ == 0) setOpen(player, true);
    }

    @Override
    public void stopOpen(Player player) {
        if (--openCount == 0) setOpen(player, false);
    }

    private void setOpen(Player player, boolean open) {
        BlockState state = player.level().getBlockState(worldPosition);
        if (state.getBlock() instanceof BarrelBlock) {
            player.level().setBlock(worldPosition, state.setValue(BarrelBlock.OPEN, open), Block.UPDATE_ALL);
        }
    }
}
