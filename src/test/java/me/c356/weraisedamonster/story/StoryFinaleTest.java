/*
 * Plays each ending of the story and the safeguards around it through scripted host runs. It
 * covers the stage 4 transformation into the hunt, with the bad ending when the player is eaten,
 * and the ritual in the ready trap that leads to the good ending. It also covers dawn ending the
 * hunt, the watchdog that recreates a missing creature and releases an unowned hold, sleep refused
 * until the night's event, and story timers held by a frozen tick rate. Most tests use paced and
 * cut the transcript with after and before, while the bed and tick-freeze tests use play. The
 * status helper pulls single values out of status lines so that two snapshots can be compared.
 */
package me.c356.weraisedamonster.story;

import static me.c356.weraisedamonster.HostRun.READY_TRAP;
import static me.c356.weraisedamonster.HostRun.paced;
import static me.c356.weraisedamonster.HostRun.after;
import static me.c356.weraisedamonster.HostRun.before;
import static me.c356.weraisedamonster.HostRun.play;
import static me.c356.weraisedamonster.HostRun.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The transformation and the hunt, the ritual's good ending, the bad ending and the story's
 * completion, the watchdog and the pause (also a frozen tick rate), and sleeping in a bed.
 */
class StoryFinaleTest {

    /** The value of {@code key=} on the first status line after {@code marker} (in chat, or the console's once the player is gone). */
    private static String status(String out, String marker, String key) {
        // Finds the first status line after the marker. Because after keeps its own marker, the
        // result begins with "] state=".
        String line = after(after(out, marker), "] state=");
        // Skips past key= and keeps the text up to the next whitespace. For a line "] state=S2
        // creature=none ..." and the key creature, this gives none. The key must be on that line
        // for the result to be its value.
        return line.substring(line.indexOf(key + "=") + key.length() + 1).split("\\s", 2)[0];
    }

    @Test
    void itTransformsHuntsAndEatsTheLastParentThenTheEndingWaitsForSomeoneToWatch() {
        // Only the transform event is requested. The 900-tick wait lets it run through emergence,
        // hunt and ending, and the two statuses 200 ticks apart show whether anything still moves.
        String out = paced(
                "/weraisedamonster stage s4",
                "wait 20",
                "/weraisedamonster event transform",
                "wait 900",
                "/weraisedamonster status",
                "wait 200",
                "/weraisedamonster status");
        String tf = after(out, "Story: -> TRANSFORM");
        assertTrue(tf.contains("voice.en.s4_cant"), out);
        String grown = after(tf, "[story] transform_emerge stage=5");
        assertTrue(grown.contains("[sound] weraisedamonster:boom"), out);
        assertTrue(grown.contains("[sound] weraisedamonster:roar"), out);
        assertTrue(grown.contains("[story] transform_roar shaken=1"), out);
        // The hunt counts, finds the player and eats him.
        String hunt = after(grown, "Story: -> HUNT");
        assertTrue(hunt.contains("voice.en.s5_hunt_count"), out);
        String grab = after(hunt, "[story] hunt_grab Player");
        // The camera lock is sent before the grab.
        assertTrue(hunt.indexOf("[payload->client] CameraLock") < hunt.indexOf("[story] hunt_grab Player"), out);
        assertTrue(grab.contains("[sound] weraisedamonster:chew"), out);
        assertTrue(grab.contains("voice.en.s5_tasty"), out);
        // Eaten and locked out: the last parent gone, the bad ending.
        String eaten = after(grab, "[story] hunt_eaten Player locked out");
        // The ending_bad line with the reason all eaten follows the switch to ENDING_BAD.
        assertTrue(after(eaten, "Story: -> ENDING_BAD").contains("[story] ending_bad all eaten"), out);
        // The eaten player is disconnected with the creature's thanks and shown the EatenScreen.
        assertTrue(eaten.contains("[disconnect] Thank you, mama. It was tasty."), out);
        assertTrue(eaten.contains("[screen] EatenScreen"), out);
        // With nobody left to watch, the story waits: its timers stand still, no thanks, no take-off.
        assertTrue(eaten.contains("Story: no parent online; scenes wait (ENDING_BAD)"), out);
        // The first status lists the player as EATEN and FAVORITE, with no scars.
        assertTrue(after(out, "> /weraisedamonster status").contains("Player role=0 scars=0 EATEN FAVORITE"), out);
        String first = "> /weraisedamonster status";
        // The second snapshot is the status printed after the 200-tick wait.
        String second = "> wait 200\n";
        // Both snapshots must still be in ENDING_BAD.
        assertTrue(status(out, first, "state").equals("ENDING_BAD")
                && status(out, second, "state").equals("ENDING_BAD"), out);
        // hungry_in is the timer compared here. With 200 ticks between the snapshots, a running
        // countdown would show two different values.
        assertTrue(status(out, first, "hungry_in").equals(status(out, second, "hungry_in")), out);
        assertFalse(out.contains("bad_thanks"), out);
    }

    @Test
    void theCalledCreatureBurnsInTheReadyTrapAndTheStoryEndsWell() {
        // Block 24 65 6 is lit twice: once before the player stands in the pit, and again after
        // the teleport. This way both the fizzle and the lighting are seen. The 1400-tick wait
        // covers the burn through to completion.
        String out = paced(
                "/weraisedamonster stage s4",
                "wait 20",
                READY_TRAP,
                "wait 20",
                "/weraisedamonster stage ritual",
                "hold minecraft:flint_and_steel",
                "use 24 65 6",
                "wait 200",
                // He steps onto the hay in the pit to light it.
                "tp 24.5 66 6.5",
                "use 24 65 6",
                "wait 1400",
                "/weraisedamonster status");
        String call = after(out, "> /weraisedamonster stage ritual");
        // Calling the ritual passes through HUNT before RITUAL.
        assertTrue(after(call, "Story: -> HUNT").contains("Story: -> RITUAL"), out);
        assertTrue(call.contains("voice.en.s5_call"), out);
        assertTrue(call.contains("[story] ritual_call Player d=24.7"), out);
        // Too early: the pit will not catch before he stands in it.
        String early = after(call, "> use 24 65 6");
        // The early use still plays the flint-and-steel sound straight away.
        assertTrue(early.startsWith("> use 24 65 6\n[sound] minecraft:item.flintandsteel.use"), out);
        assertTrue(early.contains("[actionbar] It won't catch."), out);
        // The fizzle log reports ready=false and the block that was clicked.
        assertTrue(early.contains("[story] ritual_fizzle state=RITUAL ready=false pos=24, 65, 6"), out);
        // After the fizzle, the pit reports ready and then settled.
        assertTrue(after(early, "[story] ritual_ready").contains("[story] ritual_settled"), out);
        // Lit once he is in the pit: corners, molts, red sky, the calls, the collapse.
        String lit = after(early, "[story] ritual_lit by=Player molts=7");
        // Each of the four campfires, numbered 1 to 4, must log its lighting.
        for (int i = 1; i <= 4; i++) assertTrue(lit.contains("[story] ritual_campfire " + i + " lit at"), out);
        // molts=7 is the sum of these three bits, 1 + 2 + 4, and each bit gets its own burn line.
        for (int bit : new int[] {1, 2, 4}) assertTrue(lit.contains("[story] ritual_molt_burn bit=" + bit), out);
        // The sky colour is matched exactly as logged.
        assertTrue(lit.contains("[story] ritual_sky 55ff3010"), out);
        assertTrue(lit.contains("voice.en.s5_burn_mama"), out);
        // Both the burn call and the stage 1 mama line are voiced.
        assertTrue(lit.contains("voice.en.s1_mama"), out);
        String burnt = after(lit, "[story] ritual_collapse");
        // After the burnt line, whose skull value is left open, the tag cools as an item at the
        // trap block.
        assertTrue(after(burnt, "[story] ritual_burnt skull=").contains("[story] ritual_tag_cool item at 24, 65, 6"), out);
        // The hay burnt away under him, he dropped into the pit and picks the cooled tag up.
        assertTrue(after(burnt, "ritual_tag_cool").contains("[sound] minecraft:entity.item.pickup @ 24.5 65.0 6.5"), out);
        // ENDING_GOOD comes after the collapse.
        String good = after(burnt, "Story: -> ENDING_GOOD");
        assertTrue(good.contains("[story] ending_good"), out);
        assertTrue(after(good, "Story: -> COMPLETED").contains("Story completed: good"), out);
        // The final status reports COMPLETED, and the next check shows no trap left.
        assertTrue(after(out, "> /weraisedamonster status").contains("state=COMPLETED"), out);
        assertTrue(after(out, "> /weraisedamonster status").contains("Trap: none"), out);
    }

    @Test
    void dawnEndsTheHuntBadlyAndTheStoryCompletesForGood() {
        // The script jumps straight to the hunt and forces morning, so the hunt ends at dawn. The
        // 700 ticks let the closing scenes run before status. The start and stage commands after
        // it probe that a finished story stays finished.
        String out = paced(
                "/weraisedamonster stage hunt",
                "wait 20",
                "/weraisedamonster event morning",
                "wait 700",
                "/weraisedamonster status",
                "/weraisedamonster start",
                "/weraisedamonster stage s1");
        String bad = after(out, "> /weraisedamonster event morning");
        // The ending_bad line carries the reason dawn.
        assertTrue(after(bad, "Story: -> ENDING_BAD").contains("[story] ending_bad dawn"), out);
        // Thanks, take-off, the one distant cuckoo, a feather where the hunt ended.
        String thanks = after(bad, "voice.en.s5_thanks.mama");
        // The take-off is searched only after the thanks line, so the two must come in that order.
        String off = after(thanks, "[story] bad_takeoff");
        assertTrue(off.contains("[sound] weraisedamonster:wings"), out);
        String gone = after(off, "[story] bad_gone");
        // The distant cuckoo sound is played before the bad_cuckoo log.
        assertTrue(after(gone, "[sound] weraisedamonster:cuckoo.distant").contains("[story] bad_cuckoo"), out);
        String end = after(gone, "[story] bad_feather");
        // Cleanup reports zero creatures, which agrees with creature=none in the status below.
        assertTrue(end.contains("[story] completed_cleanup creatures=0"), out);
        assertTrue(after(end, "Story: -> COMPLETED").contains("Story completed: bad"), out);
        assertTrue(after(out, "> /weraisedamonster status").contains("state=COMPLETED"), out);
        assertTrue(after(out, "> /weraisedamonster status").contains("creature=none"), out);
        // Over is over: no new story, no jumps.
        assertTrue(after(out, "> /weraisedamonster start").startsWith(
                "> /weraisedamonster start\n[chat] The story is over"), out);
        // A stage jump is refused the same way as a new start.
        assertTrue(after(out, "> /weraisedamonster stage s1").startsWith(
                "> /weraisedamonster stage s1\n[chat] The story is over"), out);
    }

    @Test
    void aMissingCreatureIsRecreatedAndAStaleHoldIsReleased() {
        // The creature is removed, and status is read after 80 ticks and again after 40 more. Then
        // it is told to stay, and status is read after 500 ticks and after 150 more.
        String out = paced(
                "/weraisedamonster stage s2",
                "wait 20",
                "/weraisedamonster creature remove",
                "wait 80",
                "/weraisedamonster status",
                "wait 40",
                "/weraisedamonster status",
                "/weraisedamonster creature stay",
                "wait 500",
                "/weraisedamonster status",
                "wait 150",
                "/weraisedamonster status");
        // Five seconds missing, then back near the player.
        assertTrue(status(out, "> wait 80", "creature").equals("none"), out);
        // Reading waits as ticks at 20 a second, 80 ticks is 4 s, short of five, and the next 40
        // bring it to 6 s. So creature=none is expected first and the recreation comes after the
        // second wait.
        String back = after(out, "> wait 40");
        assertTrue(back.contains("[story] creature_recreated Player state=S2 near"), out);
        // The recreated creature is back in FOLLOW at S2.
        assertTrue(after(back, "> /weraisedamonster status").contains("creature=S2 FOLLOW"), out);
        // A hold nobody owns goes stale after 30 s and the creature follows again.
        assertTrue(before(after(out, "> wait 500"), "> wait 150").contains("creature=S2 STAY"), out);
        // 500 ticks is 25 s, under the 30 s limit, so no release may appear before the 150-tick
        // wait. Those 150 ticks bring the total to 32.5 s.
        assertFalse(before(after(out, "> /weraisedamonster creature stay"), "> wait 150").contains("watchdog_release"), out);
        String released = after(out, "> wait 150");
        assertTrue(released.contains("[story] watchdog_release unowned stay for 3"), out);
        // The release line also names the player the creature goes back to.
        assertTrue(released.contains("-> Player"), out);
        assertTrue(after(released, "> /weraisedamonster status").contains("creature=S2 FOLLOW"), out);
    }

    @Test
    void sleepWaitsForTheNightsEvent() {
        // Night one starts before the first sleep, and the dog event ends it before the second.
        // The stage 3 jump then tries the same bed again.
        String out = paced(
                "/weraisedamonster stage s2",
                "place 3 65 0 minecraft:red_bed",
                "wait 20",
                "/weraisedamonster event night",
                "wait 20",
                "sleep 3 65 0",
                "/weraisedamonster event dog",
                "wait 300",
                "sleep 3 65 0",
                "/weraisedamonster stage s3",
                "sleep 3 65 0");
        // Night one still to come: refused, with the reason in the action bar.
        String refused = before(after(out, "> sleep 3 65 0"), "> /weraisedamonster event dog");
        // A blocked sleep logs the translation key, and the next line shows its English text in
        // the action bar.
        assertTrue(refused.contains("[story] sleep_blocked weraisedamonster.sleep.not_now"), out);
        assertTrue(refused.contains("[actionbar] You can't sleep now. Something is awake."), out);
        // The [sleep] null line that the later successful sleep gives must be missing here.
        assertFalse(refused.contains("[sleep] null"), out);
        // The dog is gone, night one is over: the bed is the player's.
        String slept = before(after(after(out, "[story] dog_taken"), "> sleep 3 65 0"), "> /weraisedamonster stage s3");
        // This slice starts at the first sleep after dog_taken and stops at the stage 3 jump.
        assertTrue(slept.contains("[sleep] null"), out);
        assertFalse(slept.contains("sleep_blocked"), out);
        // S3 waits for night two's door.
        assertTrue(after(out, "> /weraisedamonster stage s3").contains(
                "[actionbar] You can't sleep now. Something is at the window."), out);
    }

    @Test
    void aBedClickedByDayIsTheRespawnPointTheNestAnchorsOnAndAtNightTheStoryRefusesIt() {
        // Sleep is tried before any bed exists. The bed is then placed and used by day, the
        // bednest event is raised, night is set, and the bed is used again.
        String out = play("/weraisedamonster stage s1", "wait 40", "sleep 3 65 0", "place 3 65 0 minecraft:red_bed",
                "use 3 65 0", "/weraisedamonster event bednest", "/time set night", "use 3 65 0");
        // With no bed placed yet, sleeping reports no bed.
        assertTrue(reply(out, "sleep 3 65 0").contains("[sleep] no bed"), out);
        // By day, using the bed sets the respawn point and then gives the vanilla daytime refusal.
        assertTrue(after(reply(out, "use 3 65 0"), "[chat] Respawn point set").contains(
                "[actionbar] You can sleep only at night or during thunderstorms"), out);
        // The trailing newline makes the match end right after 2 anchors.
        assertTrue(reply(out, "/weraisedamonster event bednest").contains("[story] bednest_ask to=Player 2 anchors\n"), out);
        // The second reply to use 3 65 0 is the night-time one, and the story refuses it.
        assertTrue(reply(out, "use 3 65 0", 2).contains("[actionbar] You can't sleep now. Something is awake."), out);
    }

    @Test
    void aFrozenTickRateHoldsTheStoryTimersUntilUnfrozen() {
        // Status is read right after freezing, after 100 frozen ticks, and after 100 ticks
        // unfrozen.
        String out = play("/weraisedamonster stage s1", "wait 40", "/tick freeze", "/weraisedamonster status",
                "wait 100", "/weraisedamonster status", "/tick unfreeze", "wait 100", "/weraisedamonster status");
        String frozen = status(out, "> /tick freeze", "hungry_in");
        // The first wait 100 in the script is the frozen one, so its status must show the same
        // hungry_in.
        assertEquals(frozen, status(out, "> wait 100", "hungry_in"), out);
        // After unfreezing and another 100 ticks, the value has moved.
        assertFalse(frozen.equals(status(out, "> /tick unfreeze", "hungry_in")), out);
    }
}
