// Stand-in for Minecraft's RegistryAccess: the registries a level or server sees, looked up by registry key.
package net.minecraft.core;

import java.util.List;
import java.util.Optional;

import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey);

    /** The registered holder of this key, if its registry is here and holds it. */
    default <T> Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return this.<T>lookup(key.registryKey()).flatMap(r -> r.get(key));
    }

    default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
        return RegistryOps.create(ops, this);
    }

    /** A fixed set of registries. */
    record ImmutableRegistryAccess(List<? extends Registry<?>> registries) implements RegistryAccess {
        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
            for (Registry<?> r : registries) {
                if (r.key().equals(registryKey)) return Optional.of((Registry<T>) r);
            }
            return Optional.empty();
        }
    }
}
