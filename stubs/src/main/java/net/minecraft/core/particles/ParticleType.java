// Stand-in for Minecraft's ParticleType: a registered kind of particle; O is its options class.
package net.minecraft.core.particles;

public class ParticleType<O extends ParticleOptions> {
    private final boolean overrideLimiter;

    public ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }

    /** True when the particle is spawned even past the client's particle limit. */
    public boolean getOverrideLimiter() {
        return overrideLimiter;
    }
}
