// Stand-in for Minecraft's DeltaTracker: how far the current frame is between two game ticks.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = (paused) -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);
}
