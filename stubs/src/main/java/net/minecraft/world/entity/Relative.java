// Stand-in for Minecraft's Relative: which parts of a teleport are relative to the current values.
package net.minecraft.world.entity;

public enum Relative {
    Y_ROT,
    X_ROT
}
