// Stand-in for Minecraft's ChestMenu: the menu over a container's slots (a chest's, a barrel's or a shulker box's).
// Slot ids: the container's slots first, then the player's main inventory (27), then the hotbar (9). While the
// menu is open the player counts as one of the container's viewers.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(Container container, Player player) {
        this.container = container;
        container.startOpen(player);
    }

    public Container getContainer() {
        return container;
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        Inventory inv = player.getInventory();
        int size = container.getContainerSize();
        if (clickType == ClickType.SWAP && slotId < size) {
            ItemStack hand = inv.getItem(button);
            if (!hand.isEmpty() && !container.canPlaceItem(slotId, hand)) return;
            inv.setItem(button, container.getItem(slotId));
            container.setItem(slotId, hand);
        } else if (clickType == ClickType.QUICK_MOVE && slotId >= size) {
            // A player slot: main inventory 9-35 after the container's slots, then the hotbar 0-8.
            int i = slotId - size < 27 ? slotId - size + 9 : slotId - size - 27;
            ItemStack stack = inv.getItem(i);
            // Onto stacks of the same kind first, then into the first empty slot that takes it.
            for (int k = 0; k < size && !stack.isEmpty(); k++) {
                ItemStack there = container.getItem(k);
                if (there.isEmpty() || !ItemStack.isSameItemSameComponents(there, stack)) continue;
                int n = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
                if (n <= 0) continue;
                there.grow(n);
                stack.shrink(n);
                container.setChanged();
            }
            for (int k = 0; k < size && !stack.isEmpty(); k++) {
                if (!container.getItem(k).isEmpty() || !container.canPlaceItem(k, stack)) continue;
                container.setItem(k, stack);
                stack = ItemStack.EMPTY;
            }
            inv.setItem(i, stack.isEmpty() ? ItemStack.EMPTY : stack);
        }
    }

    @Override
    public void removed(Player player) {
        container.stopOpen(player);
    }
}
