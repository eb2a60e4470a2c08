// Stand-in for Minecraft's ParticleOptions: a particle to spawn, with its type and any parameters.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
