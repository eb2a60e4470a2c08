// Stand-in for Minecraft's ShulkerBoxBlock: a shulker box holding a ShulkerBoxBlockEntity; a click opens it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ShulkerBoxBlock extends Block implements EntityBlock {
    public ShulkerBoxBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ShulkerBoxBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Opens a plain ChestMenu, unlike Minecraft, which opens the shulker box menu and first
        // checks that the lid is not blocked.
        if (level.getBlockEntity(pos) instanceof ShulkerBoxBlockEntity box) player.openMenu(new ChestMenu(box, player));
        return InteractionResult.SUCCESS;
    }
}
