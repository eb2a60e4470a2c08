// Stand-in for Minecraft's LevelReader: a BlockGetter that also knows its height range and height maps.
package net.minecraft.world.level;

import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    int getMinY();

    int getMaxY();

    /** One above the highest block that counts for this height map in the column. */
    int getHeight(Heightmap.Types type, int x, int z);
}
