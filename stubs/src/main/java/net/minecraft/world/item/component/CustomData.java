// Stand-in for Minecraft's CustomData: free-form NBT carried by an item stack.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

public record CustomData(CompoundTag tag) {
}
