// Stand-in for Minecraft's SavedData: data kept with a level.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    /** Marks the data changed; it lives in memory here, so there is nothing to write. */
    public void setDirty() {
    }
}
