// Stand-in for Fabric API's FabricParticleTypes: makes particle types for mods to register.
package net.fabricmc.fabric.api.particle.v1;

import net.minecraft.core.particles.SimpleParticleType;

public final class FabricParticleTypes {
    private FabricParticleTypes() {}

    /** alwaysSpawn: spawned even past the client's particle limit. */
    public static SimpleParticleType simple(boolean alwaysSpawn) {
        return new SimpleParticleType(alwaysSpawn);
    }
}
