/*
 * Checks the creature's care loop through scripted host runs: food and an empty hand used on the
 * creature, the orders it issues and the penalties for failing them, beat and idle pacing with the
 * day-clock hold, and tension events requested per stage. Each test runs one command script with
 * paced. It then cuts the transcript into slices with after and before, so that an assertion sees
 * only the output of the steps it is about. Stage jumps inside one script let a single run compare
 * how the same action is answered at different stages.
 */
package me.c356.weraisedamonster.story;

import static me.c356.weraisedamonster.HostRun.paced;
import static me.c356.weraisedamonster.HostRun.after;
import static me.c356.weraisedamonster.HostRun.before;
import static me.c356.weraisedamonster.HostRun.reply;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Hunger, feeding and petting; orders and penalties; pacing; tension events. */
class StoryCareTest {

    @Test
    void hungerAsksForFoodAndTheHandFeedsPetsOrIsRefused() {
        String out = paced(
                "/weraisedamonster stage s1",
                "wait 20",
                "hold minecraft:beef",
                "use weraisedamonster:podkidysh",
                "wait 60",
                "hold minecraft:air",
                "use weraisedamonster:podkidysh",
                "wait 1000",
                "/weraisedamonster stage s2",
                "hold minecraft:bread",
                "use weraisedamonster:podkidysh",
                "wait 20",
                "hold minecraft:beef",
                "use weraisedamonster:podkidysh",
                "wait 20",
                "/weraisedamonster stage s3",
                "hold minecraft:air",
                "sneak on",
                "use weraisedamonster:podkidysh",
                "sneak off",
                "wait 60");
        // Raw meat at stage 1: squeaks, the crunch, the chirp and "yum".
        String fed = before(after(out, "> hold minecraft:beef"), "> hold minecraft:air");
        // The fed slice stops at the first empty-hand hold, so the petting that follows cannot
        // satisfy these checks. The chirp must come after the crunch.
        assertTrue(after(fed, "[sound] weraisedamonster:crunch").contains("[sound] weraisedamonster:chirp"), out);
        assertTrue(fed.contains("s1_yum"), out);
        // An empty hand pets.
        String pet = after(out, "> hold minecraft:air");
        // Only the trill is required before the 1000-tick wait. The s1_pet line may come later, so
        // it is searched up to the stage 2 jump.
        assertTrue(before(pet, "> wait 1000").contains("[sound] weraisedamonster:trill"), out);
        assertTrue(before(pet, "> /weraisedamonster stage s2").contains("s1_pet"), out);
        // Hunger comes back and asks through a FEED order with its line.
        String hungry = before(after(out, "> wait 1000"), "> /weraisedamonster stage s2");
        // This window spans the whole 1000-tick wait, which gives hunger time to come back after
        // the meal. The hungry voice line must follow order_issued.
        assertTrue(after(hungry, "[story] order_issued feed to=Player").contains("voice.en.s1_hungry"), out);
        assertTrue(hungry.contains("[sound] weraisedamonster:beg"), out);
        // From stage 2 plain food is refused, raw meat still eaten.
        String s2 = after(out, "> hold minecraft:bread");
        // At stage 2, bread gets the s2_no line, checked only up to the beef hold.
        assertTrue(before(s2, "> hold minecraft:beef").contains("s2_no"), out);
        // Beef held right afterwards at the same stage is still crunched.
        assertTrue(before(after(s2, "> hold minecraft:beef"), "> /weraisedamonster stage s3")
                .contains("[sound] weraisedamonster:crunch"), out);
        // Stage 3: sneaking with an empty hand touches the tag.
        String tag = after(out, "> sneak on");
        // The tag slice runs to the end of the transcript, so the jingle and s3_dont may also
        // appear after sneak off.
        assertTrue(tag.contains("[sound] weraisedamonster:tag.jingle"), out);
        assertTrue(tag.contains("s3_dont"), out);
    }

    @Test
    void ordersShowAfterTheLineAndFailuresEscalate() {
        // The first order gets 20 seconds and is fulfilled in time. The next two feed orders get 3
        // seconds each and lapse during their 200-tick waits, which builds up to a second failure.
        // At stage 2, beef is held before the meat order so there is meat to snatch.
        String out = paced(
                "/weraisedamonster stage s1",
                "wait 20",
                "/weraisedamonster event order feed 20",
                "wait 100",
                "hold minecraft:feather",
                "use weraisedamonster:podkidysh",
                "hold minecraft:beef",
                "use weraisedamonster:podkidysh",
                "wait 60",
                "/weraisedamonster event order feed 3",
                "wait 200",
                "/weraisedamonster event order feed 3",
                "wait 200",
                "/weraisedamonster stage s2",
                "hold minecraft:beef",
                "/weraisedamonster event order meat 3",
                "wait 200");
        // The panel comes only once the line has been said.
        String first = after(out, "> /weraisedamonster event order feed 20");
        // The Order payload must come after the issued log that carries seconds=20.
        assertTrue(after(first, "[story] order_issued feed to=Player seconds=20")
                .contains("[payload->client] Order\n"), out);
        // The HUD text FEED must come after order_shown.
        assertTrue(after(first, "[story] order_shown feed").contains("[hud] FEED"), out);
        // The wrong item gets a hint; food fulfils the order.
        assertTrue(before(after(out, "> hold minecraft:feather"), "> hold minecraft:beef").contains("s1_feed_hint"), out);
        // The first beef hold is the one right after the feather, so this slice starts at the feed
        // that fulfils the order.
        String done = after(out, "> hold minecraft:beef");
        // The OrderResult payload is sent before the order_done log line.
        assertTrue(after(done, "[payload->client] OrderResult").contains("[story] order_done feed to=Player"), out);
        // Good mama must appear before the next order is issued.
        assertTrue(before(done, "> /weraisedamonster event order feed 3").contains("[hud] Good mama"), out);
        // Failing: the growl, then a peck and the whisper; the second failure escalates, and with
        // no small animal about it falls back to the peck.
        String fail = after(out, "> /weraisedamonster event order feed 3");
        // This slice covers both failures and the later stage 2 order. The growl comes before the
        // first penalty.
        assertTrue(after(fail, "[sound] weraisedamonster:growl").contains("penalty=PECK_HALF"), out);
        // PECK_HALF takes the logged value from 20.0 to 19.0. That is one point, half a heart of
        // the 20-point health.
        assertTrue(after(fail, "penalty=PECK_HALF").contains("[story] order_peck stage=1 20.0->19.0"), out);
        assertTrue(fail.contains("[story] voice s1_bad"), out);
        assertTrue(fail.contains("[hud] Bad mama"), out);
        // The second peck starts from 19.0, so the first loss carried over. 19.0 to 18.0 is again
        // the half-heart peck.
        assertTrue(after(fail, "fails=2 penalty=EAT_SMALL_ANIMAL").contains("[story] order_peck stage=1 19.0->18.0"), out);
        // Stage 2: the harder peck, and the held meat is snatched.
        String meat = after(out, "> /weraisedamonster event order meat 3");
        // At stage 2 the penalty is PECK_ONE, and the next check shows it taking a full 2.0, from
        // 18.0 to 16.0.
        assertTrue(meat.contains("penalty=PECK_ONE"), out);
        // The held beef is snatched when the meat order fails.
        assertTrue(meat.contains("[story] order_snatch Player"), out);
        assertTrue(meat.contains("[story] order_peck stage=2 18.0->16.0"), out);
    }

    @Test
    void cookedMeatIsEatenAtStageTwoAndAnUnknownIdChangesNothing() {
        // Cooked beef is held first. The unknown id is then tried as an item and as a block before
        // the use, so the feed shows whether the failed hold left the hand alone.
        String out = paced(
                "/weraisedamonster stage s2",
                "wait 20",
                "hold minecraft:cooked_beef",
                "hold minecraft:nope",
                "place 3 65 3 minecraft:nope",
                "use weraisedamonster:podkidysh",
                "wait 20");
        // reply picks out the output of one script line. An unknown item is reported as an error.
        assertTrue(reply(out, "hold minecraft:nope").contains("[error] unknown item minecraft:nope"), out);
        // An unknown block in place is reported the same way.
        assertTrue(reply(out, "place 3 65 3 minecraft:nope").contains("[error] unknown block minecraft:nope"), out);
        // The hand still holds the cooked beef, which it eats.
        String fed = after(out, "> use weraisedamonster:podkidysh");
        // s2_more together with the chew means stage 2 accepts cooked meat.
        assertTrue(fed.contains("s2_more") && fed.contains("[sound] weraisedamonster:chew"), out);
    }

    @Test
    void beatsTakeTurnsTheCreatureIdlesAndTheClockHoldsForPendingBeats() {
        // 800 ticks at stage 1 let beats and idling play out. /time set 11000 puts the day near
        // sunset while day one's beats are still pending, and the night event follows.
        String out = paced(
                "/weraisedamonster stage s1",
                "wait 800",
                "/time set 11000",
                "wait 40",
                "/weraisedamonster event night",
                "wait 40");
        // The stage 1 window ends at the time change.
        String s1 = before(out, "> /time set 11000");
        assertTrue(s1.contains("[story] beat_tier stage=1 tier=1"), out);
        // Another beat_ line must follow the first beat_start.
        assertTrue(after(s1, "[story] beat_start ").contains("[story] beat_"), out);
        // (?s) lets .* cross newlines, and either an end line or a done line qualifies.
        assertTrue(s1.matches("(?s).*\\[story\\] beat_(end|done) .*"), out);
        assertTrue(s1.contains("[story] idle walk"), out);
        // Day one's beats are pending: near sunset the clock holds, and lets go after it.
        String dusk = after(out, "> /time set 11000");
        // The hold starts at exactly the dayTime the command set.
        assertTrue(dusk.contains("[story] dayclock_hold start dayTime=11000 day stage=1"), out);
        // It ends at 14000, and only after the night event.
        assertTrue(after(dusk, "> /weraisedamonster event night").contains("[story] dayclock_hold end dayTime=14000"), out);
    }

    @Test
    void tensionEventsFireOnTheirOwnAndOnRequestPerStage() {
        // The first hush is asked for before any stage is set, so it must be refused. The 300-tick
        // wait at stage 1 leaves room for a tension event to fire by itself.
        String out = paced(
                "/weraisedamonster event tension hush",
                "/weraisedamonster stage s1",
                "wait 300",
                "/weraisedamonster event tension hush",
                "/weraisedamonster event tension moo",
                "/weraisedamonster stage s2",
                "/weraisedamonster event tension feather_puff",
                "/weraisedamonster stage s4",
                "/weraisedamonster event tension breath");
        assertTrue(out.contains("> /weraisedamonster event tension hush\n[chat] Only while it is being raised"), out);
        // One fires by itself in a quiet pause.
        String s1 = after(out, "> /weraisedamonster stage s1");
        // Before the requested hush, some tension event with a lower-case name must be logged at
        // stage 1.
        assertTrue(before(s1, "> /weraisedamonster event tension hush")
                .matches("(?s).*\\[story\\] tension [a-z_]+ stage=1 .*"), out);
        String hush = after(s1, "> /weraisedamonster event tension hush");
        // The ScreenFx payload is sent before the hush log.
        assertTrue(before(hush, "[story] tension hush stage=1").contains("[payload->client] ScreenFx"), out);
        // No cow to moo at.
        assertTrue(out.contains("> /weraisedamonster event tension moo\n[chat] Not available now"), out);
        // At stage 2, feather_puff plays the vanilla chicken hurt sound.
        assertTrue(after(out, "> /weraisedamonster event tension feather_puff")
                .contains("[sound] minecraft:entity.chicken.hurt"), out);
        assertTrue(after(out, "> /weraisedamonster event tension breath").contains("[sound] weraisedamonster:breath"), out);
        // No story tick failed across all the stage jumps.
        assertFalse(out.contains("Story tick failed"), out);
    }
}
