// Stand-in for Minecraft's TimeCommand: /time add, set and query on the overworld day clock.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;

public final class TimeCommand {
    private TimeCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The time argument here is a plain whole number of ticks, unlike the game's /time set and
        // /time add, which take a time argument that also accepts day and second units such as 1d
        // or 20s.
        LiteralArgumentBuilder<CommandSourceStack> set = Commands.literal("set")
                .then(Commands.argument("time", IntegerArgumentType.integer(0, Integer.MAX_VALUE))
                        .executes(c -> setTime(c.getSource(), IntegerArgumentType.getInteger(c, "time"))));
        for (String[] named : new String[][] {{"day", "1000"}, {"noon", "6000"}, {"night", "13000"}, {"midnight", "18000"}}) {
            int time = Integer.parseInt(named[1]);
            set.then(Commands.literal(named[0]).executes(c -> setTime(c.getSource(), time)));
        }
        dispatcher.register(Commands.literal("time").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(set)
                .then(Commands.literal("add")
                        .then(Commands.argument("time", IntegerArgumentType.integer(0, Integer.MAX_VALUE))
                                .executes(c -> addTime(c.getSource(), IntegerArgumentType.getInteger(c, "time")))))
                .then(Commands.literal("query")
                        .then(Commands.literal("daytime").executes(c -> query(c.getSource(), (int) (clockTime(c.getSource()) % 24000L))))
                        .then(Commands.literal("gametime").executes(c -> query(c.getSource(),
                                (int) (c.getSource().getLevel().getGameTime() % Integer.MAX_VALUE))))
                        .then(Commands.literal("day").executes(c -> query(c.getSource(), (int) (clockTime(c.getSource()) / 24000L))))));
    }

    private static Holder<WorldClock> overworldClock(MinecraftServer server) {
        return server.registryAccess().get(WorldClocks.OVERWORLD).orElseThrow();
    }

    private static long clockTime(CommandSourceStack source) {
        return source.getServer().clockManager().getTotalTicks(overworldClock(source.getServer()));
    }

    private static int setTime(CommandSourceStack source, int time) {
        MinecraftServer server = source.getServer();
        server.clockManager().setTotalTicks(overworldClock(server), time);
        source.sendSuccess(() -> Component.translatable("commands.time.set", time), true);
        return time;
    }

    private static int addTime(CommandSourceStack source, int ticks) {
        MinecraftServer server = source.getServer();
        server.clockManager().addTicks(overworldClock(server), ticks);
        int now = (int) (clockTime(source) % 24000L);
        source.sendSuccess(() -> Component.translatable("commands.time.set", now), true);
        return now;
    }

    private static int query(CommandSourceStack source, int value) {
        source.sendSuccess(() -> Component.translatable("commands.time.query", value), false);
        return value;
    }
}
