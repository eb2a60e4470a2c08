// Stand-in for Minecraft's LecternMenu: a player reads the book lying on a lectern.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.LecternBlockEntity;

public class LecternMenu extends AbstractContainerMenu {
    private final LecternBlockEntity lectern;

    public LecternMenu(LecternBlockEntity lectern) {
        this.lectern = lectern;
    }

    public ItemStack getBook() {
        return lectern.getBook();
    }
}
