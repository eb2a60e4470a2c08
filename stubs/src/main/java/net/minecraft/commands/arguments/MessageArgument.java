// Stand-in for Minecraft's MessageArgument: a chat message, the rest of the typed line (the game's client
// sends a command that has one signed).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public class MessageArgument implements ArgumentType<String> {
    public static MessageArgument message() {
        return new MessageArgument();
    }

    public static Component getMessage(CommandContext<CommandSourceStack> context, String name) {
        return Component.literal(context.getArgument(name, String.class));
    }

    @Override
    public String parse(String rest) {
        return rest;
    }

    @Override
    public boolean greedy() {
        return true;
    }
}
