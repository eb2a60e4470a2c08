// Stand-in for Minecraft's BlockEntityType: makes the block entity for the blocks it is valid on.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = new BlockEntityType<>(ChestBlockEntity::new, Set.of(Blocks.CHEST));
    public static final BlockEntityType<BarrelBlockEntity> BARREL = new BlockEntityType<>(BarrelBlockEntity::new, Set.of(Blocks.BARREL));
    public static final BlockEntityType<ShulkerBoxBlockEntity> SHULKER_BOX = new BlockEntityType<>(ShulkerBoxBlockEntity::new, Set.of(Blocks.SHULKER_BOX));
    public static final BlockEntityType<LecternBlockEntity> LECTERN = new BlockEntityType<>(LecternBlockEntity::new, Set.of(Blocks.LECTERN));
    /**
     * Valid on only these three sign blocks; in Minecraft the sign type covers every standing and
     * wall sign.
     */
    public static final BlockEntityType<SignBlockEntity> SIGN = new BlockEntityType<>(SignBlockEntity::new,
            Set.of(Blocks.SPRUCE_SIGN, Blocks.SPRUCE_WALL_SIGN, Blocks.BIRCH_WALL_SIGN));

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    public T create(BlockPos pos, BlockState state) {
        return factory.create(pos, state);
    }

    public boolean isValid(BlockState state) {
        return validBlocks.contains(state.getBlock());
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
