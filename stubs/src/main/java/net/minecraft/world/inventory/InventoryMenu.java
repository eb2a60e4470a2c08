// Stand-in for Minecraft's InventoryMenu: the player's own inventory screen, "open" whenever no container is.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
}
