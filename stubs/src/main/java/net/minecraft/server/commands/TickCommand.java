// Stand-in for Minecraft's TickCommand: /tick freeze and /tick unfreeze.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class TickCommand {
    private TickCommand() {}

    /**
     * Only freeze and unfreeze are registered here; the game's /tick also has query, rate, step
     * and sprint.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("tick").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(Commands.literal("freeze").executes(c -> setFrozen(c.getSource(), true)))
                .then(Commands.literal("unfreeze").executes(c -> setFrozen(c.getSource(), false))));
    }

    private static int setFrozen(CommandSourceStack source, boolean frozen) {
        source.getServer().tickRateManager().setFrozen(frozen);
        source.sendSuccess(() -> Component.translatable(frozen ? "commands.tick.status.frozen" : "commands.tick.status.running"), true);
        return 1;
    }
}
