// Stand-in for Minecraft's StructureTemplate: a structure read from its NBT (size, palette, blocks) that can
// be saved back, measured and placed turned about a pivot, its blocks passed through the processors.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Only the single "palette" list is read; the "palettes" form and entities, both of which
 * Minecraft loads, are left out.
 */
public class StructureTemplate {
    private final CompoundTag root;
    private final BlockPos size;
    private final List<StructureBlockInfo> blocks = new ArrayList<>();

    /** Reads the structure NBT: size [x, y, z], palette [{Name, Properties}], blocks [{pos, state, nbt}]. */
    public StructureTemplate(CompoundTag root) {
        this.root = root.copy();
        ListTag s = root.getListOrEmpty("size");
        this.size = new BlockPos(s.getIntOr(0, 0), s.getIntOr(1, 0), s.getIntOr(2, 0));
        ListTag palette = root.getListOrEmpty("palette");
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) states.add(readState(palette.getCompoundOrEmpty(i)));
        ListTag list = root.getListOrEmpty("blocks");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag b = list.getCompoundOrEmpty(i);
            ListTag p = b.getListOrEmpty("pos");
            int index = b.getIntOr("state", -1);
            BlockState state = index >= 0 && index < states.size() ? states.get(index) : null;
            // An entry whose state index falls outside the palette is dropped here, where
            // Minecraft's palette gives air for it.
            if (state == null) continue;
            blocks.add(new StructureBlockInfo(new BlockPos(p.getIntOr(0, 0), p.getIntOr(1, 0), p.getIntOr(2, 0)),
                    state, b.getCompound("nbt").orElse(null)));
        }
    }

    /** A palette entry as a state, or null when the block is unknown. */
    private static BlockState readState(CompoundTag entry) {
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(entry.getStringOr("Name", "minecraft:air")));
        if (block == null) return null;
        BlockState state = block.defaultBlockState();
        CompoundTag props = entry.getCompoundOrEmpty("Properties");
        for (String key : props.keySet()) {
            Property<?> p = block.getStateDefinition().getProperty(key);
            if (p != null) state = withValue(state, p, props.getStringOr(key, ""));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> p, String value) {
        return p.getValue(value).map(v -> state.setValue(p, v)).orElse(state);
    }

    /** Writes the structure's NBT into tag. */
    public CompoundTag save(CompoundTag tag) {
        for (String key : root.keySet()) tag.put(key, root.get(key).copy());
        return tag;
    }

    /** Where a template-local position lands, mirrored then turned about the settings' pivot. */
    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return transform(pos, settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
    }

    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        if (mirror == Mirror.LEFT_RIGHT) z = -z;
        else if (mirror == Mirror.FRONT_BACK) x = -x;
        int px = pivot.getX(), pz = pivot.getZ();
        return switch (rotation) {
            case NONE -> new BlockPos(x, y, z);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
        };
    }

    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos origin) {
        BlockPos far = new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1);
        return BoundingBox.fromCorners(origin.offset(calculateRelativePosition(settings, BlockPos.ZERO)),
                origin.offset(calculateRelativePosition(settings, far)));
    }

    /** Places every block the processors keep, turned by the settings; false when there is nothing to place. */
    public boolean placeInWorld(ServerLevel level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        for (StructureBlockInfo local : blocks) {
            BlockPos at = origin.offset(calculateRelativePosition(settings, local.pos()));
            // The state is turned but never mirrored, and only horizontal facing and 16-step
            // rotation change, where Minecraft mirrors and then rotates each state through its own
            // block.
            StructureBlockInfo info = new StructureBlockInfo(at, rotate(local.state(), settings.getRotation()), local.nbt());
            for (StructureProcessor p : settings.getProcessors()) {
                info = p.processBlock(level, origin, pivot, local.pos(), info, settings);
                if (info == null) break;
            }
            if (info != null) {
                // Only the state is set: the nbt block entity data is never applied, unlike
                // Minecraft, which loads it into the placed block entity.
                level.setBlock(info.pos(), info.state(), settings.getKnownShape() ? flags | Block.UPDATE_KNOWN_SHAPE : flags);
            }
        }
        return true;
    }

    /** Turns the state's facing and sign rotation with the structure. */
    private static BlockState rotate(BlockState state, Rotation rotation) {
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            Direction d = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, rotation.rotate(d));
        }
        if (state.hasProperty(BlockStateProperties.ROTATION_16)) {
            int r = state.getValue(BlockStateProperties.ROTATION_16);
            state = state.setValue(BlockStateProperties.ROTATION_16, (r + rotation.ordinal() * 4) % 16);
        }
        return state;
    }

    /** One block of a structure: where, what, and its block entity data. */
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }
}
