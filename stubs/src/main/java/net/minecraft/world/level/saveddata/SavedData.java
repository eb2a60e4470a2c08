// Stand-in for Minecraft's SavedData: data kept with a level; written when the level saves, if it changed.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    private boolean dirty;

    /** Marks the data changed, so the next save writes it. */
    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
