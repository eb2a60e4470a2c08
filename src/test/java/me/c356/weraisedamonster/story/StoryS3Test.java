package me.c356.weraisedamonster.story;

import static me.c356.weraisedamonster.HostRun.paced;
import static me.c356.weraisedamonster.HostRun.after;
import static me.c356.weraisedamonster.HostRun.before;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** S3's door lesson and night two's knock and bite. */
class StoryS3Test {

    /** Typed lines of night two: the door at 0 65 4, the knock, the player opens and is bitten (one scar). */
    static final String KNOCK_AND_BITE = String.join("\n",
            "/weraisedamonster stage s3",
            "place 0 65 4 minecraft:spruce_door",
            "wait 20",
            "/weraisedamonster event knock",
            "wait 90",
            "use 0 65 4",
            "wait 150");

    @Test
    void aParentOpeningAndClosingADoorNearItTeachesItDoors() {
        String out = paced(
                "/weraisedamonster stage s3",
                "place 2 65 2 minecraft:spruce_door",
                // Used before the lesson, the door teaches nothing.
                "use 2 65 2",
                "use 2 65 2",
                "wait 20",
                "/weraisedamonster event lesson",
                "wait 5",
                "use 2 65 2",
                "wait 5",
                "use 2 65 2",
                "wait 60");
        assertFalse(out.substring(0, out.indexOf("> /weraisedamonster event lesson")).contains("lesson_door"), out);
        String lesson = after(out, "> /weraisedamonster event lesson");
        assertTrue(lesson.contains("[story] order_issued teach to=Player"), out);
        assertTrue(lesson.contains("voice.en.s3_teach_door"), out);
        assertTrue(lesson.contains("[story] lesson_ask door to=Player"), out);
        String opened = after(lesson, "[story] lesson_door opened 2, 65, 2 by=Player");
        String learned = after(opened, "[story] lesson_door closed 2, 65, 2 by=Player");
        assertTrue(learned.contains("[payload->client] OrderResult"), out);
        assertTrue(learned.contains("[story] order_done teach to=Player"), out);
        assertTrue(after(learned, "[story] lesson_learned door by=Player").contains("voice.en.s3_learned"), out);
    }

    @Test
    void nightTwoKnocksAtTheDoorAndBitesWhoeverOpensIt() {
        String out = paced(
                KNOCK_AND_BITE,
                "/weraisedamonster status",
                "/weraisedamonster event knock");
        String knock = after(out, "> /weraisedamonster event knock");
        // The OPEN order goes to the player, the door is shut and she knocks outside it.
        assertTrue(knock.contains("[story] order_issued open to=Player"), out);
        assertTrue(knock.contains("[story] open_call to=Player door=0, 65, 4"), out);
        assertTrue(knock.contains("[sound] weraisedamonster:knock @ 0.5 66.0 4.5"), out);
        String opened = after(knock, "> use 0 65 4");
        assertTrue(opened.contains("[sound] minecraft:block.wooden_door.open @ 0.5 65.5 4.5"), out);
        assertTrue(opened.contains("[story] order_done open to=Player"), out);
        // The opener is bitten: one scar and a heart less.
        String bite = after(opened, "[story] open_opened Player");
        assertTrue(bite.contains("[story] knock_bite Player scars=1 max=18.0"), out);
        assertTrue(bite.contains("[sound] weraisedamonster:crunch"), out);
        assertTrue(bite.contains("voice.en.s3_bite"), out);
        assertTrue(bite.contains("[story] open_done opened"), out);
        assertTrue(after(out, "> /weraisedamonster status").contains("Player role=0 scars=1"), out);
        // The night is over: it will not knock again.
        assertTrue(after(out, "> /weraisedamonster status").contains("[chat] Already done"), out);
    }

    @Test
    void theCowLessonTakenByAnotherSceneEndsInterruptedAndNothingIsEaten() {
        String out = paced(
                "/weraisedamonster stage s3",
                "wait 20",
                "hold minecraft:cow_spawn_egg", "use 3 64 3", "hold minecraft:air",
                "/weraisedamonster event cow",
                "wait 60",
                "/weraisedamonster creature stay",
                "wait 200");
        // The cow is brought and the play has begun when the stay order takes her.
        assertTrue(before(out, "> /weraisedamonster creature stay").contains("[story] cow_play"), out);
        String taken = after(out, "> /weraisedamonster creature stay");
        assertTrue(taken.contains("[story] cow_end interrupted"), out);
        assertFalse(taken.contains("[story] cow_eaten"), out);
    }
}
