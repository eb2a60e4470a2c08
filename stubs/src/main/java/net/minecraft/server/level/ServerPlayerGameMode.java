// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode and the item uses, block uses,
// placing and breaking it carries out, firing Fabric's UseBlockCallback and PlayerBlockBreakEvents.AFTER
// where the game does.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public void setGameModeForPlayer(GameType gameType) {
        this.gameModeForPlayer = gameType;
    }

    /** Right-click in the air with the stack: the item's own use (spectators use nothing). */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || stack.isEmpty()) return InteractionResult.PASS;
        return stack.getItem().use(level, player, hand);
    }

    /**
     * Right-click on a block: UseBlockCallback listeners may claim it; then the block's own use (unless
     * the player sneaks with an item); then the item in hand is used on it (a block item places its block).
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
                                       BlockHitResult hit) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        InteractionResult claimed = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
        if (claimed != InteractionResult.PASS) return claimed;
        if (!player.isShiftKeyDown() || stack.isEmpty()) {
            InteractionResult used = level.getBlockState(hit.getBlockPos()).useWithoutItem(level, player, hit);
            if (used.consumesAction()) return used;
        }
        return stack.getItem().useOn(new BlockPlaceContext(player, hand, stack, hit));
    }

    /**
     * Breaks the block (its item drops unless the player is creative) and fires
     * PlayerBlockBreakEvents.AFTER; false when there is nothing to break.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || gameModeForPlayer == GameType.SPECTATOR) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        state.getBlock().playerWillDestroy(level, pos, state, player);
        if (!level.destroyBlock(pos, !player.hasInfiniteMaterials(), player)) return false;
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state, blockEntity);
        return true;
    }
}
