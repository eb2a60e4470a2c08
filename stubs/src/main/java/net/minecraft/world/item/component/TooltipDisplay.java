// Stand-in for Minecraft's TooltipDisplay: whether an item stack's tooltip is hidden.
package net.minecraft.world.item.component;

public record TooltipDisplay(boolean hideTooltip) {
}
