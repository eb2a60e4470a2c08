// Stand-in for Minecraft's Display: block and item display entities (the mod summons them, then finds and
// removes them).
package net.minecraft.world.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * No synched data or saved fields here, while the game's displays keep transformation, view
     * and content data.
     */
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
        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }
}
