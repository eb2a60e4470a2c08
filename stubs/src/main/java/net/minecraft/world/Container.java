// Stand-in for Minecraft's Container: numbered item slots (inventories, chests).
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    default void setChanged() {
    }

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }

    /** A player opened a menu over this container. */
    default void startOpen(Player player) {
    }

    /** A player closed a menu over this container. */
    default void stopOpen(Player player) {
    }
}
