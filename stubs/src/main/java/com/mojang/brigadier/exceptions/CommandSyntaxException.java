// Replacement for brigadier's CommandSyntaxException: a typed line that cannot be run, with a
// message saying what was wrong and, when known, where in the line.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }

    /** The message followed by the position and up to ten characters of the line before it. */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(cursor == 0 ? message : message + " at position " + cursor + ": "
                + (cursor > 10 ? "..." : "") + input.substring(Math.max(0, cursor - 10), cursor) + "<--[HERE]");
    }
}
