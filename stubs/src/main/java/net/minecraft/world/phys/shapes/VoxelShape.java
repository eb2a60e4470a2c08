// Stand-in for Minecraft's VoxelShape: a block's shape as a list of boxes in block-local coordinates.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /** The highest coordinate along an axis, or 0 for an empty shape. */
    public double max(Direction.Axis axis) {
        double m = boxes.isEmpty() ? 0 : Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) {
            m = Math.max(m, switch (axis) { case X -> b.maxX; case Y -> b.maxY; case Z -> b.maxZ; });
        }
        return m;
    }
}
