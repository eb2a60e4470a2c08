// Stand-in for Fabric API's ParticleProviderRegistry: the client's particle provider per particle type,
// made from the type's sprite set when the particle engine needs it.
package net.fabricmc.fabric.api.client.particle.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public final class ParticleProviderRegistry {
    private static final ParticleProviderRegistry INSTANCE = new ParticleProviderRegistry();

    private final Map<ParticleType<?>, PendingParticleFactory<?>> factories = new HashMap<>();

    private ParticleProviderRegistry() {}

    public static ParticleProviderRegistry getInstance() {
        return INSTANCE;
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, PendingParticleFactory<T> factory) {
        factories.put(type, factory);
    }

    /** The factory registered for the type, or null. */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> PendingParticleFactory<T> get(ParticleType<T> type) {
        return (PendingParticleFactory<T>) factories.get(type);
    }

    /** Makes the provider once the type's sprites are known. */
    @FunctionalInterface
    public interface PendingParticleFactory<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
