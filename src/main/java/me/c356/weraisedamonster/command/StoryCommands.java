/*
 * Registers story-debug subcommands on a Brigadier root node and carries them out against the
 * server's StorySession and StoryDirector. Each executor reads its arguments from the context,
 * calls one StoryDirector action and turns the returned Outcome into a chat message through
 * report. It returns 1 on success and 0 on failure as the Brigadier result. The skip, event,
 * order, tension and glimpse actions run inside Beats.forced, while start, stage and reset call
 * the director directly. status reads session fields, the creature and the trap status and builds
 * one text report from them.
 */
package me.c356.weraisedamonster.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.story.Beats;
import me.c356.weraisedamonster.story.Glimpse;
import me.c356.weraisedamonster.story.Orders;
import me.c356.weraisedamonster.story.Ritual;
import me.c356.weraisedamonster.story.Story;
import me.c356.weraisedamonster.story.StoryDirector;
import me.c356.weraisedamonster.story.StorySession;
import me.c356.weraisedamonster.story.StoryState;
import me.c356.weraisedamonster.story.StoryTime;
import me.c356.weraisedamonster.story.Tension;
import me.c356.weraisedamonster.story.Trap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

// Story debug subcommands: start/status/skip/stage/event/reset.
public final class StoryCommands {

    // Event ids suggested for the generic event argument.
    static final List<String> EVENTS = List.of(
            "hook", "molt", "dog", "guide", "lure", "knock", "hide", "trip",
            "transform", "call", "light", "eat_me", "night", "morning",
            "order", "tension", "glimpse", "egg_break", "egg_hatch", "bednest", "dogdig", "shoulder",
            "seek", "breakfast", "lesson", "groom", "cow",
            "skin_cry", "night2", "carry", "family",
            "sleep", "pets");

    /**
     * The class holds only static members, so no instance is ever created.
     */
    private StoryCommands() {}

    /**
     * Adds every branch to a root node that the caller builds and registers. Under "event", the
     * literal children order, tension and glimpse share their level with the generic event word
     * argument; Brigadier picks a matching literal over an argument, so those three words reach
     * their own executors and not eventRun.
     */
    static void addTo(LiteralArgumentBuilder<CommandSourceStack> root) {
        // The skip result goes through report, so only a DONE outcome shows the skipped message.
        // reset executes only after the extra "confirm" literal, because the bare "reset" node has
        // no executes. For order, a missing seconds argument is passed on as 0 and a missing
        // player as null, and seconds given by the player must be in 1..3600.
        root
            .then(Commands.literal("start")
                .executes(StoryCommands::start))
            .then(Commands.literal("status")
                .executes(StoryCommands::status))
            .then(Commands.literal("skip")
                .executes(c -> Beats.forced(() -> report(c, StoryDirector.skip(c.getSource().getServer()),
                    Component.translatable("commands.weraisedamonster.story.skipped")))))
            .then(Commands.literal("stage")
                .then(Commands.argument("state", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        Arrays.stream(StoryState.values()).map(s -> s.name().toLowerCase(Locale.ROOT)).toList(), b))
                    .executes(StoryCommands::stage)))
            .then(Commands.literal("event")
                .then(Commands.literal("order")
                    .then(Commands.argument("kind", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                            Arrays.stream(Orders.Kind.values()).map(Orders.Kind::id).toList(), b))
                        .executes(c -> order(c, 0, null))
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 3600))
                            .executes(c -> order(c, IntegerArgumentType.getInteger(c, "seconds"), null))
                            .then(Commands.argument("player", StringArgumentType.word())
                                .executes(c -> order(c, IntegerArgumentType.getInteger(c, "seconds"),
                                    StringArgumentType.getString(c, "player")))))))
                .then(Commands.literal("tension")
                    .then(Commands.argument("kind", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                            Arrays.stream(Tension.Event.values()).map(Tension.Event::id).toList(), b))
                        .executes(StoryCommands::tension)))
                .then(Commands.literal("glimpse")
                    .executes(c -> glimpse(c, Glimpse.Mode.CREATURE))
                    .then(Commands.literal("creature")
                        .executes(c -> glimpse(c, Glimpse.Mode.CREATURE)))
                    .then(Commands.literal("copy")
                        .executes(c -> glimpse(c, Glimpse.Mode.COPY))))
                .then(Commands.argument("event", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.suggest(EVENTS, b))
                    .executes(StoryCommands::event)))
            .then(Commands.literal("reset")
                .then(Commands.literal("confirm")
                    .executes(StoryCommands::reset)));
    }

    /**
     * Fails with a CommandSyntaxException before any check when the source is not a player.
     */
    static int start(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // COMPLETED is tested first, so a finished story reports "over" rather than the "already"
        // failure that StoryDirector.start returns when it refuses.
        if (StorySession.get(c.getSource().getServer()).state == StoryState.COMPLETED) {
            c.getSource().sendFailure(Component.translatable("commands.weraisedamonster.story.over"));
            return 0;
        }
        if (!StoryDirector.start(c.getSource().getServer(), p)) {
            c.getSource().sendFailure(Component.translatable("commands.weraisedamonster.story.already"));
            return 0;
        }
        // The true flag also sends the message to other operators, not only to the caller.
        c.getSource().sendSuccess(
            () -> Component.translatable("commands.weraisedamonster.story.started"), true);
        return 1;
    }

    /**
     * Session ticks are converted to seconds by dividing by 20; for example, now minus startTick
     * of 2400 prints t=120s.
     */
    static int status(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        StorySession s = StorySession.get(server);
        long now = Story.now(server);
        var sb = new StringBuilder();
        sb.append("state=").append(s.state)
            .append(" t=").append((now - s.startTick) / 20).append("s");
        // A hungryAt of zero or below prints "-"; a deadline already passed is clamped, so a gap
        // of -30 ticks gives -1, then 0s.
        sb.append(" hungry_in=").append(s.hungryAt <= 0 ? "-"
            : Math.max(0, (s.hungryAt - now) / 20) + "s")
            .append(" ignored=").append(s.ignoredMeals);
        sb.append(" molt_in=").append(StoryDirector.secondsToMolt(server)).append("s");
        // molting_for appears only while moltAt is positive, and it counts up from that tick.
        if (s.moltAt > 0) sb.append(" molting_for=").append((now - s.moltAt) / 20).append("s");
        // When a trap is set, its coordinates, the trapMolts value labelled mask and Trap's own
        // description of the current status are shown.
        sb.append(" trap=").append(s.trap == null ? "-"
            : s.trap.toShortString() + " mask=" + s.trapMolts
                + " " + Trap.describe(Trap.status(server)));
        // The creature lookup may return null, which prints "none" and skips the hidden check
        // below.
        var cr = Story.creature(server, s);
        sb.append(" creature=").append(cr == null ? "none"
            : "S" + cr.stage() + " " + cr.mode() + " " + cr.blockPosition().toShortString());
        // Flag 4 is reported as a hidden creature.
        if (cr != null && cr.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) sb.append(" hidden");
        // Hunt details apply only in the HUNT and RITUAL states and come from named refs and
        // timers on the session.
        if (s.state == StoryState.HUNT || s.state == StoryState.RITUAL) {
            ServerPlayer target = Story.player(server, s.ref("hunt_target"));
            sb.append(" hunt_target=").append(target != null ? target.getGameProfile().name() : "-");
            // Only a non-negative timer is shown. It is measured against the overworld clock time
            // rather than Story.now, and it is clamped before the division, so 500 ticks remaining
            // gives 25s.
            long dawn = s.timer("hunt_dawn");
            if (dawn >= 0) sb.append(" dawn_in=")
                .append(Math.max(0, dawn - server.overworld().getOverworldClockTime()) / 20).append("s");
            if (s.ref("hunt_victim") != null) sb.append(" eating");
        }
        if (s.state == StoryState.RITUAL) {
            sb.append(" ritual=").append(Ritual.describe(server));
        }
        // Each participant gets its own indented line, with EATEN and FAVORITE added only when
        // they apply.
        for (var p : s.participants) {
            sb.append("\n ").append(p.name).append(" role=").append(p.role)
                .append(" scars=").append(p.scars)
                .append(p.eaten ? " EATEN" : "")
                .append(p.uuid.equals(s.favorite) ? " FAVORITE" : "");
        }
        sb.append("\n places=").append(s.places.keySet());
        // The trap line is a translatable component, so it is appended to the literal text rather
        // than joined into the string builder.
        var out = Component.literal(sb.toString()).append("\n").append(trapLine(server, s));
        if (s.state == StoryState.PROLOGUE && s.has("prologue_waits_morning")) {
            out.append("\n").append(Component.translatable("weraisedamonster.story.starts_morning"));
        }
        // The false flag keeps the report to the caller only.
        c.getSource().sendSuccess(() -> out, false);
        return 1;
    }

    // Trap progress line: none, ready, or the list of parts still missing.
    static Component trapLine(MinecraftServer server, StorySession s) {
        // Every message key below shares this prefix.
        String k = "commands.weraisedamonster.status.trap.";
        var st = Trap.status(server);
        // Either a missing trap position or a null status gives the "none" line.
        if (s.trap == null || st == null) return Component.translatable(k + "none");
        String at = s.trap.getX() + " " + s.trap.getY() + " " + s.trap.getZ();
        // A ready trap needs no part list, only its position.
        if (st.ready()) return Component.translatable(k + "ready", at);
        List<Component> parts = new ArrayList<>();
        // Hay and sky are exclusive here: the sky part is listed only when hay is already present,
        // so at most one of the two appears.
        if (!st.hay()) parts.add(Component.translatable(k + "part.hay"));
        else if (!st.sky()) parts.add(Component.translatable(k + "part.sky"));
        // Each corner is an x/z offset from the trap, and y is taken from the trap itself. The
        // first sum is numeric because it is worked out before any string joins it, so trap x 10
        // with offset -2 prints 8.
        for (int[] corner : st.missingCorners()) {
            parts.add(Component.translatable(k + "part.campfire",
                s.trap.getX() + corner[0] + " " + s.trap.getY() + " " + (s.trap.getZ() + corner[1])));
        }
        // Each missing molt number picks its own message key suffix.
        for (int n : st.missingMolts()) parts.add(Component.translatable(k + "part.molt." + n));
        var list = Component.empty();
        // Parts are joined with a comma and space, with none before the first.
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) list.append(", ");
            list.append(parts.get(i));
        }
        return Component.translatable(k + "missing", at, list);
    }

    static int stage(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Suggestions are lower case, so the input is upper-cased to match the enum constant
        // names.
        String name = StringArgumentType.getString(c, "state").toUpperCase(Locale.ROOT);
        StoryState target;
        try {
            // valueOf throws IllegalArgumentException for an unknown name, which is turned into a
            // failure message.
            target = StoryState.valueOf(name);
        } catch (IllegalArgumentException e) {
            c.getSource().sendFailure(
                Component.translatable("commands.weraisedamonster.story.unknown_state", name));
            return 0;
        }
        // Arguments are evaluated left to right, so a non-player source throws here before jumpTo
        // runs.
        return report(c, StoryDirector.jumpTo(c.getSource().getServer(), target,
                c.getSource().getPlayerOrException()),
            Component.translatable("commands.weraisedamonster.story.stage", target.name()));
    }

    static int event(CommandContext<CommandSourceStack> c) {
        // The int returned by eventRun passes back through Beats.forced as the command result.
        return Beats.forced(() -> eventRun(c));
    }

    private static int eventRun(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        String ev = StringArgumentType.getString(c, "event");
        // Each named event returns straight from report; only night and morning fall out of the
        // switch to the shared success message after it.
        switch (ev) {
            case "hook" -> { return report(c, StoryDirector.hookNow(server),
                Component.translatable("commands.weraisedamonster.story.event", ev)); }
            case "molt" -> { return report(c, StoryDirector.moltNow(server),
                Component.translatable("commands.weraisedamonster.story.event", ev)); }
            case "dog" -> { return report(c, StoryDirector.dogNow(server),
                Component.translatable("commands.weraisedamonster.story.event", ev)); }
            case "guide" -> { return report(c, StoryDirector.guideNow(server),
                Component.translatable("commands.weraisedamonster.story.event", ev)); }
            case "lure" -> { return report(c, StoryDirector.lureNow(server),
                Component.translatable("commands.weraisedamonster.story.event", ev)); }
            case "knock" -> { return report(c, StoryDirector.knockNow(server),
                Component.translatable("commands.weraisedamonster.story.event", ev)); }
            case "hide" -> { return report(c, StoryDirector.hideNow(server),
                Component.translatable("commands.weraisedamonster.story.event", ev)); }
            case "trip" -> { return report(c, StoryDirector.tripNow(server),
                Component.translatable("commands.weraisedamonster.story.event", ev)); }
            case "transform" -> { return report(c, StoryDirector.transformNow(server),
                Component.translatable("commands.weraisedamonster.story.event", ev)); }
            case "call" -> { return report(c, StoryDirector.callNow(server),
                Component.translatable("commands.weraisedamonster.story.event", ev)); }
            // getPlayer yields null for a non-player source, and that value is passed on as is.
            case "light" -> { return report(c, StoryDirector.lightNow(server, c.getSource().getPlayer()),
                Component.translatable("commands.weraisedamonster.story.event", ev)); }
            case "eat_me" -> { return report(c, StoryDirector.eatMe(server, c.getSource().getPlayer()),
                Component.translatable("commands.weraisedamonster.story.event", ev)); }
            // This whole group calls one director method and passes the event id itself to pick
            // the action.
            case "egg_break", "egg_hatch", "bednest", "dogdig", "shoulder",
                 "seek", "breakfast", "lesson", "groom", "cow",
                 "skin_cry", "night2", "carry", "family", "sleep", "pets" -> { return report(c, StoryDirector.dayOneNow(server, ev, c.getSource().getPlayer()),
                 Component.translatable("commands.weraisedamonster.story.event", ev)); }
            // The clock is forwarded to 14000 through StoryTime rather than set directly.
            case "night" -> StoryTime.forwardTo(server, server.overworld(), 14000L);
            case "morning" -> StoryTime.skipToMorning(server, server.overworld());
            // Ids offered as suggestions but not listed in any case, including unknown words, end
            // here as a failure.
            default -> {
                c.getSource().sendFailure(
                    Component.translatable("commands.weraisedamonster.story.unknown_event", ev));
                return 0;
            }
        }
        // Time changes return no Outcome, so they are always reported as success and broadcast.
        c.getSource().sendSuccess(
            () -> Component.translatable("commands.weraisedamonster.story.event", ev), true);
        return 1;
    }

    static int order(CommandContext<CommandSourceStack> c, int seconds, String player) {
        // seconds and player arrive already resolved by the matching branch, with 0 and null
        // meaning not given.
        return Beats.forced(() -> orderRun(c, seconds, player));
    }

    private static int orderRun(CommandContext<CommandSourceStack> c, int seconds, String player) {
        String id = StringArgumentType.getString(c, "kind");
        // parse returns null for an unknown id, and that case is checked before any director call.
        Orders.Kind kind = Orders.Kind.parse(id);
        if (kind == null) {
            c.getSource().sendFailure(
                Component.translatable("commands.weraisedamonster.story.unknown_order", id));
            return 0;
        }
        // The success message prefixes the id with "order" so the chat tells it apart from a
        // generic event.
        return report(c, StoryDirector.orderNow(c.getSource().getServer(), kind, seconds, player),
            Component.translatable("commands.weraisedamonster.story.event", "order " + id));
    }

    static int tension(CommandContext<CommandSourceStack> c) {
        return Beats.forced(() -> tensionRun(c));
    }

    private static int tensionRun(CommandContext<CommandSourceStack> c) {
        String id = StringArgumentType.getString(c, "kind");
        // As with order, an unknown id yields null and a failure, without calling the director.
        Tension.Event e = Tension.Event.parse(id);
        if (e == null) {
            c.getSource().sendFailure(
                Component.translatable("commands.weraisedamonster.story.unknown_tension", id));
            return 0;
        }
        return report(c, StoryDirector.tensionNow(c.getSource().getServer(), e),
            Component.translatable("commands.weraisedamonster.story.event", "tension " + id));
    }

    static int glimpse(CommandContext<CommandSourceStack> c, Glimpse.Mode mode) {
        // A bare "glimpse" and "glimpse creature" both arrive here with CREATURE.
        return Beats.forced(() -> glimpseRun(c, mode));
    }

    private static int glimpseRun(CommandContext<CommandSourceStack> c, Glimpse.Mode mode) {
        // getPlayer may be null for a non-player source and is passed to the director unchanged.
        return report(c, StoryDirector.glimpseNow(c.getSource().getServer(),
                c.getSource().getPlayer(), mode),
            Component.translatable("commands.weraisedamonster.story.event", "glimpse"));
    }

    // DONE sends the given message; any other outcome sends its own key,
    // as success when ok() and as failure (returning 0) otherwise.
    static int report(CommandContext<CommandSourceStack> c,
                      StoryDirector.Outcome outcome, Component done) {
        if (outcome == StoryDirector.Outcome.DONE) {
            c.getSource().sendSuccess(() -> done, true);
            return 1;
        }
        // Every outcome other than DONE carries its own translation key, and ok() decides whether
        // that message is shown as success or failure.
        Component why = Component.translatable(outcome.key());
        if (outcome.ok()) {
            c.getSource().sendSuccess(() -> why, true);
            return 1;
        }
        c.getSource().sendFailure(why);
        return 0;
    }

    static int reset(CommandContext<CommandSourceStack> c) {
        // Reset returns no Outcome, so the command always reports success once the director call
        // returns.
        StoryDirector.reset(c.getSource().getServer());
        c.getSource().sendSuccess(
            () -> Component.translatable("commands.weraisedamonster.story.reset"), true);
        return 1;
    }
}
