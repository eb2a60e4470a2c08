// Stand-in for Minecraft's StructureProcessor: changes or drops each block of a structure as it is placed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public interface StructureProcessor {
    /**
     * original is the block's template-local position; current holds its world position and state.
     * Returning null leaves the block out.
     */
    default StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos offset, BlockPos pivot,
            BlockPos original, StructureTemplate.StructureBlockInfo current,
            StructurePlaceSettings settings) {
        return current;
    }

    MapCodec<? extends StructureProcessor> codec();
}
