package me.c356.weraisedamonster.story;

import static me.c356.weraisedamonster.HostRun.paced;
import static me.c356.weraisedamonster.HostRun.after;
import static me.c356.weraisedamonster.HostRun.reply;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** S2's day scares (hide-and-seek) and the visit to the keeper's station. */
class StoryS2Test {

    @Test
    void hideAndSeekNeedsCoverAndEndsBehindTheSeekerWhenNobodyFindsIt() {
        String out = paced(
                "/weraisedamonster stage s2",
                "wait 20",
                "/weraisedamonster event seek",
                // A pillar east of the player hides the ground behind it from her eyes.
                "place 3 65 0 minecraft:stone",
                "place 3 66 0 minecraft:stone",
                "/weraisedamonster event seek",
                "wait 300");
        // Open flat land has no hiding spot: no scene.
        String bare = after(out, "> /weraisedamonster event seek");
        assertTrue(bare.contains("[story] seek_skipped no hiding spot near Player"), out);
        assertTrue(bare.contains("[chat] Not available now"), out);
        // Behind the pillar: the SEEK order, the call, and it slips into the spot unseen.
        String seek = after(out, "> place 3 66 0");
        assertTrue(seek.contains("[story] order_issued seek to=Player"), out);
        assertTrue(seek.contains("voice.en.s2_seek"), out);
        assertTrue(seek.contains("[story] seek_start Player spot=cover 6, 65, 0"), out);
        assertTrue(seek.contains("[sound] weraisedamonster:cuckoo.s2.hi"), out);
        String hidden = after(seek, "[story] seek_hidden 6, 65, 0");
        // Nobody finds it before the order runs out: no strike, it turns up behind the seeker.
        String lost = after(hidden, "[story] order_failed seek to=Player stage=2 penalty=none (seek)");
        assertTrue(lost.contains("[sound] weraisedamonster:breath"), out);
        assertTrue(lost.contains("voice.en.s2_your_turn"), out);
        assertTrue(lost.contains("[story] seek_lost Player"), out);
        assertFalse(out.contains("seek_found"), out);
    }

    @Test
    void theGuideLeadsOutAndAHutIsBuiltUnseenWithItsDoorWallsRoofAndFurniture() {
        String out = paced(
                "/weraisedamonster stage s2",
                "wait 20",
                "/weraisedamonster event guide",
                "wait 400",
                // A second call hurries the search once the far band has been loaded.
                "/weraisedamonster event guide",
                "wait 200",
                // The hut as Station.build lays it out from its front middle at 0 65 194, facing
                // north to the player: the door (placed open), the roof, a window, the lectern,
                // the chest, a week sign, the cage bars, the hanging lantern and the empty room.
                "use 0 65 194",
                "use -3 65 195",
                "close",
                "use -2 65 199",
                "close",
                "break 0 68 197",
                "break 4 66 196",
                "break -2 65 199",
                "break -3 65 195",
                "break -3 66 196",
                "break 1 66 197",
                "break 0 67 197",
                "break 0 65 197",
                "wait 1",
                "/weraisedamonster status");
        String guide = after(out, "> /weraisedamonster event guide");
        assertTrue(guide.contains("[story] beat_start STATION stage=2"), out);
        assertTrue(guide.contains("voice.en.s2_guide"), out);
        assertTrue(guide.contains("[story] station_guide yaw=0.0 from=0.5,0.5"), out);
        // She waits on the lead for mama and calls her.
        assertTrue(guide.contains("[story] guide_peep"), out);
        assertTrue(guide.contains("[sound] weraisedamonster:chirp"), out);
        // Out of everyone's sight, past the view distance: the code hut, its graves behind it.
        String built = after(guide, "Story: keeper's station built at 0, 65, 197 facing NORTH");
        assertTrue(built.contains("[story] graves_placed 0, 65, 202 side=south"), out);
        assertTrue(built.contains("[story] station_built kind=code size=11 score=1.00 water=false"
                + " pos=0, 65, 197 yaw=0.0 from=0.5,0.5 behind=false facing=north dist=197 untracked=true"), out);
        assertTrue(after(built, "> use 0 65 194").startsWith(
                "> use 0 65 194\n[sound] minecraft:block.wooden_door.close @ 0.5 65.5 194.5"), out);
        // The chest holds the trap's makings; the lectern opens the keeper's diary.
        String chest = reply(out, "use -3 65 195");
        assertTrue(chest.contains("1 block.minecraft.hay_block") && chest.contains("1 item.minecraft.flint_and_steel")
                && chest.contains("2 block.minecraft.campfire"), out);
        String diary = reply(out, "use -2 65 199");
        assertTrue(diary.contains("[book] Keeper's diary\n[page] 1: Day 1."), out);
        assertTrue(diary.contains("[page] 7: If you read this"), out);
        String[][] parts = {
                {"0 68 197", "wood.break @ 0.5 68.5 197.5"}, {"4 66 196", "glass.break @ 4.5 66.5 196.5"},
                {"-2 65 199", "wood.break @ -1.5 65.5 199.5"}, {"-3 65 195", "wood.break @ -2.5 65.5 195.5"},
                {"-3 66 196", "wood.break @ -2.5 66.5 196.5"}, {"1 66 197", "metal.break @ 1.5 66.5 197.5"},
                {"0 67 197", "metal.break @ 0.5 67.5 197.5"}};
        for (String[] p : parts) {
            assertTrue(after(out, "> break " + p[0]).startsWith(
                    "> break " + p[0] + "\n[sound] minecraft:block." + p[1]), p[0] + "\n" + out);
        }
        assertTrue(after(out, "> break 0 65 197").startsWith("> break 0 65 197\n> wait 1"), out);
        assertTrue(after(out, "> /weraisedamonster status").contains("station_door, station_cage, station_cage_front,"
                + " station_lectern, station_chest"), out);
    }

    @Test
    void aSeekerWhoWalksUpAndLooksAtTheHiddenCreatureFindsIt() {
        String out = paced("/weraisedamonster stage s2", "wait 20",
                "place 3 65 0 minecraft:stone", "place 3 66 0 minecraft:stone",
                "/weraisedamonster event seek", "wait 100",
                // East of the spot, looking west at it.
                "tp 9 65 0.5 90 10", "wait 40");
        String found = after(after(out, "[story] seek_hidden 6, 65, 0"), "> tp 9 65 0.5 90 10");
        assertTrue(found.contains("voice.en.s2_found") && found.contains("[story] seek_found Player spot=cover"), out);
    }

    @Test
    void inTheStationItLuresTheParentToTheCageWhoShutsTheIronDoorThenTheGravesFollow() {
        String out = paced("/weraisedamonster stage s2", "wait 20", "/weraisedamonster event guide", "wait 400",
                "/weraisedamonster event guide", "wait 200",
                // Inside the hut, in front of the cage.
                "tp 0.5 65 196.5", "wait 300", "use 2 65 197", "wait 400");
        String cage = after(out, "[story] station_cage 2, 65, 195");
        assertTrue(after(after(cage, "voice.en.s2_keeper"), "voice.en.s2_tasty").contains("voice.en.s2_cage_play"), out);
        String shut = reply(out, "use 2 65 197");
        assertTrue(shut.contains("[sound] minecraft:block.iron_door.close") && shut.contains("[story] station_cage_closed Player"), out);
        assertTrue(reply(out, "wait 400", 2).contains("[story] station_graves 0, 65, 202"), out);
    }
}
