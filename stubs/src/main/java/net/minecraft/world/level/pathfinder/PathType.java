// Stand-in for Minecraft's PathType: what a block space is to a walking mob.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    BLOCKED,
    OPEN,
    WALKABLE,
    WALKABLE_DOOR,
    LEAVES,
    WATER,
    LAVA
}
