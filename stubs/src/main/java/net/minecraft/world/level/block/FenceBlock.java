// Stand-in for Minecraft's FenceBlock: a fence, one and a half blocks high to walk into.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FenceBlock extends CrossCollisionBlock {
    public FenceBlock(BlockBehaviour.Properties properties) {
        super(2, 24, properties);
    }
}
