// Stand-in for Minecraft's RotationSegment: converts directions to the 16-step sign/skull rotation.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class RotationSegment {
    private RotationSegment() {}

    /** South is 0, counting clockwise seen from above in sixteenths of a turn (west 4, north 8, east 12). */
    public static int convertToSegment(Direction d) {
        return d.get2DDataValue() * 4;
    }
}
