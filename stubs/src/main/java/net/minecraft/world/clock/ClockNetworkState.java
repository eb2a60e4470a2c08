// Stand-in for Minecraft's packed clock states: every clock's state, as sent to clients.
package net.minecraft.world.clock;

import java.util.Map;

import net.minecraft.core.Holder;

public record ClockNetworkState(Map<Holder<WorldClock>, ClockState> clocks) {
}
