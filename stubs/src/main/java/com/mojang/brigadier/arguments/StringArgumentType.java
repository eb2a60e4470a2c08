// Replacement for brigadier's StringArgumentType: a single word of letters, digits and _-.+
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /**
     * Gets the word already split out, unlike brigadier, which reads from a StringReader.
     */
    @Override
    public String parse(String word) throws CommandSyntaxException {
        if (!word.matches("[0-9A-Za-z_.+-]*")) {
            throw new CommandSyntaxException("Invalid word '" + word + "': only letters, digits and _ - . + are allowed");
        }
        return word;
    }
}
