// Stand-in for Minecraft's ItemParticleOption: item-textured particles of an item.
package net.minecraft.core.particles;

import net.minecraft.world.item.Item;

public record ItemParticleOption(ParticleType<ItemParticleOption> type, Item item) implements ParticleOptions {
    @Override
    public ParticleType<ItemParticleOption> getType() {
        return type;
    }
}
