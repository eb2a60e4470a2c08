package me.c356.weraisedamonster.block;

import static org.junit.jupiter.api.Assertions.assertTrue;

import me.c356.weraisedamonster.HostRun;

import org.junit.jupiter.api.Test;

class CharredSkullTest {

    @Test
    void theBurnOutLeavesASkullThatBreaksAndIsPlacedAgain() {
        String out = HostRun.play(
                "/weraisedamonster stage s4", "wait 20",
                // The trap north of the player: hay, a campfire at each corner, the three molts.
                "place 0 65 -8 minecraft:hay_block",
                "place 2 65 -6 minecraft:campfire", "place -2 65 -6 minecraft:campfire",
                "place 2 65 -10 minecraft:campfire", "place -2 65 -10 minecraft:campfire",
                "hold weraisedamonster:molt_down", "use 0 65 -8",
                "hold weraisedamonster:molt_husk", "use 0 65 -8",
                "hold weraisedamonster:molt_skin", "use 0 65 -8",
                "/weraisedamonster stage ritual", "wait 20",
                "/weraisedamonster event light", "wait 1100",
                "break 1 65 -9",
                // Broken next to the player, the skull drops its item (its loot table), which the
                // player picks up and places again from the hand.
                "place 0 65 1 weraisedamonster:charred_skull", "break 0 65 1", "wait 15",
                "use 0 64 1");
        // The skull lands beside the pit on the side away from the caller (the north side),
        // and the tag cools into the reward.
        assertTrue(out.contains("[story] ritual_burnt skull=1, 65, -9 remains=true"), out);
        assertTrue(out.contains("[story] ritual_tag_cool item at 0, 65, -8"), out);
        String broken = out.substring(out.indexOf("> break 1 65 -9"));
        assertTrue(broken.contains("[sound] minecraft:block.bone_block.break @ 1.5 65.5 -8.5"), broken);
        String placed = out.substring(out.indexOf("> use 0 64 1"));
        assertTrue(placed.contains("[sound] minecraft:block.bone_block.place @ 0.5 65.5 1.5"), placed);
        assertTrue(placed.contains("[use] Success"), placed);
    }
}
