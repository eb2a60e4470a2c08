package me.c356.weraisedamonster.story;

import static me.c356.weraisedamonster.HostRun.paced;
import static me.c356.weraisedamonster.HostRun.after;
import static me.c356.weraisedamonster.HostRun.reply;
import static me.c356.weraisedamonster.HostRun.before;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The start, the prologue, the nest and the egg, bonding and day one. */
class StoryStartTest {

    @Test
    void startRecruitsTheInitiatorGetsADogAndWaitsForMorning() {
        String out = paced(
                "/weraisedamonster start",
                "/weraisedamonster start",
                "use minecraft:wolf",
                "/weraisedamonster status");
        assertTrue(out.contains("Story: -> PROLOGUE"), out);
        assertTrue(out.contains("Story started by Player with 1 participants"), out);
        // Day time 0 is outside the hook window.
        assertTrue(out.contains("[chat] The story starts in the morning."), out);
        assertTrue(after(out, "> /weraisedamonster start").contains("[chat] The story is already running"), out);
        // The story dog stands by the initiator.
        assertTrue(after(out, "> use minecraft:wolf").startsWith("> use minecraft:wolf\n[use] "), out);
        assertTrue(after(out, "> /weraisedamonster status").contains("state=PROLOGUE"), out);
        assertTrue(out.contains(" Player role=-1"), out);
    }

    @Test
    void prologueSilencesThenThrowsTheNestAtMorning() {
        String out = paced(
                "/weraisedamonster start",
                "wait 950",
                "/weraisedamonster status",
                "wait 200");
        // Nothing happens before day time 1000.
        String morning = after(out, "> /weraisedamonster status");
        assertFalse(out.substring(0, out.length() - morning.length()).contains("[story] silence"), out);
        String silence = after(morning, "[story] silence Player");
        assertTrue(morning.contains("[payload->client] Ambience"), out);
        String thrown = after(silence, "[story] nest_thrown");
        // The shake, then four wing beats.
        assertTrue(silence.substring(0, silence.length() - thrown.length()).contains("[payload->client] ScreenFx"), out);
        assertEquals(4, thrown.split("weraisedamonster:wings.giant", -1).length - 1, out);
        String landed = after(thrown, "[sound] weraisedamonster:thud");
        assertTrue(landed.contains("[story] dog_growl"), out);
        assertTrue(landed.contains("[sound] minecraft:entity.wolf.growl"), out);
        assertTrue(thrown.contains("[story] egg_placed"), out);
        assertTrue(after(landed, "Story: -> NEST").contains("[story] nest_landed seen=false"), out);
    }

    @Test
    void nestChickSqueaksComesBackAndTheEggBreaksOrHatches() {
        String out = paced(
                "/weraisedamonster stage nest",
                "wait 60",
                "/weraisedamonster creature remove",
                "wait 120",
                "use weraisedamonster:podkidysh",
                "wait 20",
                "/weraisedamonster event egg_break",
                "wait 80",
                "/weraisedamonster stage s2",
                "/weraisedamonster event egg_hatch",
                "wait 200");
        assertTrue(out.contains("[story] squeak"), out);
        // The chick is recreated in the nest after 5 s missing.
        assertTrue(after(out, "> /weraisedamonster creature remove").contains("[story] nest_chick_recovered"), out);
        // S1: the chick pushes the egg out of the nest.
        String broken = after(out, "> /weraisedamonster event egg_break");
        assertTrue(broken.contains("[story] egg_push"), out);
        assertTrue(after(broken, "[sound] weraisedamonster:crunch").contains("[story] egg_broken"), out);
        assertTrue(broken.contains("voice.en.s1_fell"), out);
        // S2: an egg carried hatches and the creature eats the hatchling.
        String hatched = after(out, "> /weraisedamonster event egg_hatch");
        assertTrue(hatched.contains("[story] egg_hatched Player"), out);
        assertTrue(hatched.contains("voice.en.s2_hatchling"), out);
        assertTrue(hatched.contains("[story] egg_hatchling_eaten Player"), out);
    }

    @Test
    void theEggIsTakenFromTheNestAndTheChickBegsForItInTheClientsLanguage() {
        String out = paced(
                "/weraisedamonster stage nest",
                "wait 40",
                "use weraisedamonster:glb_prop",
                "use weraisedamonster:podkidysh",
                "lang ru_ru",
                "wait 200");
        // The click picks the egg, not the nest prop (which has no hitbox).
        assertTrue(after(out, "> use weraisedamonster:glb_prop").startsWith("> use weraisedamonster:glb_prop\n"
                + "[sound] minecraft:entity.item.pickup"), out);
        assertTrue(out.contains("[story] egg_taken Player"), out);
        assertTrue(after(out, "> lang ru_ru").contains("[sound] weraisedamonster:voice.ru.s1_egg_beg"), out);
        assertTrue(out.contains("[story] egg_beg Player"), out);
    }

    @Test
    void rightClickingTheChickInTheNestBondsAndDayOnePlays() {
        String out = paced(
                "/weraisedamonster stage nest",
                "wait 40",
                "use weraisedamonster:podkidysh",
                "/weraisedamonster status",
                "wait 20",
                "sneak on",
                "use weraisedamonster:podkidysh",
                "sneak off",
                "wait 160",
                "/weraisedamonster event bednest",
                "place 2 65 0 minecraft:hay_block",
                "place 2 65 1 minecraft:hay_block",
                "place -2 65 0 minecraft:hay_block",
                "place -2 65 1 minecraft:hay_block",
                "wait 60",
                "/weraisedamonster event dogdig",
                "wait 300");
        String bond = after(out, "> use weraisedamonster:podkidysh");
        assertTrue(bond.contains("[story] bond Player role=0 state=NEST"), out);
        assertTrue(after(bond, "Story: -> S1").contains("[sound] weraisedamonster:trill"), out);
        assertTrue(bond.contains("[use] Success"), out);
        assertTrue(after(bond, "> /weraisedamonster status").contains("state=S1"), out);
        assertTrue(out.contains(" Player role=0 scars=0 FAVORITE"), out);
        // It stares at its new mama, then brings her the flower.
        assertTrue(after(bond, "[story] bond_stare_end done").contains("[story] gift_flower Player"), out);
        // The shoulder ride whispers in the ear.
        String ride = after(out, "> sneak on");
        assertTrue(ride.contains("[story] shoulder_on Player"), out);
        assertTrue(ride.contains("[story] voice s1_shoulder ear Player"), out);
        assertTrue(ride.contains("[story] shoulder_off"), out);
        // Bed nest: cold until four hay blocks are around mama's spot.
        String nest = after(out, "> /weraisedamonster event bednest");
        assertTrue(nest.contains("voice.en.s1_cold"), out);
        assertTrue(nest.contains("[story] bednest_block 4"), out);
        // The line may be dropped while another is still spoken; the scene says it either way.
        assertTrue(after(nest, "[story] bednest_block 4").contains("s1_nest_ok"), out);
        assertTrue(nest.contains("[story] bednest_done"), out);
        // The dog digs up bones; the chick says its first word and buries them.
        String dig = after(out, "> /weraisedamonster event dogdig");
        assertTrue(after(dig, "[story] dogdig_bones").contains("voice.en.s1_first_mama"), out);
        assertTrue(dig.contains("[story] dogdig_done buried"), out);
    }

    @Test
    void playersAtTheStartAreRecruitedALateOneCannotBondAndOneWithoutTheModGetsNoHello() {
        String out = paced(
                "/weraisedamonster reset confirm",
                "join Carl nomod",
                "join Bob",
                "/weraisedamonster status",
                "/weraisedamonster stage nest",
                "wait 40",
                "use weraisedamonster:podkidysh",
                "join Dan",
                "as Dan use weraisedamonster:podkidysh");
        // Bob's join starts the fresh story with everyone in range; Carl's client has no mod: no Hello at his join.
        assertFalse(reply(out, "join Carl nomod").contains("Hello"), out);
        String bob = reply(out, "join Bob");
        assertTrue(bob.contains("[payload->Bob] Hello") && bob.contains("[chat Bob] The story starts in the morning."), bob);
        assertTrue(bob.contains("Story started by Bob with 3 participants"), bob);
        String status = reply(out, "/weraisedamonster status");
        assertTrue(status.contains(" Bob role=-1") && status.contains(" Player role=-1") && status.contains(" Carl role=-1"), status);
        // Once the first has bonded (the story is in S1), one who joins now only watches and cannot bond.
        assertTrue(reply(out, "join Dan").contains("[story] role_join Dan observer"), out);
        String use = reply(out, "as Dan use weraisedamonster:podkidysh");
        assertTrue(use.contains("[story] bond_refused Dan state=S1 not a participant") && use.contains("[use] Pass"), use);
    }

    @Test
    void theTakenEggIsRefusedByAShulkerBoxAndTurnsIntoAShellInAChest() {
        String out = paced(
                "/weraisedamonster stage nest",
                "wait 40",
                "use weraisedamonster:glb_prop",
                "place 2 65 -12 minecraft:shulker_box",
                "use 2 65 -12",
                "put",
                "close",
                "place 0 65 -12 minecraft:chest",
                "use 0 65 -12",
                "put",
                "close",
                "/weraisedamonster stage s1",
                "wait 500",
                "use 0 65 -12");
        assertTrue(reply(out, "use weraisedamonster:glb_prop").contains("[story] egg_taken Player"), out);
        // A story item fits in no container item, so the shulker box keeps none.
        assertEquals("> put\n[container] 27 slots", reply(out, "put", 1), out);
        assertTrue(reply(out, "put", 2).contains("[slot] 0: 1 Blue Egg"), out);
        // Out of sight and reach, the egg in the chest becomes a shell.
        assertTrue(after(reply(out, "wait 500"), "[story] egg_in_chest 0, 65, -12").contains("[story] egg_chest_shell"), out);
        assertTrue(reply(out, "use 0 65 -12", 2).contains("[slot] 0: 1 Eggshell"), out);
    }

    @Test
    void anEggPutInAChestBetweenChestScansDoesNotHatchAndTurnsIntoAShell() {
        String out = paced(
                "/weraisedamonster stage nest",
                "wait 40",
                "use weraisedamonster:glb_prop",
                "/weraisedamonster stage s2",
                "/weraisedamonster event dog",
                "portal",
                "wait 360",
                "portal",
                "place 0 65 -12 minecraft:chest",
                "use 0 65 -12",
                "put",
                "close",
                "wait 600",
                "use 0 65 -12");
        // In the nether the first night ends and the beats reach the hatchling's tier; back home, the
        // egg goes into a chest just after the chest scan of tick 400.
        assertTrue(reply(out, "wait 360").contains("[story] beat_tier stage=2 tier=2"), out);
        assertTrue(reply(out, "put").contains("[slot] 0: 1 Blue Egg"), out);
        // It does not hatch at its last holder: the next scan finds it, and it becomes a shell.
        assertFalse(out.contains("[story] egg_hatched"), out);
        assertTrue(after(reply(out, "wait 600"), "[story] egg_in_chest 0, 65, -12").contains("[story] egg_chest_shell"), out);
        assertTrue(reply(out, "use 0 65 -12", 2).contains("[slot] 0: 1 Eggshell"), out);
    }

    /**
     * Pet.bond asks Roles.mayBond; its refusals (an observer after the nest, no roles left, a full
     * nest) are checked here as the rule stands.
     */
    @Test
    void bondIsRefusedToObserversAfterTheNestAndWhenRolesRunOut() {
        // A participant without a role bonds in NEST, S1 and S2; nobody bonds later.
        assertTrue(Roles.mayBond(StoryState.NEST, true, -1, 0, 0, 4));
        assertTrue(Roles.mayBond(StoryState.S2, true, -1, 1, 1, 4));
        assertFalse(Roles.mayBond(StoryState.S3, true, -1, 1, 1, 4));
        // A player who already has a role does not bond again.
        assertFalse(Roles.mayBond(StoryState.S1, true, 0, 1, 1, 4));
        // An observer bonds only in the nest, and only while parents are below the maximum.
        assertTrue(Roles.mayBond(StoryState.NEST, false, -1, 1, 1, 4));
        assertFalse(Roles.mayBond(StoryState.NEST, false, -1, 2, 2, 2));
        assertFalse(Roles.mayBond(StoryState.S1, false, -1, 1, 1, 4));
        // Role indices stop at 4.
        assertFalse(Roles.mayBond(StoryState.S1, true, -1, 3, 4, 4));
    }

    @Test
    void theChickPushesTheEggOutOfTheNestWhileMamaLooksAway() {
        // Bonded, the player stands south of the nest with his back to it; the push needs the beats past the nest.
        String out = paced("/weraisedamonster stage nest", "wait 60", "use weraisedamonster:podkidysh",
                "tp 0.5 65 5 0 0", "wait 1200");
        assertTrue(after(out, "> tp 0.5 65 5 0 0").contains("[story] egg_push seen=false"), out);
    }

    @Test
    void theEggRollsOffOnceThePlayerWalksAwayFromTheNest() {
        // Bonded, the player watches the nest (north of him), near and then from 12 blocks away.
        String out = paced("/weraisedamonster stage nest", "wait 60", "use weraisedamonster:podkidysh",
                "tp 0.5 65 3 180 0", "wait 300", "tp 0.5 65 12", "wait 100");
        assertFalse(before(out, "> tp 0.5 65 12").contains("egg_rolled_off"), out);
        assertTrue(after(out, "> tp 0.5 65 12").contains("[story] egg_rolled_off 0, 65, -3"), out);
    }
}
