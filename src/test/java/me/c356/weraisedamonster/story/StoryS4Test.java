package me.c356.weraisedamonster.story;

import static me.c356.weraisedamonster.HostRun.TRAP_MOLTS;
import static me.c356.weraisedamonster.HostRun.paced;
import static me.c356.weraisedamonster.HostRun.play;
import static me.c356.weraisedamonster.HostRun.after;
import static me.c356.weraisedamonster.HostRun.reply;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** S4's scenes (the carry, a pet lost) and the molt trap with its sabotage. */
class StoryS4Test {

    @Test
    void itCarriesAParentOffAndTakesThePetNobodyWatches() {
        String out = paced(
                "/weraisedamonster stage s4",
                "wait 20",
                // The story dog, a tamed wolf of the player's, sits in plain view.
                "/weraisedamonster event trip",
                "/weraisedamonster event carry",
                "wait 550",
                // Set down further on, the player has the dog behind him.
                "/weraisedamonster event trip");
        assertTrue(after(out, "> /weraisedamonster event trip").startsWith(
                "> /weraisedamonster event trip\n[chat] Not available now"), out);
        String carry = after(out, "> /weraisedamonster event carry");
        assertTrue(carry.contains("[story] carry_start Player why=scene"), out);
        assertTrue(carry.contains("[story] order_word carry to=Player"), out);
        String walk = after(carry, "[story] carry_grab Player");
        assertTrue(walk.contains("[story] carry_walk"), out);
        assertTrue(after(walk, "[story] carry_put Player").contains("voice.en.s4_carry"), out);
        String trip = after(walk, "> /weraisedamonster event trip");
        assertTrue(trip.contains("[sound] weraisedamonster:crunch @ 0.5 65.4 2.5"), out);
        assertTrue(trip.contains("[story] pet_loss wolf trace=blood at=0, 65, 2"), out);
        assertTrue(trip.contains("Story: a pet is gone: wolf"), out);
        assertTrue(trip.contains("[chat] Event: trip"), out);
    }

    @Test
    void moltsLaidOnHayWithFourCampfiresMakeTheTrapWhichItSabotagesWhenItSeesIt() {
        String out = paced(
                "/weraisedamonster stage s4",
                "wait 20",
                // In its sight, 5 blocks away: it takes the molt.
                "place 0 65 8 minecraft:hay_block",
                "hold weraisedamonster:molt_down",
                "use 0 65 8",
                "wait 60",
                "/weraisedamonster status",
                // Out of its sight: hay under the open sky, a campfire at each corner, all three molts.
                "place 24 65 6 minecraft:hay_block",
                "place 26 65 8 minecraft:campfire",
                "place 22 65 8 minecraft:campfire",
                "place 26 65 4 minecraft:campfire",
                TRAP_MOLTS,
                "wait 20",
                "/weraisedamonster status",
                "place 22 65 4 minecraft:campfire",
                "wait 20",
                "/weraisedamonster status",
                // Taking the hay away scatters the trap.
                "break 24 65 6",
                "wait 20",
                "/weraisedamonster status");
        String seen = after(out, "> use 0 65 8");
        assertTrue(seen.contains("[sound] weraisedamonster:feathers @ 0.5 66.0 8.5"), out);
        assertTrue(seen.contains("[story] trap_molt bit=1 mask=1 pos=0, 65, 8 by=Player"), out);
        assertTrue(seen.contains("[story] trap_built kind=1 pos=0, 65, 8 seen=true"), out);
        assertTrue(seen.contains("voice.en.s4_why_build"), out);
        assertTrue(after(seen, "[story] trap_sabotage molt bit=1 pos=0, 65, 8").contains(
                "trap=0, 65, 8 mask=0"), out);
        // The molt it took went back to the player: laid again on the new hay.
        String far = after(out, "> place 24 65 6");
        assertTrue(far.contains("[story] trap_scattered mask=0 pos=0, 65, 8"), out);
        assertTrue(far.contains("[story] trap_built kind=1 pos=24, 65, 6 seen=false"), out);
        assertTrue(far.contains("[story] trap_molt bit=4 mask=7 pos=24, 65, 6"), out);
        assertTrue(after(far, "> /weraisedamonster status").contains(
                "Trap at 24 65 6 is missing: campfire at 22 65 4"), out);
        String ready = after(far, "> place 22 65 4");
        assertTrue(ready.contains("[story] trap_status hay=true sky=true campfires=4 molts=7 ready=true"), out);
        assertTrue(ready.contains("Trap at 24 65 6: ready"), out);
        String scattered = after(out, "> break 24 65 6");
        assertTrue(scattered.contains("[story] trap_scattered mask=7 pos=24, 65, 6"), out);
        assertTrue(after(scattered, "> /weraisedamonster status").contains("Trap: none"), out);
    }

    @Test
    void hayBrokenWhileItStaresAtTheTrapLetsItFollowAgain() {
        String out = play(
                "/weraisedamonster stage s4",
                "wait 20",
                // Laid in its sight: it stares at the molt, held in place by the trap.
                "place 0 65 8 minecraft:hay_block",
                "hold weraisedamonster:molt_down",
                "use 0 65 8",
                "wait 20",
                "/weraisedamonster status",
                // The hay goes before the stare is over: the trap scatters and the hold is let go.
                "break 0 65 8",
                "wait 40",
                "/weraisedamonster status");
        assertTrue(after(out, "> use 0 65 8").contains("[story] trap_seen kind=1 pos=0, 65, 8"), out);
        assertTrue(reply(out, "/weraisedamonster status", 1).contains("creature=S4 STAY"), out);
        assertTrue(after(out, "> break 0 65 8").contains("[story] trap_scattered mask=1 pos=0, 65, 8"), out);
        assertTrue(reply(out, "/weraisedamonster status", 2).contains("trap=- creature=S4 FOLLOW"), out);
    }
}
