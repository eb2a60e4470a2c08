package me.c356.weraisedamonster.story;

import static me.c356.weraisedamonster.HostRun.after;
import static me.c356.weraisedamonster.HostRun.paced;
import static me.c356.weraisedamonster.HostRun.play;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Sleeping through night one, while the creature slips away for the morning puppet; the S4 nap. */
class WorldGapsTest {

    @Test
    void whileThePlayerSleepsItSlipsAwayAndComesBackInTheMorning() {
        List<String> lines = new ArrayList<>(List.of("/weraisedamonster stage s2", "place 3 65 0 minecraft:red_bed",
                "wait 20", "/weraisedamonster event night", "wait 20", "/weraisedamonster event dog", "wait 300"));
        // A wall of stone round the bed, each block laid on the one below (on the bed's head at 3 65 1)
        // up to eye height: awake, the player sees nothing outside.
        for (int x = 2; x <= 4; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = x == 3 && z == 1 ? 66 : 65; y <= 67; y++) {
                    if (x != 3 || z != 0) lines.add("place " + x + " " + y + " " + z + " minecraft:stone");
                }
            }
        }
        lines.addAll(List.of("sleep 3 65 0", "wait 60", "/weraisedamonster status", "wait 200"));
        String out = paced(lines.toArray(String[]::new));
        // Night one is over: the bed is the player's, and with every parent asleep it hides out in the open.
        String asleep = after(out, "> sleep 3 65 0");
        assertTrue(asleep.contains("[sleep] null"), out);
        assertTrue(asleep.contains("[story] scare_puppet away while asleep"), out);
        assertTrue(after(asleep, "> /weraisedamonster status").contains("creature=S2 HIDDEN"), out);
        // A hundred ticks asleep bring the morning; the player wakes and it comes back unseen.
        String morning = after(out, "> wait 200");
        assertTrue(morning.contains("[story] scare_puppet morning out"), out);
        assertFalse(asleep.substring(0, asleep.indexOf("> wait 200")).contains("morning out"), out);
    }

    @Test
    void withNoHayTheGrownOneNapsBesideABedThatStandsOutside() {
        // The bed goes down foot and head (the player looks south): its head at 3 65 1 is found near home.
        String out = play("/weraisedamonster stage s4", "wait 20", "place 3 65 0 minecraft:red_bed",
                "/weraisedamonster event sleep", "wait 40", "/weraisedamonster status");
        assertTrue(after(out, "> /weraisedamonster event sleep").contains("[story] sleep_go to=2, 65, 0 where=bed outside"), out);
        assertTrue(after(out, "> /weraisedamonster status").contains("creature=S4 STAY 2, 65, 0"), out);
    }

    @Test
    void aBlastStirsTheNapAndHurtsThePlayerUnlessHeIsTheHuntsVictim() {
        String out = play("/weraisedamonster stage s4", "wait 2", "/weraisedamonster event hide", "wait 60",
                "explode -6 65 0", "wait 5", "/weraisedamonster stage hunt", "wait 40", "explode -6 65 0");
        String blast = after(out, "> explode -6 65 0");
        assertTrue(blast.contains("[story] sleep_noise 1 stir kind=explosion by=- d=7.4"), out);
        assertTrue(blast.contains("[sound] minecraft:entity.player.hurt @ 0.5 65.0 0.5"), out);
        // Grabbed in the hunt, the victim takes no ordinary damage.
        String spared = after(after(out, "[story] hunt_grab Player"), "> explode -6 65 0");
        assertTrue(spared.contains("entity.generic.explode") && !spared.contains("entity.player.hurt"), out);
    }
}
