// Stand-in for Minecraft's SyncedDataHolder: the owner of a SynchedEntityData, told when an entry changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
