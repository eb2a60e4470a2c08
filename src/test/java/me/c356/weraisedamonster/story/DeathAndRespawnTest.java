package me.c356.weraisedamonster.story;

import static me.c356.weraisedamonster.HostRun.after;
import static me.c356.weraisedamonster.HostRun.before;
import static me.c356.weraisedamonster.HostRun.playWithConfig;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Being eaten without the lock-out: the death, what is kept for the new body, the respawn. */
class DeathAndRespawnTest {

    @Test
    void anEatenParentDiesGetsEverythingBackOnRespawnAndKeepsTheScar() {
        String out = playWithConfig("{\"eatenLocksOut\": false, \"pacingScale\": 0.05}",
                // Night two's bite leaves one scar (18 max health).
                StoryS3Test.KNOCK_AND_BITE,
                "break 0 65 4",
                // The hunt eats the player 125 ticks on; the hit back comes just after the respawn.
                "/weraisedamonster stage hunt",
                "wait 128",
                "attack weraisedamonster:podkidysh",
                "wait 14");
        assertTrue(out.contains("[story] knock_bite Player scars=1 max=18.0"), out);
        String eaten = after(out, "[story] hunt_eaten Player key=weraisedamonster.death.eaten.mama");
        // Inventory and experience go aside before the kill; the death shows the eaten message.
        assertTrue(before(out, "[story] hunt_eaten Player").contains("[story] eaten_kept Player items=3 xp=0"), out);
        String died = after(eaten, "[chat] Player was eaten. Thank you, mama.");
        assertFalse(out.contains("locked out") || out.contains("[disconnect]"), out);
        // The respawned body gets the three stacks back, and the scar: a fresh 20 is cut to 18.
        String respawned = after(died, "[story] eaten_restored Player items=3 xp=0");
        assertTrue(after(respawned, "> attack weraisedamonster:podkidysh").contains("[story] retaliate stage=4 18.0->14.0"), out);
        // The only parent is eaten: the bad ending.
        assertTrue(after(died, "Story: -> ENDING_BAD").contains("[story] ending_bad all eaten"), out);
    }
}
