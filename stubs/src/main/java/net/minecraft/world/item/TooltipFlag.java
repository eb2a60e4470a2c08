// Stand-in for Minecraft's TooltipFlag: whether a tooltip is the normal or the advanced (F3+H) one.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}
