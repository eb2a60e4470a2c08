// Stand-in for Minecraft's LecternBlockEntity: the book lying on a lectern.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class LecternBlockEntity extends BlockEntity {
    private ItemStack book = ItemStack.EMPTY;

    public LecternBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.LECTERN, pos, state);
    }

    public ItemStack getBook() {
        return book;
    }

    /**
     * Stored as given, unlike Minecraft, which also resolves the book's text and resets it to the
     * first page.
     */
    public void setBook(ItemStack book) {
        this.book = book;
        setChanged();
    }
}
