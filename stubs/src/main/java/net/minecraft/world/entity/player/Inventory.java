// Stand-in for Minecraft's Inventory: a player's 36 main slots (0-8 the hotbar, one of them selected),
// four armour slots and the off-hand slot (40).
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    private final ItemStack[] items = new ItemStack[41];
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }

    public boolean contains(Predicate<ItemStack> test) {
        for (ItemStack st : items) {
            if (!st.isEmpty() && test.test(st)) return true;
        }
        return false;
    }

    /**
     * Puts the stack into the main slots: first onto stacks of the same item, then into empty slots.
     * The stack shrinks by what went in; true when anything did (all of it for a creative player).
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack here = items[i];
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                int move = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                if (move > 0) {
                    here.grow(move);
                    stack.shrink(move);
                }
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                int move = Math.min(stack.getCount(), stack.getMaxStackSize());
                items[i] = stack.copyWithCount(move);
                stack.shrink(move);
            }
        }
        if (player.hasInfiniteMaterials()) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < before;
    }
}
