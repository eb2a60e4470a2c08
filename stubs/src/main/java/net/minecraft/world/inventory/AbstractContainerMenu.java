// Stand-in for Minecraft's AbstractContainerMenu: the screen a player has open (its own inventory or a container).
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
}
