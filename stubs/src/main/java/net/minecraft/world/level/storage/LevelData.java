// Stand-in for Minecraft's LevelData: a world's saved settings; here only its respawn point.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;

public interface LevelData {
    /** Where players respawn, and which way they face. */
    record RespawnData(GlobalPos globalPos, float yaw, float pitch) {
        public BlockPos pos() {
            return globalPos.pos();
        }
    }
}
