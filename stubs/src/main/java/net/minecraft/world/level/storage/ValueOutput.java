// Stand-in for Minecraft's ValueOutput: where an entity writes its saved values.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    /** Saves the value under key through the codec (nothing when it does not encode). */
    <T> void store(String key, Codec<T> codec, T value);
}
