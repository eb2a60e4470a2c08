// Replacement for DataFixerUpper's MapCodec: a codec for a value written as a map of fields.
// The mod only needs unit: a value with no fields, always decoded as the same instance.
package com.mojang.serialization;

import java.util.Map;

public abstract class MapCodec<A> {
    public abstract <T> DataResult<T> encode(DynamicOps<T> ops, A input);

    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, T input);

    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<T> encode(DynamicOps<T> ops, A input) {
                return DataResult.success(ops.createMap(Map.of()));
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).map(fields -> value);
            }
        };
    }
}
