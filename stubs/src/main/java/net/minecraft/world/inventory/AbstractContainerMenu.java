// Stand-in for Minecraft's AbstractContainerMenu: the screen a player has open (its own inventory or a container).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractContainerMenu {
    /** A click on the menu's slot slotId (button: the hotbar slot for SWAP). */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
    }

    /** The menu closes. */
    public void removed(Player player) {
    }
}
