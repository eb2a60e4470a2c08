// Replacement for brigadier's ArgumentType: turns one word of a typed line into a value (or, for a
// greedy argument such as a chat message, the rest of the line).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;

    /** True when the argument takes the rest of the line, spaces and all. */
    default boolean greedy() {
        return false;
    }
}
