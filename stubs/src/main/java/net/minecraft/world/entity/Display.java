// Stand-in for Minecraft's Display: block and item display entities (the mod summons item displays, then
// finds and removes them); an item display reads its item from its saved data, as /summon gives it.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public ItemStack getItemStack() {
            return itemStack;
        }

        /** item: {id, count}. */
        @Override
        protected void readAdditionalSaveData(ValueInput input) {
            input.read("item", ItemStack.CODEC).ifPresent(stack -> itemStack = stack);
        }
    }
}
