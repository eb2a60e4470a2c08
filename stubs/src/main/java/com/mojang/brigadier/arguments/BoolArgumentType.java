// Replacement for brigadier's BoolArgumentType: the word true or false.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class BoolArgumentType implements ArgumentType<Boolean> {
    private BoolArgumentType() {
    }

    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(String word) throws CommandSyntaxException {
        // Only the bare word is matched, so a quoted "true" fails here, whereas brigadier reads it
        // through readString and accepts it.
        return switch (word) {
            case "true" -> true;
            case "false" -> false;
            case "" -> throw new CommandSyntaxException("Expected bool");
            default -> throw new CommandSyntaxException("Invalid bool, expected true or false but found '" + word + "'");
        };
    }
}
