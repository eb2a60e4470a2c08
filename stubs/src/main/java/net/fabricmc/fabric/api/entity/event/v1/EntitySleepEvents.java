// Stand-in for Fabric API's EntitySleepEvents: fired by the stand-in game when a player tries to sleep
// in a bed (ALLOW_SLEEPING: the first listener that names a problem stops the sleep; null from all means
// the player may sleep) and when an entity starts sleeping (START_SLEEPING).
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class EntitySleepEvents {
    private EntitySleepEvents() {}

    public static final Event<AllowSleeping> ALLOW_SLEEPING = EventFactory.createArrayBacked(AllowSleeping.class,
            listeners -> (player, sleepingPos) -> {
                for (AllowSleeping l : listeners) {
                    Player.BedSleepingProblem problem = l.allowSleep(player, sleepingPos);
                    if (problem != null) return problem;
                }
                return null;
            });

    public static final Event<StartSleeping> START_SLEEPING = EventFactory.createArrayBacked(StartSleeping.class,
            listeners -> (entity, sleepingPos) -> {
                for (StartSleeping l : listeners) l.onStartSleeping(entity, sleepingPos);
            });

    @FunctionalInterface
    public interface AllowSleeping {
        /** Null lets the player sleep; a problem stops it and is shown to the player. */
        Player.BedSleepingProblem allowSleep(Player player, BlockPos sleepingPos);
    }

    @FunctionalInterface
    public interface StartSleeping {
        void onStartSleeping(LivingEntity entity, BlockPos sleepingPos);
    }
}
