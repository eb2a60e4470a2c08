// Stand-in for Minecraft's WorldClock: a registered clock (the overworld's day clock); its time lives in the ServerClockManager.
package net.minecraft.world.clock;

public final class WorldClock {
}
