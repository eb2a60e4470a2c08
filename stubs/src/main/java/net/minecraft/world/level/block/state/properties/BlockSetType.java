// Stand-in for Minecraft's BlockSetType: the material family of doors and similar blocks.
package net.minecraft.world.level.block.state.properties;

public record BlockSetType(String name, boolean canOpenByHand) {
    public static final BlockSetType IRON = new BlockSetType("iron", false);
    public static final BlockSetType SPRUCE = new BlockSetType("spruce", true);
}
