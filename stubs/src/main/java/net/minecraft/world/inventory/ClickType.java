// Stand-in for Minecraft's ClickType: how a slot of an open menu is clicked.
package net.minecraft.world.inventory;

public enum ClickType {
    /** Shift-click: the stack moves to the other side of the menu. */
    QUICK_MOVE,
    /** A hotbar number key over a slot: the slot and that hotbar slot swap. */
    SWAP
}
