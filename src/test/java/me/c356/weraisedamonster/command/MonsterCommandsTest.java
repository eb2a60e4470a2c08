/*
 * Tests the operator command tree. Most tests play a scripted host session with HostRun.play, then
 * cut each command's reply out of the log with reply and match its chat, story, payload, sound and
 * suggestion lines. The commands cover assets, clips and debug props, debug creatures, starting,
 * status, skipping, stage jumps, events and reset. One test builds a bare server and dispatcher
 * instead, to show that a source below permission level 2 never reaches the tree.
 */
package me.c356.weraisedamonster.command;

import static me.c356.weraisedamonster.HostRun.reply;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import me.c356.weraisedamonster.HostRun;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The operator commands under /weraisedamonster, typed by the player as the start plays them. */
class MonsterCommandsTest {

    @Test
    void clipPlacesADebugPropAssetListAndInfoDescribeTheRigsAndClearRemovesTheProps() {
        // Of the five clip commands, walk and nope are refused, leaving two successful ones. That
        // is why the first clear expects two debug entities.
        String out = HostRun.play(
                "/weraisedamonster asset list",
                "/weraisedamonster asset info podkidysh_s1",
                "/weraisedamonster clip podkidysh_s1",
                "/weraisedamonster clip podkidysh_s1 rest once 10",
                "/weraisedamonster clip podkidysh_s1 walk",
                "/weraisedamonster clip nope",
                "tab /weraisedamonster clip podkidysh_s",
                "tab /weraisedamonster clip podkidysh_s1 r",
                "tab /weraisedamonster clip ",
                "tab /weraisedamonster clear",
                "/weraisedamonster clear",
                "/weraisedamonster clear");
        assertTrue(reply(out, "/weraisedamonster asset list").contains("[chat] podkidysh_s1, podkidysh_s2, "), out);
        assertTrue(reply(out, "/weraisedamonster asset info podkidysh_s1")
                .matches("(?s).*\\[chat] podkidysh_s1: \\d+ nodes; sockets: socket_mouth, .*"), out);
        // With no clip named, rest plays looping from 0.00 s. The next line shows that the once
        // argument changes only the mode shown.
        assertTrue(reply(out, "/weraisedamonster clip podkidysh_s1").contains("[chat] podkidysh_s1: playing rest (0.00 s, loop)"), out);
        assertTrue(reply(out, "/weraisedamonster clip podkidysh_s1 rest once 10").contains("playing rest (0.00 s, once)"), out);
        assertTrue(reply(out, "/weraisedamonster clip podkidysh_s1 walk").contains("Asset podkidysh_s1 has no clip walk. Clips: "), out);
        assertTrue(reply(out, "/weraisedamonster clip nope").contains("Unknown asset: nope"), out);
        // Asset ids are offered from the catalogue, clips from the asset's rig plus rest.
        assertTrue(reply(out, "tab /weraisedamonster clip podkidysh_s").contains("[suggest] podkidysh_s1, podkidysh_s2, podkidysh_s2_blood"), out);
        assertTrue(reply(out, "tab /weraisedamonster clip podkidysh_s1 r").contains("[suggest] rest"), out);
        // After a space every asset is offered; a word typed in full is not offered again.
        assertTrue(reply(out, "tab /weraisedamonster clip").contains("[suggest] bird_bones, bones_femur, "), out);
        // Nothing follows the suggestion marker, so clear offers no completions.
        assertTrue(reply(out, "tab /weraisedamonster clear").endsWith("[suggest] "), out);
        // The two props placed above are removed, and only once.
        int first = out.indexOf("Removed 2 debug entities");
        // first >= 0 requires the two-prop reply to exist, and the zero-count reply must come
        // after it, from the second clear.
        assertTrue(first >= 0 && out.indexOf("Removed 0 debug entities") > first, out);
    }

    @Test
    void creatureSpawnsADebugCreatureTheOtherSubcommandsDriveAndRemove() {
        // Drives the creature subcommands first with no creature, then with a debug one, then with
        // the story's own creature from stage s1.
        String out = HostRun.play(
                "/weraisedamonster creature stay",
                "/weraisedamonster creature spawn 2",
                "/weraisedamonster status",
                "/weraisedamonster creature remove",
                "/weraisedamonster creature follow",
                "/weraisedamonster creature spawn 1",
                "/weraisedamonster clear",
                "/weraisedamonster stage s1",
                "wait 1",
                "/weraisedamonster creature stage 4",
                "/weraisedamonster status");
        // Before anything is spawned, stay finds no creature to address.
        assertTrue(reply(out, "/weraisedamonster creature stay").contains("No creature nearby"), out);
        assertTrue(reply(out, "/weraisedamonster creature spawn 2").contains("[chat] podkidysh stage 2"), out);
        // The story ignores a debug creature.
        assertTrue(reply(out, "/weraisedamonster status").contains("creature=none"), out);
        // After remove, follow again finds nothing, which shows remove took the stage-2 debug
        // creature away.
        assertTrue(reply(out, "/weraisedamonster creature follow").contains("No creature nearby"), out);
        // Only the creature from spawn 1 is left for clear to count, since remove already took the
        // first one.
        assertTrue(reply(out, "/weraisedamonster clear").contains("Removed 1 debug entities"), out);
        // The nearest creature, here the story's, takes the stage it is given.
        assertTrue(reply(out, "/weraisedamonster status", 2).contains(" creature=S4 "), out);
    }

    @Test
    void startBeginsTheStoryOnceAndRefusesASecondStart() {
        String out;
        // The property keeps the story from starting by itself, so status reads NONE and start can
        // be exercised by hand.
        System.setProperty("weraisedamonster.noAutoStart", "true");
        try {
            out = HostRun.play("/weraisedamonster status", "/weraisedamonster start", "/weraisedamonster start");
        } finally {
            // Cleared in finally because system properties are process-wide and would otherwise
            // hold back the automatic start in later sessions.
            System.clearProperty("weraisedamonster.noAutoStart");
        }
        String started = out.substring(out.indexOf("> /weraisedamonster start"));
        assertTrue(reply(out, "/weraisedamonster status").contains("state=NONE"), out);
        // The state change is logged before the chat confirmation goes out.
        assertTrue(started.indexOf("Story: -> PROLOGUE") < started.indexOf("[chat] The story has started"), out);
        assertTrue(started.contains("Story started by Player with 1 participants"), out);
        // Day time 0 is before the hook window: the prologue waits for the morning.
        assertTrue(started.contains("[chat] The story starts in the morning."), out);
        // The search begins after the first confirmation, so the refusal can only come from the
        // second start.
        assertTrue(started.substring(started.indexOf("has started")).contains("The story is already running"), out);
    }

    @Test
    void statusPrintsStateTimersCreatureParticipantsPlacesAndTrap() {
        String status = reply(HostRun.play("/weraisedamonster status"), "/weraisedamonster status");
        // The hungry_in value is left open.
        assertTrue(status.contains("[chat] state=PROLOGUE t=0s hungry_in="), status);
        // The remainder is matched exactly: the timers and trap, one line per participant, the
        // places list, the trap line and the morning notice.
        assertTrue(status.contains(" molt_in=-1s trap=- creature=none\n Player role=-1 scars=0\n places=[origin]\nTrap: none\n"
                + "The story starts in the morning."), status);
    }

    @Test
    void skipHurriesThePhaseOrSaysItWaitsForTheMorning() {
        // The first skip runs while the prologue waits for morning; the second runs after the jump
        // to S1.
        String out = HostRun.play("/weraisedamonster skip", "/weraisedamonster stage s1",
                "/weraisedamonster skip", "wait 21");
        assertTrue(reply(out, "/weraisedamonster skip").contains("[chat] That waits for the morning"), out);
        // lastIndexOf selects the second skip, made in S1.
        String skipped = out.substring(out.lastIndexOf("> /weraisedamonster skip"));
        assertTrue(skipped.contains("[chat] Skipped"), out);
        // S1's molt is due at once: the next story second starts it.
        assertTrue(reply(skipped, "wait 21").contains("Story: -> MOLT_1"), out);
    }

    @Test
    void stageJumpsForwardHandsOverTheSkippedMoltAndStatusShowsIt() {
        String out = HostRun.play("/weraisedamonster stage bogus", "/weraisedamonster stage s2", "wait 1",
                "/weraisedamonster status", "/weraisedamonster stage prologue");
        // The state name is reported upper-cased, so the argument is normalized before lookup.
        assertTrue(reply(out, "/weraisedamonster stage bogus").contains("Unknown state: BOGUS"), out);
        String jump = reply(out, "/weraisedamonster stage s2");
        // Jumping past MOLT_1 hands that skipped molt to the only participant, Player.
        assertTrue(jump.contains("[story] jump_molt 1 to Player"), jump);
        // The state change to S2 is logged before the chat confirmation.
        assertTrue(jump.indexOf("Story: -> S2") < jump.indexOf("[chat] Jumped to S2"), jump);
        String status = reply(out, "/weraisedamonster status");
        assertTrue(status.contains("state=S2 ") && status.contains(" creature=S2 "), status);
        assertTrue(status.contains(" Player role=0 scars=0 FAVORITE"), status);
        // Asking for PROLOGUE from S2 is refused, because stage only moves forward.
        assertTrue(reply(out, "/weraisedamonster stage prologue").contains("Cannot go back from here"), out);
    }

    @Test
    void eventPlaysTheNamedSceneNowOrSaysWhyNot() {
        // The first molt event runs in PROLOGUE and the dog event in S1; both are refused with the
        // stage they need.
        String out = HostRun.play("/weraisedamonster event molt", "/weraisedamonster stage s1",
                "/weraisedamonster event dog", "/weraisedamonster event nope", "/weraisedamonster event molt");
        assertTrue(reply(out, "/weraisedamonster event molt").contains("Not a stage that molts"), out);
        assertTrue(reply(out, "/weraisedamonster event dog").contains("Only at stage 2"), out);
        assertTrue(reply(out, "/weraisedamonster event nope").contains("Unknown event: nope"), out);
        // lastIndexOf selects the molt event sent after the jump to S1, which enters MOLT_1.
        String molt = out.substring(out.lastIndexOf("> /weraisedamonster event molt"));
        assertTrue(molt.contains("Story: -> MOLT_1") && molt.contains("[story] molt_start stage=1"), molt);
        assertTrue(molt.contains("[chat] Event: molt"), molt);
    }

    @Test
    void eventOrderTensionAndGlimpseForceTheirScenes() {
        // The first order is sent in PROLOGUE and is refused; the later ones run in S1.
        String out = HostRun.play("/weraisedamonster event order feed", "/weraisedamonster stage s1", "wait 1",
                "/weraisedamonster event order bogus", "/weraisedamonster event order feed 60", "wait 40",
                "/weraisedamonster event tension bogus", "/weraisedamonster event tension distant_cuckoo",
                "/weraisedamonster event glimpse");
        assertTrue(reply(out, "/weraisedamonster event order feed").contains("Only while it is being raised"), out);
        assertTrue(reply(out, "/weraisedamonster event order bogus").contains("Unknown order: bogus"), out);
        String order = reply(out, "/weraisedamonster event order feed 60");
        // The trailing 60 in the command becomes the order's seconds.
        assertTrue(order.contains("[story] order_issued feed to=Player seconds=60"), order);
        assertTrue(order.contains("[chat] Event: order feed"), order);
        // The panel follows once the creature's line has landed.
        assertTrue(reply(out, "wait 40").contains("[payload->client] Order"), out);
        assertTrue(reply(out, "/weraisedamonster event tension bogus").contains("Unknown tension event: bogus"), out);
        String tension = reply(out, "/weraisedamonster event tension distant_cuckoo");
        // The distant cuckoo is played at a world position, as shown by the @ in the sound line.
        assertTrue(tension.contains("[sound] weraisedamonster:cuckoo.distant @"), tension);
        assertTrue(tension.contains("[chat] Event: tension distant_cuckoo"), tension);
        String glimpse = reply(out, "/weraisedamonster event glimpse");
        assertTrue(glimpse.contains("[story] glimpse shown creature to Player"), glimpse);
        assertTrue(glimpse.contains("[chat] Event: glimpse"), glimpse);
    }

    @Test
    void resetConfirmWipesTheStoryAndItsCreature() {
        // The final use command probes for a remaining creature after the reset.
        String out = HostRun.play("/weraisedamonster stage s1", "wait 1", "/weraisedamonster reset confirm",
                "/weraisedamonster status", "use weraisedamonster:podkidysh");
        String reset = reply(out, "/weraisedamonster reset confirm");
        // The reset also sends a SkyTint payload to the client as well as the chat notice.
        assertTrue(reset.contains("[payload->client] SkyTint") && reset.contains("[chat] The story was reset"), reset);
        String status = reply(out, "/weraisedamonster status");
        assertTrue(status.contains("state=NONE") && status.contains("creature=none"), status);
        // The use command finds no podkidysh, so the reset removed the story's creature as well as
        // its state.
        assertTrue(reply(out, "use weraisedamonster:podkidysh").contains("no weraisedamonster:podkidysh here"), out);
    }

    @Test
    void aSourceBelowGamemasterLevelDoesNotReachTheTree() throws CommandSyntaxException {
        // No HostRun session here: a bare server gets the tree registered straight onto its
        // dispatcher.
        MinecraftServer server = new MinecraftServer();
        MonsterCommands.register(server.getCommands().getDispatcher());
        var dispatcher = server.getCommands().getDispatcher();
        // The last constructor argument is the permission level, here 0. Brigadier hides nodes
        // whose requirement fails, so the command reads as unknown rather than as forbidden.
        CommandSourceStack player = new CommandSourceStack(server, server.overworld(), Vec3.ZERO, new Vec2(0, 0), null, 0);
        CommandSyntaxException refused = assertThrows(CommandSyntaxException.class,
                () -> dispatcher.execute("weraisedamonster asset list", player));
        assertTrue(refused.getMessage().contains("Unknown command"), refused.getMessage());
        CommandSourceStack op = new CommandSourceStack(server, server.overworld(), Vec3.ZERO, new Vec2(0, 0), null, 2);
        // At level 2 the same command runs, and its positive result shows it succeeded.
        assertTrue(dispatcher.execute("weraisedamonster asset list", op) > 0);
    }
}
