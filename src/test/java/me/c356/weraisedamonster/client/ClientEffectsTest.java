package me.c356.weraisedamonster.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.c356.weraisedamonster.HostRun;

import org.junit.jupiter.api.Test;

/** The client's screen, sky and camera effects (client/fx/ClientFx), as the `frame` line shows them. */
class ClientEffectsTest {

    record Frame(int fills, int sky, float yaw, float pitch, int particles, int draws) {
        int red() {
            return sky >> 16;
        }
    }

    /** Every `[frame]` line printed, in order. */
    static List<Frame> frames(String out) {
        Matcher m = Pattern.compile(
                "\\[frame] fills=(\\d+) blits=\\d+ sky=(\\w{6}) yaw=(\\S+) pitch=(\\S+) particles=(\\d+) draws=(\\d+)").matcher(out);
        List<Frame> frames = new ArrayList<>();
        while (m.find()) {
            frames.add(new Frame(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2), 16),
                    Float.parseFloat(m.group(3)), Float.parseFloat(m.group(4)), Integer.parseInt(m.group(5)),
                    Integer.parseInt(m.group(6))));
        }
        return frames;
    }

    @Test
    void theRitualFlashesTheScreenAndReddensTheSkyUntilAResetClearsIt() {
        String out = HostRun.play(
                "/weraisedamonster stage s4",
                HostRun.READY_TRAP,
                "/weraisedamonster event night",
                "/weraisedamonster stage ritual",
                "frame",
                "/weraisedamonster event light",
                "wait 2",
                "frame",
                "wait 400",
                "frame",
                "leave",
                "wait 1",
                "join",
                "wait 100",
                "frame",
                "/weraisedamonster reset confirm",
                "frame");
        List<Frame> f = frames(out);
        assertEquals(5, f.size(), out);
        // The night sky is black and nothing covers the screen.
        assertEquals(0, f.get(0).fills(), out);
        assertEquals(0, f.get(0).sky(), out);
        // Lit: the flash covers the screen; the sky is not tinted yet.
        assertEquals(1, f.get(1).fills(), out);
        assertEquals(0, f.get(1).sky(), out);
        // The lit fire's ritual flames are alive on the client.
        assertTrue(f.get(1).particles() > 0, out);
        // The first molt burns: the sky turns red.
        assertTrue(out.substring(out.indexOf("> wait 400")).contains("[payload->client] SkyTint"), out);
        assertTrue(f.get(2).red() > 0 && f.get(2).red() > (f.get(2).sky() & 0xFF), out);
        // Joining again near the burning pit tints the sky anew; the left client's flash is gone,
        // so the one fill is the sky's gradient under the HUD.
        assertTrue(out.substring(out.indexOf("> join"), out.indexOf("> wait 100")).contains("SkyTint"), out);
        assertEquals(1, f.get(3).fills(), out);
        assertTrue(f.get(3).red() > 0, out);
        // The reset's clear takes the tint and its gradient away at once.
        assertEquals(0, f.get(4).fills(), out);
        assertEquals(0, f.get(4).sky(), out);
    }

    @Test
    void theGrabLocksTheViewOnTheCreatureAndBlacksOutUntilTheClientLeaves() {
        String out = HostRun.play(
                "/weraisedamonster stage hunt",
                "wait 20",
                "/weraisedamonster event eat_me",
                "frame",
                "wait 10",
                "frame",
                "frame",
                "wait 10",
                "frame",
                "leave",
                "wait 1",
                "join",
                "frame");
        List<Frame> f = frames(out);
        assertEquals(5, f.size(), out);
        assertTrue(out.indexOf("[payload->client] CameraLock") < out.indexOf("> frame"), out);
        // The creature stands straight ahead and tall: the view turns up toward it at once, and it is drawn.
        assertTrue(f.get(0).pitch() < -1f && f.get(0).yaw() == 0f, out);
        assertTrue(f.get(0).draws() > 0, out);
        // The grab sets the look to -35; the lock holds the view across ticks and settles on the
        // creature, so a further frame turns it no more.
        assertTrue(f.get(1).pitch() > -30f, out);
        assertTrue(Math.abs(f.get(1).pitch() - f.get(2).pitch()) < 0.5f, out);
        assertEquals(0, f.get(2).fills(), out);
        // Twenty ticks into the meal the screen goes black.
        assertTrue(out.substring(out.lastIndexOf("> wait 10")).contains("[payload->client] ScreenFx"), out);
        assertEquals(1, f.get(3).fills(), out);
        // Leaving resets the client: back in the world, no blackout; the view is the one left with, taken at the join.
        assertEquals(0, f.get(4).fills(), out);
        assertEquals(f.get(3).pitch(), f.get(4).pitch(), out);
    }

    @Test
    void aResultWordStillShowingIsGoneAfterLeavingAndJoining() {
        String out = HostRun.play(
                "/weraisedamonster stage s1",
                "wait 40",
                "/weraisedamonster event order feed 1",
                "wait 60",
                "leave",
                "wait 1",
                "join",
                "wait 2");
        String before = out.substring(0, out.indexOf("> leave"));
        assertTrue(before.contains("[payload->client] OrderResult") && before.contains("[hud] Bad mama"), out);
        assertFalse(out.substring(out.indexOf("> join")).contains("[hud] Bad mama"), out);
    }
}
