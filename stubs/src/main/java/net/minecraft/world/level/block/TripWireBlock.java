// Stand-in for Minecraft's TripWireBlock: tripwire string.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TripWireBlock extends Block {
    public TripWireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
