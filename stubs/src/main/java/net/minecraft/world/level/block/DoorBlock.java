// Stand-in for Minecraft's DoorBlock: a two-high door that opens and closes.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * There is no HINGE or POWERED state here, so a door opens only by hand and redstone does nothing
 * to it. Vanilla doors react to redstone power and keep a hinge side.
 */
public class DoorBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    private final BlockSetType type;

    public DoorBlock(BlockSetType type, BlockBehaviour.Properties properties) {
        super(properties);
        this.type = type;
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(OPEN, false)
                .setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HALF, FACING, OPEN);
    }

    public BlockSetType type() {
        return type;
    }

    public boolean isOpen(BlockState state) {
        return state.getValue(OPEN);
    }

    /** Opens or closes both halves and plays the door sound. */
    public void setOpen(Entity by, Level level, BlockState state, BlockPos pos, boolean open) {
        if (!state.is(this) || state.getValue(OPEN) == open) return;
        level.setBlock(pos, state.setValue(OPEN, open), UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE);
        BlockPos other = otherHalf(state, pos);
        BlockState otherState = level.getBlockState(other);
        if (otherState.is(this)) {
            level.setBlock(other, otherState.setValue(OPEN, open), UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE);
        }
        level.playSound(by, pos, sound(open), SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    private static BlockPos otherHalf(BlockState state, BlockPos pos) {
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
    }

    /** The lower half, facing the way the placer looks; none when the cell above is taken. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        if (!context.getLevel().getBlockState(context.getClickedPos().above()).canBeReplaced()) return null;
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    /** The upper half goes on top of the placed lower half. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), UPDATE_ALL);
    }

    /** Breaking one half takes the other with it. */
    @Override
    public void playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        BlockPos other = otherHalf(state, pos);
        if (level.getBlockState(other).is(this)) level.setBlock(other, Blocks.AIR.defaultBlockState(), UPDATE_ALL);
    }

    /**
     * Vanilla takes the open and close sounds from the door's BlockSetType. This stub builds a
     * sound id from canOpenByHand alone, so every hand-openable type plays the same wooden-door
     * sound.
     */
    private SoundEvent sound(boolean open) {
        String kind = type.canOpenByHand() ? "wooden_door" : "iron_door";
        return SoundEvent.createVariableRangeEvent(
                Identifier.withDefaultNamespace("block." + kind + (open ? ".open" : ".close")));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!type.canOpenByHand()) return InteractionResult.PASS;
        setOpen(player, level, state, pos, !isOpen(state));
        return InteractionResult.SUCCESS;
    }

    /** A 3/16 slab on the far side of the facing direction; an open door swings to the side. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction side = state.getValue(FACING).getOpposite();
        // Without a hinge, an open door always swings to the clockwise side here. In vanilla the
        // side depends on the hinge.
        if (state.getValue(OPEN)) side = side.getClockWise();
        return switch (side) {
            case NORTH -> box(0, 0, 0, 16, 16, 3);
            case SOUTH -> box(0, 0, 13, 16, 16, 16);
            case WEST -> box(0, 0, 0, 3, 16, 16);
            default -> box(13, 0, 0, 16, 16, 16);
        };
    }
}
