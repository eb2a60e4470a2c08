package me.c356.weraisedamonster.story;

import static me.c356.weraisedamonster.HostRun.after;
import static me.c356.weraisedamonster.HostRun.before;
import static me.c356.weraisedamonster.HostRun.reply;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.c356.weraisedamonster.HostRun;

import org.junit.jupiter.api.Test;

/** What the story keeps for a player who drops things, leaves and comes back, and a second parent. */
class PlayerComesAndGoesTest {

    @Test
    void aDroppedBoundItemComesBackAfterAMinuteAlsoToAnOwnerWhoLeft() {
        String out = HostRun.play(
                "/weraisedamonster stage s2",
                "drop", "wait 20", "leave", "wait 600", "wait 620", "join",
                "drop", "wait 1225");
        // The jump hands the player the first molt, bound to them.
        assertTrue(reply(out, "/weraisedamonster stage s2").contains("[story] jump_molt 1 to Player"), out);
        // Lying loose for less than a minute it stays where it fell.
        assertFalse(reply(out, "wait 600").contains("bound_returned"), out);
        // After the minute the owner is away: it waits for them.
        assertTrue(reply(out, "wait 620").contains("[story] bound_returned weraisedamonster:molt_down pending "), out);
        // Back in, they have it again; dropped once more it comes straight back, and they are told.
        String back = reply(out, "wait 1225");
        assertTrue(back.contains("[story] bound_returned weraisedamonster:molt_down to Player"), back);
        assertTrue(back.contains("[actionbar] Molted Down came back to you."), back);
    }

    @Test
    void leavingAndJoiningMidStoryKeepsTheRoleAndTheOrderButTheEatenAreTurnedAway() {
        String out = HostRun.play(
                "/weraisedamonster stage s2", "/weraisedamonster event order feed 120", "wait 40",
                "leave", "wait 20", "join", "wait 25",
                "/weraisedamonster stage hunt", "wait 150", "join", "wait 20");
        assertTrue(reply(out, "leave").contains("[story] role_left Player role=0"), out);
        // The parent comes back as the same parent, and the running order is shown again, twice.
        String join = reply(out, "join");
        assertTrue(join.contains("[story] role_join Player returning role=0 scars=0"), join);
        assertTrue(join.contains("[payload->client] Order") && join.contains("[story] order_resent feed to=Player"), join);
        String again = reply(out, "wait 25");
        assertTrue(again.contains("[hud] FEED") && again.contains("[payload->client] Order"), again);
        // Eaten and locked out, the player is shown the eaten screen and sent away again.
        assertTrue(reply(out, "wait 150").contains("[story] hunt_eaten Player locked out"), out);
        String refused = reply(out, "join", 2);
        assertTrue(refused.contains("[payload->client] ScreenFx") && !refused.contains("role_join"), refused);
        assertTrue(reply(out, "wait 20", 2).contains("[disconnect] Thank you, mama. It was tasty."), out);
    }

    @Test
    void anEatenParentIsLetBackInWhenTheStoryIsJumpedBackBeforeTheHunt() {
        String out = HostRun.play(
                "join Bob", "/weraisedamonster stage s1", "as Bob use weraisedamonster:podkidysh",
                "/weraisedamonster stage hunt", "wait 150", "as Bob /weraisedamonster stage s4", "join", "wait 20");
        assertTrue(reply(out, "wait 150").contains("[story] hunt_eaten Player locked out"), out);
        // Back before the hunt he is a parent again, not sent away as eaten.
        String join = reply(out, "join");
        assertTrue(join.contains("[story] role_join Player returning"), join);
        assertFalse(join.contains("ScreenFx") || reply(out, "wait 20").contains("[disconnect]"), out);
    }

    @Test
    void anOrderToTheSecondParentShowsOnTheFirstsHudAndWhenTheFirstLeavesItFollowsTheSecond() {
        String out = HostRun.paced(
                "/weraisedamonster reset confirm", "join Bob", "/weraisedamonster stage s1",
                "as Bob use weraisedamonster:podkidysh", "/weraisedamonster event order feed 60 Bob", "wait 40",
                "leave", "/weraisedamonster status", "hold minecraft:stick", "frame");
        String shown = reply(out, "wait 40");
        assertTrue(shown.contains("[payload->Bob] Order") && shown.contains("[hud] Bob is told: FEED"), shown);
        assertTrue(reply(out, "leave").contains("[story] follow_switch Bob"), out);
        // While the first player is away, commands run from the server console and his actions are refused.
        assertTrue(reply(out, "/weraisedamonster status").contains("[console] state=S1"), out);
        assertTrue(reply(out, "hold minecraft:stick").contains("[error] Player not connected"), out);
        assertTrue(reply(out, "frame").contains("[frame] fills=0 blits=0 particles=0 draws=0"), out);
    }

    @Test
    void theStoryDogTakesNoHarmFromThePlayer() {
        List<String> lines = new ArrayList<>(List.of("/weraisedamonster stage s2", "wait 25"));
        // Nine blows would kill any other wolf (8 health, 1 a blow); a dead one is gone in 20 ticks.
        lines.addAll(Collections.nCopies(9, "attack minecraft:wolf"));
        lines.addAll(List.of("wait 25", "attack minecraft:wolf", "wait 40",
                "hold minecraft:wolf_spawn_egg", "use 1 64 1", "attack minecraft:wolf", "wait 40"));
        String out = HostRun.play(lines.toArray(String[]::new));
        assertFalse(out.contains("no minecraft:wolf here"), out);
        // Nor does it turn on him, while a plain wolf he hits does and bites.
        assertFalse(before(out, "> use 1 64 1").contains("entity.player.hurt"), out);
        assertTrue(after(out, "> use 1 64 1").contains("[sound] minecraft:entity.player.hurt"), out);
    }

    @Test
    void boundMoltsComeBackAfterDeathAndFromABlast() {
        // He dies away from the spawn, where he comes back; the molt he then drops is blown up.
        String out = HostRun.play("/weraisedamonster stage s2", "tp 10 65 10", "die", "wait 5",
                "drop", "wait 20", "tp 0.5 65 8", "explode 0.5 65 1.5");
        assertTrue(reply(out, "die").contains("[chat] Player was killed"), out);
        String blast = reply(out, "explode 0.5 65 1.5");
        assertTrue(blast.contains("[story] bound_returned weraisedamonster:molt_down to Player"), out);
        assertTrue(blast.contains("[actionbar] Molted Down came back to you."), out);
    }
}
