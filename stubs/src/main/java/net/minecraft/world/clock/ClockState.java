// Stand-in for Minecraft's ClockState: a snapshot of one clock (its ticks, rate and whether it is paused).
package net.minecraft.world.clock;

public record ClockState(long totalTicks, float rate, boolean paused) {
}
