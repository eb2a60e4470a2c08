package me.c356.weraisedamonster.structure;

import java.util.LinkedHashMap;
import java.util.Map;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.story.Lore;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * The "station" — a small keeper's building placed directly with blocks.
 *
 * Local X -4..4, Z 0..6, door at the front (Z 0).
 */
public final class Station {
    /** Half of the station's width in blocks. */
    static final int HALF_W = 4;
    /** Front wall to back wall depth in blocks. */
    static final int DEPTH = 6;

    private Station() {
    }

    /**
     * Builds the station facing {@code facing}, starting 3 blocks from
     * {@code site}. Returns the named marker positions.
     */
    public static Map<String, BlockPos> build(ServerLevel level, BlockPos site, Direction facing, RandomSource rnd) {
        // All local coordinates are measured from a point 3 blocks past the site along facing.
        LocalBuilder b = new LocalBuilder(level, site.relative(facing, 3), facing);

        // Clear the area before anything else.
        b.clear(-HALF_W - 1, -2, HALF_W + 1, 2 * HALF_W, DEPTH + 6);

        BlockState planks = Blocks.SPRUCE_PLANKS.defaultBlockState();
        BlockState log = Blocks.SPRUCE_LOG.defaultBlockState();

        // Plank floor, one block below the walls.
        b.fill(-HALF_W, -1, 0, HALF_W, -1, DEPTH, planks);

        // Walls: 3 tall, log corner posts.
        for (int y = 0; y <= 2; y++) {
            for (int x = -HALF_W; x <= HALF_W; x++) {
                for (int z = 0; z <= DEPTH; z++) {
                    boolean ns = x == -HALF_W || x == HALF_W;
                    boolean ew = z == 0 || z == DEPTH;
                    if (ns || ew) {
                        // Only the four vertical corners lie on both an X edge and a Z edge, so
                        // only they get logs.
                        b.set(x, y, z, (ns && ew) ? log : planks);
                    }
                }
            }
        }
        // Slab roof with a one-block overhang.
        b.fill(-HALF_W - 1, 3, -1, HALF_W + 1, 3, DEPTH + 1,
                Blocks.SPRUCE_SLAB.defaultBlockState());

        // Windows.
        b.set(-HALF_W, 1, 3, Blocks.GLASS_PANE.defaultBlockState());
        // Windows are set after the walls and replace wall planks.
        b.set(HALF_W, 1, 2, Blocks.GLASS_PANE.defaultBlockState());
        b.set(-1, 1, DEPTH, Blocks.GLASS_PANE.defaultBlockState());

        // Front door, left open, facing out.
        BlockState door = Blocks.SPRUCE_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, b.dir("out"))
                .setValue(DoorBlock.OPEN, true);
        // Both halves share facing and the open state so they form one door.
        b.set(0, 0, 0, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        b.set(0, 1, 0, door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));

        // The cage: an iron-bar ring, X 1..3 (center 2), Z 3..5 (front at 3,
        // back at 5), Y 0..2.
        BlockState bars = Blocks.IRON_BARS.defaultBlockState();
        for (int y = 0; y <= 2; y++) {
            for (int x = 1; x <= 3; x++) {
                for (int z = 3; z <= 5; z++) {
                    if (x == 1 || x == 3 || z == 3 || z == 5) {
                        b.set(x, y, z, bars);
                    }
                }
            }
        }
        // A two-high gap in the cage's front.
        b.set(2, 0, 3, Blocks.AIR.defaultBlockState());
        // Opening X 2 at Z 3 makes a two-high entrance in the cage's front.
        b.set(2, 1, 3, Blocks.AIR.defaultBlockState());
        // Bars on both sides of the gap, reaching one block further forward.
        b.set(1, 0, 2, bars);
        b.set(1, 1, 2, bars);
        b.set(3, 0, 2, bars);
        b.set(3, 1, 2, bars);
        // A cobweb inside the cage.
        b.set(2, 0, 4, Blocks.COBWEB.defaultBlockState());

        // Lore signs along the left wall, facing right.
        Direction east = b.dir("right");
        Lore.wallSign(level, b.at(-HALF_W + 1, 0, 2), east, "weraisedamonster.lore.week.1");
        Lore.wallSign(level, b.at(-HALF_W + 1, 1, 2), east, "weraisedamonster.lore.week.2");
        Lore.wallSign(level, b.at(-HALF_W + 1, 2, 2), east, "weraisedamonster.lore.week.3");
        Lore.wallSign(level, b.at(-HALF_W + 1, 2, 3), east,
                "weraisedamonster.lore.week.4", "weraisedamonster.lore.week.4_note");

        // Back of the room: a lantern on a fence post and the diary lectern.
        b.set(-HALF_W + 1, 0, DEPTH - 1, Blocks.SPRUCE_FENCE.defaultBlockState());
        // The lantern stands on the fence at floor height, unlike the hanging one below.
        b.set(-HALF_W + 1, 1, DEPTH - 1, Blocks.LANTERN.defaultBlockState());
        BlockPos lectern = b.at(-HALF_W + 2, 0, DEPTH - 1);
        Lore.lectern(level, lectern, b.dir("out"), Lore.diary());

        // Hangs just under the slab roof at Y 3.
        b.set(0, 2, 3, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));

        // Supply chest, one item in a random slot of each row.
        BlockPos chestPos = b.at(-HALF_W + 1, 0, 1);
        level.setBlock(chestPos, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, east), Block.UPDATE_CLIENTS);
        // Filling is skipped if no chest block entity is found at the position.
        if (level.getBlockEntity(chestPos) instanceof ChestBlockEntity chest) {
            // Slots 0..26 are three rows of nine. nextInt(9) gives 0..8, so the offsets 0, 9 and
            // 18 put one item in each row, for example 4, 13 and 26.
            chest.setItem(rnd.nextInt(9), new ItemStack(Items.HAY_BLOCK));
            chest.setItem(9 + rnd.nextInt(9), new ItemStack(Items.FLINT_AND_STEEL));
            chest.setItem(18 + rnd.nextInt(9), new ItemStack(Items.CAMPFIRE, 2));
        }

        // Recompute the connections of bars, panes and fences now that
        // everything is placed.
        for (int x = -HALF_W; x <= HALF_W; x++) {
            for (int y = 0; y <= 2; y++) {
                for (int z = 0; z <= DEPTH; z++) {
                    BlockPos p = b.at(x, y, z);
                    BlockState s = level.getBlockState(p);
                    if (s.getBlock() instanceof CrossCollisionBlock) {
                        // Placing blocks with UPDATE_CLIENTS alone leaves bars, panes and fences
                        // unconnected, so their shapes are recomputed here, after every block is
                        // down. The scan covers X -4..4, Y 0..2, Z 0..6, which includes the bars
                        // at Z 2 and the fence.
                        level.setBlock(p, Block.updateFromNeighbourShapes(s, level, p), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    }
                }
            }
        }

        Map<String, BlockPos> markers = new LinkedHashMap<>();
        // The site is stored immutable so a mutable caller position cannot shift this marker
        // later.
        markers.put("station", site.immutable());
        markers.put("station_door", b.at(0, 0, 0));
        markers.put("station_cage", b.at(2, 0, 4));
        // Z 2 lies in front of the gap, between the forward bars at X 1 and X 3.
        markers.put("station_cage_front", b.at(2, 0, 2));
        markers.put("station_lectern", lectern);
        markers.put("station_chest", chestPos);
        markers.put("station_house_a", b.at(-HALF_W, 0, 0));
        // These are opposite corners of the wall box: front left at the bottom, back right at the
        // top.
        markers.put("station_house_b", b.at(HALF_W, 2, DEPTH));
        WeRaisedAMonsterMod.LOGGER.info("Story: keeper's station built at {} facing {}", site.toShortString(), facing);
        return markers;
    }
}
