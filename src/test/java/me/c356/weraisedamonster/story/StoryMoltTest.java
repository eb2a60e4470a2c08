package me.c356.weraisedamonster.story;

import static me.c356.weraisedamonster.HostRun.paced;
import static me.c356.weraisedamonster.HostRun.after;
import static me.c356.weraisedamonster.HostRun.before;
import static me.c356.weraisedamonster.HostRun.playWithConfig;
import static me.c356.weraisedamonster.HostRun.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The molts, S2's night one with the jealousy of the next day, and a restart mid-molt. */
class StoryMoltTest {

    @Test
    void aHeldMoltsTooltipShowsItsNameAndDescription() {
        String out = paced("hold weraisedamonster:molt_down", "tooltip");
        assertTrue(reply(out, "tooltip").contains("[tooltip] Molted Down\n[tooltip] Soft down it shed in the night."), out);
    }

    @Test
    void theCreatureMoltsUnseenAndComesBackOneStageOlder() {
        String out = paced(
                "/weraisedamonster stage s1",
                "wait 20",
                "/weraisedamonster event molt",
                "wait 300",
                "/weraisedamonster status",
                "/weraisedamonster event molt",
                "wait 20",
                "/weraisedamonster skip",
                "wait 200",
                "/weraisedamonster status",
                "/weraisedamonster stage s4",
                "/weraisedamonster event molt");
        String one = before(after(out, "> /weraisedamonster event molt"), "> /weraisedamonster status");
        assertTrue(after(one, "Story: -> MOLT_1").contains("[story] molt_start stage=1"), out);
        // The calls, the line, the walk to the hideout, hiding unseen and the shed molt.
        assertTrue(one.contains("[sound] weraisedamonster:cuckoo.s1.hi"), out);
        assertTrue(one.contains("voice.en.s1_molt"), out);
        String hidden = after(one, "[story] molt_hidden stage=1 seen=false");
        assertTrue(hidden.contains("[story] molt_drop stage=1"), out);
        assertTrue(hidden.contains("[sound] weraisedamonster:molt @"), out);
        // Back near mama, one stage older, with the jingle of its tag.
        String back = after(hidden, "[sound] weraisedamonster:tag.jingle");
        assertTrue(after(back, "Story: -> S2").contains("[story] molt_back stage=2"), out);
        assertTrue(back.contains("voice.en.s2_back"), out);
        assertTrue(after(out, "> /weraisedamonster status").contains("creature=S2 FOLLOW"), out);
        // The second molt, hurried by skip, ends in S3.
        String two = after(after(out, "> /weraisedamonster status"), "> /weraisedamonster event molt");
        assertTrue(two.contains("Story: -> MOLT_2"), out);
        assertTrue(after(two, "> /weraisedamonster skip").contains("[story] molt_back stage=3"), out);
        assertTrue(two.contains("s3_back"), out);
        assertTrue(after(two, "> /weraisedamonster status").contains("creature=S3"), out);
        assertTrue(after(out, "> /weraisedamonster stage s4").contains("[chat] Not a stage that molts"), out);
    }

    @Test
    void nightOneTakesTheDogAndTheNextDayBringsTheCollarAndTakesTheBread() {
        String out = paced(
                "/weraisedamonster stage s1",
                "wait 20",
                "/weraisedamonster stage s2",
                "wait 20",
                "/weraisedamonster event night",
                "wait 700",
                "/weraisedamonster event morning",
                "wait 500",
                "hold minecraft:bread",
                "/weraisedamonster event breakfast",
                "wait 80");
        // Night one: tricks around mama, then the dog runs off and is taken in the forest.
        String night = before(after(out, "> /weraisedamonster event night"), "> /weraisedamonster event morning");
        assertTrue(night.contains("[story] night1_distraction"), out);
        String taken = after(night, "[story] dog_runs");
        assertTrue(after(taken, "[sound] weraisedamonster:dog.yelp").contains("[story] dog_taken victim=wolf"), out);
        // The next day, once it is not hungry, it gives mama the dog's collar.
        String day = before(after(out, "> /weraisedamonster event morning"), "> hold minecraft:bread");
        assertTrue(after(day, "[story] collar_present").contains("s2_collar"), out);
        assertTrue(day.contains("[story] collar Player"), out);
        // Breakfast is gone: the bread in mama's hand is taken.
        String bread = after(out, "> /weraisedamonster event breakfast");
        assertTrue(bread.contains("[story] breakfast_gone players=1 "), out);
        assertTrue(bread.contains("voice.en.s2_bread_gone"), out);
    }

    @Test
    void aRestartKeepsTheStoryAndFinishesTheMoltItCutShort() {
        // Without the story starting on join, the world holds none when the server starts.
        String out = playWithConfig("{\"autoStart\": false, \"pacingScale\": 0.05}",
                "/weraisedamonster stage molt_2", "wait 300",
                "place 0 65 4 minecraft:spruce_door", "wait 20", "/weraisedamonster event knock", "wait 90",
                "use 0 65 4", "wait 150",
                "place 24 65 6 minecraft:hay_block", "hold weraisedamonster:molt_down", "use 24 65 6",
                "/weraisedamonster status", "restart", "/weraisedamonster status",
                "/weraisedamonster event molt", "wait 20", "restart");
        // The jump's molt plays through, with nothing to recover.
        assertTrue(reply(out, "wait 300").contains("[story] molt_back stage=3"), out);
        assertFalse(before(out, "> restart").contains("Story recovery"), out);
        // After the restart: the same state, scar, trap part and places.
        String was = reply(out, "/weraisedamonster status", 1);
        String is = reply(out, "/weraisedamonster status", 2);
        assertTrue(was.contains("state=S3") && was.contains("trap=24, 65, 6 mask=1"), out);
        assertTrue(was.contains("Player role=0 scars=1"), out);
        assertTrue(is.contains("state=S3"), out);
        assertEquals(was.substring(was.indexOf("trap=")), is.substring(is.indexOf("trap=")), out);
        // The molt cut short by the second restart is finished once the world is back.
        assertTrue(reply(out, "restart", 2).contains("Story recovery after restart: [molt 3 completed"), out);
    }

    @Test
    void aRecoveryPassArmedForAStoryThatEndsIsNotLeftForTheNextStory() {
        // The creature stays far away, so at the restart it has not loaded; the reset ends that story, and
        // without the story starting on join the world holds none at the second start.
        String out = playWithConfig("{\"autoStart\": false}", "/weraisedamonster stage s2", "wait 40", "/weraisedamonster creature stay",
                "tp 400.5 65 0.5", "wait 20", "restart", "/weraisedamonster reset confirm", "restart",
                "/weraisedamonster stage molt_2", "wait 200");
        String next = after(out, "> /weraisedamonster stage molt_2");
        assertTrue(next.contains("Story: molt 2 starts"), out);
        assertFalse(next.contains("Story recovery"), out);
    }
}
