// Stand-in for Minecraft's CrossCollisionBlock: a thin post (bars, panes, fences) that connects to its neighbours.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A vanilla cross-collision block also has a waterlogged state and takes separate widths and
 * heights for its post, its arms and its collision.
 */
public class CrossCollisionBlock extends Block {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;

    /** Half the post's width and the shape's height, in sixteenths. */
    private final double half;
    private final double height;

    protected CrossCollisionBlock(double half, double height, BlockBehaviour.Properties properties) {
        super(properties);
        this.half = half;
        this.height = height;
        registerDefaultState(defaultBlockState().setValue(NORTH, false).setValue(EAST, false)
                .setValue(SOUTH, false).setValue(WEST, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, SOUTH, WEST);
    }

    static BooleanProperty side(Direction d) {
        return switch (d) {
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            default -> EAST;
        };
    }

    /** Connects on each side to another such block or to a full face. */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, BlockPos pos) {
        for (Direction d : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            BlockPos n = pos.relative(d);
            BlockState ns = level.getBlockState(n);
            // Here any cross-collision block connects to any other, so a fence joins a glass pane
            // or iron bars. In vanilla, fences join only fences of a matching kind and gates,
            // while panes and bars join each other and walls.
            boolean connect = ns.getBlock() instanceof CrossCollisionBlock || ns.isFaceSturdy(level, n, d.getOpposite());
            state = state.setValue(side(d), connect);
        }
        return state;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        double lo = 8 - half, hi = 8 + half;
        VoxelShape shape = box(lo, 0, lo, hi, height, hi);
        if (state.getValue(NORTH)) shape = Shapes.or(shape, box(lo, 0, 0, hi, height, lo));
        if (state.getValue(SOUTH)) shape = Shapes.or(shape, box(lo, 0, hi, hi, height, 16));
        if (state.getValue(WEST)) shape = Shapes.or(shape, box(0, 0, lo, lo, height, hi));
        if (state.getValue(EAST)) shape = Shapes.or(shape, box(hi, 0, lo, 16, height, hi));
        return shape;
    }
}
