package me.c356.weraisedamonster.story;

import static me.c356.weraisedamonster.HostRun.reply;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.c356.weraisedamonster.HostRun;

import org.junit.jupiter.api.Test;

/** The player and the creature: clicks, hits, cheats, joining and leaving (Guards). */
class PlayerInteractionTest {

    @Test
    void rightClickingTheCreatureSkipsDebugCopiesAndBondsBeforeTheRide() {
        String out = HostRun.play(
                "/weraisedamonster stage nest", "wait 40",
                "/weraisedamonster creature spawn 1", "wait 20", "use weraisedamonster:podkidysh",
                "/weraisedamonster creature remove",
                "sneak on", "use weraisedamonster:podkidysh", "sneak off", "wait 260",
                "hold minecraft:feather", "use weraisedamonster:podkidysh");
        // A debug creature (the nearest) is not the session's: the click is left alone.
        assertTrue(reply(out, "use weraisedamonster:podkidysh").contains("[use] Pass"), out);
        // In the nest a player without a role bonds, even sneaking with an empty hand (no ride).
        String bond = reply(out, "use weraisedamonster:podkidysh", 2);
        assertTrue(bond.contains("[story] bond Player role=0 state=NEST") && !bond.contains("shoulder_on"), bond);
        // Once a parent, an item that is not food (and no order) is left to the game.
        assertTrue(reply(out, "use weraisedamonster:podkidysh", 3).contains("[use] Pass"), out);
    }

    @Test
    void hittingTheCreatureAnswersOncePerCooldownAndHarderByStage() {
        String out = HostRun.play(
                "/weraisedamonster stage s1", "wait 40",
                "attack weraisedamonster:podkidysh", "wait 10", "attack weraisedamonster:podkidysh",
                "/weraisedamonster stage s3", "wait 40", "attack weraisedamonster:podkidysh", "wait 40",
                "/weraisedamonster stage s4", "wait 40", "attack weraisedamonster:podkidysh", "wait 40");
        assertTrue(reply(out, "attack weraisedamonster:podkidysh").contains("[story] voice s1_14"), out);
        // Within 30 ticks of the first hit a second one gets no answer.
        assertFalse(reply(out, "attack weraisedamonster:podkidysh", 2).contains("s1_14"), out);
        // Stage 3 complains and hits back softly (1 HP); stage 4 roars, hits back for 4 and pushes.
        assertTrue(reply(out, "attack weraisedamonster:podkidysh", 3).contains("[story] voice s3_07"), out);
        assertTrue(reply(out, "wait 40", 3).contains("[story] retaliate stage=3 20.0->19.0"), out);
        assertTrue(reply(out, "attack weraisedamonster:podkidysh", 4).contains("[sound] weraisedamonster:roar @"), out);
        String back = reply(out, "wait 40", 5);
        assertTrue(back.contains("[story] retaliate stage=4 19.0->15.0") && back.contains("[story] retaliate_push pushed"), back);
    }

    @Test
    void gameCommandsAreCheatingWhileBondedOncePer30Seconds() {
        String out = HostRun.play(
                "/weraisedamonster stage nest", "wait 40", "/time set day",
                "use weraisedamonster:podkidysh", "wait 40",
                "/me waves", "/say hi", "wait 20", "/time set day");
        // Before the bond, and for chat commands (sent signed), nothing happens.
        assertFalse(reply(out, "/time set day").contains("misc_01"), out);
        assertFalse(reply(out, "/me waves").contains("misc_01"), out);
        String caught = reply(out, "/say hi");
        assertTrue(caught.contains("voice misc_01") && caught.contains("Story: cheat penalty for Player"), caught);
        assertFalse(reply(out, "/time set day", 2).contains("cheat penalty"), out);

        System.setProperty("weraisedamonster.noCheatPenalty", "true");
        try {
            out = HostRun.play("/weraisedamonster stage s1", "wait 40", "/time set day", "wait 5");
        } finally {
            System.clearProperty("weraisedamonster.noCheatPenalty");
        }
        assertFalse(out.contains("misc_01") || out.contains("cheat penalty"), out);
    }

    @Test
    void switchingToCreativeIsCaughtByTheGameModeCheck() {
        // Paced, the cheat cooldown is 30 ticks: the command lands just inside it, the once-a-second check after it.
        String out = HostRun.paced("/weraisedamonster stage s1", "wait 40", "/time set day", "wait 29",
                "/gamemode creative", "wait 20");
        assertTrue(reply(out, "/time set day").contains("Story: cheat penalty for Player"), out);
        assertFalse(reply(out, "/gamemode creative").contains("cheat penalty"), out);
        assertTrue(reply(out, "wait 20").contains("Story: cheat penalty for Player"), out);
    }

    @Test
    void goingToTheNetherEndsTheShoulderRideAndComingBackResendsTheOrders() {
        String out = HostRun.play("/weraisedamonster stage s1", "wait 40",
                "sneak on", "use weraisedamonster:podkidysh", "sneak off", "portal", "portal");
        assertTrue(reply(out, "portal").contains("[story] shoulder_off carrier_left_world"), out);
        assertTrue(reply(out, "portal", 2).contains("[payload->client] Order"), out);
    }

    @Test
    void joiningStartsTheStoryUnlessToldNotAndLeavingEndsRideAndMeal() {
        // Caught in the hunt, then gone: the meal ends without its victim.
        String out = HostRun.play("/weraisedamonster stage hunt", "wait 40");
        assertTrue(out.contains("[story] hunt_grab Player"), out);
        String left = out.substring(out.lastIndexOf("> wait 40"));
        assertTrue(left.contains("[story] role_left Player role=0") && left.contains("[story] hunt_eat_ended offline"), left);

        System.setProperty("weraisedamonster.noAutoStart", "true");
        try {
            out = HostRun.play("/weraisedamonster status",
                    "/weraisedamonster stage s1", "wait 40", "sneak on", "use weraisedamonster:podkidysh");
        } finally {
            System.clearProperty("weraisedamonster.noAutoStart");
        }
        assertFalse(out.substring(0, out.indexOf("\n> ")).contains("Story started"), out);
        assertTrue(reply(out, "/weraisedamonster status").contains("state=NONE"), out);
        // Leaving with the creature on the shoulder sets it down.
        assertTrue(reply(out, "use weraisedamonster:podkidysh").contains("[story] shoulder_off carrier_disconnect"), out);
    }

    @Test
    void aPushedPlayerLandsSoTheNextPushStartsFromTheGround() {
        String out = HostRun.play("/weraisedamonster stage s4", "wait 40",
                "attack weraisedamonster:podkidysh", "wait 40", "attack weraisedamonster:podkidysh", "wait 40");
        // Both pushes start from where he stands on the grass; one from midair would report a drop.
        assertTrue(reply(out, "wait 40", 2).contains("[story] retaliate_push pushed dy=-0.2"), out);
        assertTrue(reply(out, "wait 40", 3).contains("[story] retaliate_push pushed dy=-0.2"), out);
    }
}
