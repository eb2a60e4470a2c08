// Stand-in for Minecraft's ServerClockManager: runs the server's clocks, each at its own rate, every tick.
package net.minecraft.world.clock;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;

/**
 * Keeps a fractional tick count and a rate for each clock given at construction; tick adds each
 * clock's rate to its count, reads round the count down, and a clock not given at construction
 * throws IllegalArgumentException.
 */
public class ServerClockManager {
    private final Map<Holder<WorldClock>, Instance> clocks = new LinkedHashMap<>();

    public ServerClockManager(List<? extends Holder<WorldClock>> registered) {
        for (Holder<WorldClock> clock : registered) clocks.put(clock, new Instance());
    }

    /** Advances every clock by its rate (none is paused here); nothing moves when time does not advance. */
    public void tick(boolean advanceTime) {
        if (!advanceTime) return;
        for (Instance c : clocks.values()) c.ticks += c.rate;
    }

    private Instance clock(Holder<WorldClock> clock) {
        Instance c = clocks.get(clock);
        if (c == null) throw new IllegalArgumentException("Unknown clock " + clock);
        return c;
    }

    public long getTotalTicks(Holder<WorldClock> clock) {
        return (long) Math.floor(clock(clock).ticks);
    }

    public void setTotalTicks(Holder<WorldClock> clock, long ticks) {
        clock(clock).ticks = ticks;
    }

    public void addTicks(Holder<WorldClock> clock, int ticks) {
        clock(clock).ticks += ticks;
    }

    public void setRate(Holder<WorldClock> clock, float rate) {
        clock(clock).rate = rate;
    }

    public ClockNetworkState packState() {
        Map<Holder<WorldClock>, ClockState> states = new LinkedHashMap<>();
        clocks.forEach((h, c) -> states.put(h, new ClockState((long) Math.floor(c.ticks), c.rate, false)));
        return new ClockNetworkState(states);
    }

    private static final class Instance {
        double ticks;
        float rate = 1.0F;
    }
}
