// Replacement for DataFixerUpper's MapCodec: a codec for a value written as a map of fields. Here it is only
// a type to name: a structure processor reports and registers one (made by unit), and nothing encodes or
// decodes with it.
package com.mojang.serialization;

public abstract class MapCodec<A> {
    /** The codec of a value with no fields (in the game, it reads back as this same instance). */
    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {};
    }
}
