package me.c356.weraisedamonster.story;

import static me.c356.weraisedamonster.HostRun.reply;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.c356.weraisedamonster.HostRun;

import org.junit.jupiter.api.Test;

class GuardsEventsTest {

    // The client's ShoulderDown to the server receiver is ClientJobsTest.theShoulderKeyAsksTheServerToSetTheRiderDown.

    @Test
    void theGamesEventsReachTheStoryListeners() {
        String out = HostRun.play(
                "/weraisedamonster stage s1", "wait 2",
                "use weraisedamonster:podkidysh",
                "attack weraisedamonster:podkidysh",
                "/weraisedamonster event night", "place 3 65 0 minecraft:red_bed", "sleep 3 65 0",
                "/weraisedamonster stage s4", "wait 2", "/weraisedamonster event hide", "wait 60",
                "attack minecraft:wolf", "wait 50", "break 2 64 2");
        // Join: a fresh world starts the story for the joining player.
        String joined = out.substring(0, out.indexOf("\n> "));
        assertTrue(joined.contains("Story: -> PROLOGUE") && joined.contains("Story started by Player"), joined);
        // Use entity: petting; the Voice payload arrives decoded and the client speaks the line.
        String pet = reply(out, "use weraisedamonster:podkidysh");
        assertTrue(pet.contains("[payload->client] Voice"), pet);
        assertTrue(pet.contains("[sound] weraisedamonster:voice.en.s1_pet @"), pet);
        // Hurting the creature: its hurt hook answers.
        assertTrue(reply(out, "attack weraisedamonster:podkidysh").contains("[story] voice s1_14"), out);
        // Sleep: the first night is still to come, so the bed is refused.
        assertTrue(reply(out, "sleep 3 65 0").contains("[story] sleep_blocked weraisedamonster.sleep.not_now"), out);
        // Attack and block break are noise while it sleeps.
        assertTrue(reply(out, "attack minecraft:wolf").contains("[story] sleep_noise 1 stir kind=attack by=Player"), out);
        assertTrue(reply(out, "break 2 64 2").contains("[story] sleep_noise 2 "), out);
        assertTrue(reply(out, "break 2 64 2").contains("kind=break by=Player"), out);
        // Disconnect at the end: the participant leaves.
        assertTrue(out.contains("[story] role_left Player role=0"), out);
    }
}
