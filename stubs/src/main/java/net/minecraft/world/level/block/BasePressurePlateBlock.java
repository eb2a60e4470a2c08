// Stand-in for Minecraft's BasePressurePlateBlock: the base of pressure plates.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class BasePressurePlateBlock extends Block {
    protected BasePressurePlateBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
