/*
 * Drives the animal scenes through scripted host runs: each test hands a command script to paced,
 * gets one transcript back, and cuts it with after and before to check the order of story log
 * lines, sounds and voice lines. Animals come from holding a spawn egg and using a block. A last
 * use of the animal's id checks that it is gone.
 */
package me.c356.weraisedamonster.story;

import static me.c356.weraisedamonster.HostRun.after;
import static me.c356.weraisedamonster.HostRun.before;
import static me.c356.weraisedamonster.HostRun.paced;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The jobs that rest on livestock, brought with spawn eggs: the moo, penalty meals, snatches, self-feeding, S4 meals. */
class StoryAnimalsTest {

    @Test
    void atStageOneItMoosAtACowOnceAndEatsAChickenForTheSecondFailedOrder() {
        // The chicken egg is used at 2 64 5, close to the cow, so the second failed order has a
        // small animal to eat. Each feed order gets three seconds and runs out during the wait
        // that follows it.
        String out = paced(
                "/weraisedamonster stage s1",
                "wait 20",
                "hold minecraft:cow_spawn_egg",
                "use -4 64 6",
                "/weraisedamonster event tension moo",
                "/weraisedamonster event tension moo",
                "hold minecraft:chicken_spawn_egg",
                "use 2 64 5",
                "hold minecraft:air",
                "/weraisedamonster event order feed 3",
                "wait 200",
                "/weraisedamonster event order feed 3",
                "wait 300",
                "use minecraft:chicken");
        String moo = after(out, "> /weraisedamonster event tension moo");
        assertTrue(before(moo, "[story] moo tension").contains("[sound] weraisedamonster:moo_mimic"), out);
        // Once a session.
        assertTrue(after(moo.substring(1), "> /weraisedamonster event tension moo").startsWith(
                "> /weraisedamonster event tension moo\n[chat] Not available now"), out);
        // The first failure pecks; the second eats the chicken in the player's sight, leaving feathers.
        String second = after(out, "fails=2 penalty=EAT_SMALL_ANIMAL");
        // The crunch at x 2.5 is the centre of block column 2, where the chicken egg was used, and
        // the feathers must follow it.
        assertTrue(after(second, "[sound] weraisedamonster:crunch @ 2.5").contains(
                "[sound] weraisedamonster:feathers"), out);
        assertTrue(second.contains("[story] order_eat chicken seen=true"), out);
        // The chicken no longer exists, so using it fails.
        assertTrue(out.contains("> use minecraft:chicken\n[error] java.lang.IllegalArgumentException: no minecraft:chicken"), out);
    }

    @Test
    void atStageTwoItSnatchesTheMeatOfAKillAndAnUnwatchedAnimalVanishesAfterTheFirstNight() {
        List<String> lines = new ArrayList<>(List.of("/weraisedamonster stage s2", "wait 20",
                "hold minecraft:cow_spawn_egg", "use 2 64 3", "hold minecraft:air"));
        // Ten attack lines in a row, enough for the kill the test checks.
        lines.addAll(Collections.nCopies(10, "attack minecraft:cow"));
        lines.addAll(List.of("wait 100",
                "/weraisedamonster event night",
                "wait 100",
                "/weraisedamonster event morning",
                "wait 40",
                // Behind the player, who looks south.
                "hold minecraft:pig_spawn_egg",
                "use 0 64 -12",
                "wait 600",
                "use minecraft:pig"));
        String out = paced(lines.toArray(String[]::new));
        String kill = before(after(out, "> attack minecraft:cow"), "> /weraisedamonster event night");
        assertTrue(after(kill, "voice.en.s2_mine").contains("[story] meat_snatched Player beef"), out);
        String day = after(out, "> /weraisedamonster event morning");
        // The pig egg was used on block 0 64 -12, and the log places the pig one block up at 0,
        // 65, -12. The trace value is left open.
        assertTrue(day.contains("[story] animal_vanished pig 0, 65, -12 trace="), out);
        assertTrue(day.contains("> use minecraft:pig\n[error]"), out);
    }

    @Test
    void atStageThreeAnIgnoredBegEndsWithAnUnseenChickenEaten() {
        String out = paced(
                "/weraisedamonster stage s3",
                "wait 20",
                "hold minecraft:chicken_spawn_egg",
                "use 0 64 -10",
                "wait 1000",
                "use minecraft:chicken");
        // The crunch at 0.5 65.3 -9.5 sits over the centre of block 0 64 -10, where the chicken
        // was spawned.
        String beg = after(out, "[story] voice s3_hungry");
        assertTrue(beg.contains("[sound] weraisedamonster:crunch @ 0.5 65.3 -9.5"), out);
        // The beg sound has to come before the hungry line.
        assertTrue(before(out, "[story] voice s3_hungry").contains("[sound] weraisedamonster:beg"), out);
        assertTrue(out.contains("> use minecraft:chicken\n[error]"), out);
    }

    @Test
    void atStageFourABroughtCowAnswersTheBigFeedAndLaterItHuntsASheepOfItsOwn() {
        // The feed_big order gets 60 seconds, which is room for the brought cow's meal. The sheep
        // is spawned first, at 8 64 -6.
        String out = paced(
                "/weraisedamonster stage s4",
                "wait 20",
                "/weraisedamonster event order feed_big 60",
                "wait 60",
                "hold minecraft:sheep_spawn_egg",
                "use 8 64 -6",
                "hold minecraft:cow_spawn_egg",
                "use 2 64 2",
                "wait 300",
                "use minecraft:cow",
                "wait 700",
                "use minecraft:sheep");
        String brought = after(out, "> use 2 64 2");
        assertTrue(brought.contains("[story] s4_meal brought cow dist="), out);
        String bite = after(brought, "[sound] weraisedamonster:crunch @ 2.5 65.8 2.5");
        assertTrue(before(bite, "[story] s4_meal_bite cow").contains("[story] order_done feed_big to=Player"), out);
        assertTrue(after(bite, "[sound] weraisedamonster:chew").contains("[sound] weraisedamonster:gulp"), out);
        assertTrue(bite.contains("[story] s4_meal_done"), out);
        assertTrue(bite.contains("> use minecraft:cow\n[error]"), out);
        // Its own meal comes after the scene, on its schedule, from further off.
        String own = after(bite, "> wait 700");
        // The pattern accepts a distance from 10.0 to 19.9 written with one decimal. A three-digit
        // value fails at the escaped dot.
        assertTrue(own.matches("(?s).*\\[story\\] s4_meal own sheep dist=1\\d\\.\\d.*"), out);
        assertTrue(after(own, "[story] s4_meal_bite sheep").contains("> use minecraft:sheep\n[error]"), out);
    }
}
