// Stand-in for Minecraft's ValueInput: where an entity reads its saved values, with fallbacks.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;

public interface ValueInput {
    boolean getBooleanOr(String key, boolean fallback);

    int getIntOr(String key, int fallback);

    float getFloatOr(String key, float fallback);

    double getDoubleOr(String key, double fallback);

    String getStringOr(String key, String fallback);

    /** The value saved under key through the codec, if there is one and it reads. */
    <T> Optional<T> read(String key, Codec<T> codec);
}
