// Stand-in for Minecraft's SavedDataType: how a kind of saved data is named, made and encoded.
package net.minecraft.world.level.saveddata;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

/** dataFixType: the data-fixer type of the saved form (unused here, the mod passes null). */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec, Object dataFixType) {
}
