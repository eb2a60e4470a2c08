// Stand-in for Fabric API's PlayerBlockBreakEvents: AFTER is fired by the stand-in game once a player has
// broken a block, with the state (and block entity) the block had.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PlayerBlockBreakEvents {
    private PlayerBlockBreakEvents() {}

    public static final Event<After> AFTER = EventFactory.createArrayBacked(After.class,
            listeners -> (level, player, pos, state, blockEntity) -> {
                for (After l : listeners) l.afterBlockBreak(level, player, pos, state, blockEntity);
            });

    @FunctionalInterface
    public interface After {
        /** blockEntity may be null. */
        void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
