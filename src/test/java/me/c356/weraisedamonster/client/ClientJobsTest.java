package me.c356.weraisedamonster.client;

import static me.c356.weraisedamonster.HostRun.after;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.c356.weraisedamonster.HostRun;

import org.junit.jupiter.api.Test;

/** The client side, driven by what the server sends. */
class ClientJobsTest {

    static Matcher find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex + " in\n" + text);
        return m;
    }

    @Test
    void clientInitializerJoinsItsPartsAndTheRenderersDraw() {
        String out = HostRun.play(
                "/weraisedamonster stage s1",
                "/weraisedamonster clip podkidysh_s1",
                "place 0 65 3 weraisedamonster:charred_skull",
                "wait 40");
        assertTrue(out.contains("We Raised A Monster client init"), out);
        // The resource-reload listener loads every model.
        assertTrue(out.contains("GLB apply: renderer=gpu models=45 errors=0"), out);
        // The handshake is received with a matching protocol: no disconnect.
        assertTrue(out.contains("[payload->client] Hello"), out);
        assertFalse(out.contains("[disconnect]"), out);
        // Frames with the creature, a prop and the skull draw through the renderers without error.
        assertFalse(out.contains("[error]") || out.contains("Exception"), out);
    }

    @Test
    void voiceLinesPlayAtTheSpeakerAndEarWhispersAtTheCarrier() {
        String out = HostRun.play(
                "/weraisedamonster stage s1",
                "wait 40",
                "/time set day",
                "/weraisedamonster status",
                "/weraisedamonster event shoulder",
                "wait 140");
        assertTrue(out.contains("state=S1"), out);
        // The cheat line is bound to the creature: it sounds where the creature stands.
        Matcher line = find("\\[sound\\] weraisedamonster:voice\\.en\\.misc_01 @ (\\S+) (\\S+) (\\S+)", out);
        Matcher at = find("creature=S1 \\w+ (-?\\d+), (-?\\d+), (-?\\d+)", out);
        for (int i = 1; i <= 3; i++) {
            assertEquals(Integer.parseInt(at.group(i)), (int) Math.floor(Double.parseDouble(line.group(i))), out);
        }
        // On the shoulder it whispers into the carrier's ear, next to the player at 0 65 0.
        Matcher ear = find("\\[sound\\] weraisedamonster:voice\\.en\\.s1_shoulder @ (\\S+) (\\S+) (\\S+)",
                after(out, "> wait 140"));
        assertTrue(Math.abs(Double.parseDouble(ear.group(1))) < 1.5 && Math.abs(Double.parseDouble(ear.group(3))) < 1.5, out);
    }

    @Test
    void orderHudShowsTheWordAndHintThenTheHeartbeatThenTheResult() {
        String out = HostRun.play(
                "/weraisedamonster stage s1",
                "wait 40",
                "/weraisedamonster event order feed 15",
                "wait 80",
                "wait 60",
                "wait 300");
        String order = after(out, "> wait 80");
        String calm = order.substring(0, order.indexOf("> wait 60"));
        assertTrue(calm.contains("[payload->client] Order"), out);
        assertTrue(calm.contains("[sound] weraisedamonster:sting (ui)"), out);
        assertTrue(calm.contains("[hud] FEED"), out);
        assertTrue(calm.contains("[hud] Give it food"), out);
        // The heartbeat starts only in the last 10 s.
        assertFalse(calm.contains("heartbeat"), out);
        assertTrue(after(out, "> wait 60").contains("[sound] weraisedamonster:heartbeat (ui)"), out);
        // The timed-out order ends with the result word and a whisper.
        String end = after(out, "> wait 300");
        assertTrue(end.indexOf("[payload->client] OrderResult") < end.indexOf("[hud] Bad mama"), out);
        assertTrue(end.contains("[sound] weraisedamonster:voice.en.s1_bad (ui)"), out);
    }

    @Test
    void anEatenPlayerIsKickedToTheEatenScreen() {
        String out = HostRun.play(
                "/weraisedamonster stage hunt",
                "wait 600");
        String eaten = out.substring(out.indexOf("was eaten"));
        assertTrue(eaten.contains("[payload->client] ScreenFx"), out);
        assertTrue(eaten.indexOf("[disconnect] Thank you, mama. It was tasty.") < eaten.indexOf("[screen] EatenScreen"), out);
        // Its menu button shows at once; the title fades in over real seconds.
        assertTrue(eaten.contains("[hud] Main menu"), out);
    }

    @Test
    void theShoulderKeyAsksTheServerToSetTheRiderDown() {
        String out = HostRun.play(
                "/weraisedamonster stage s1",
                "wait 40",
                "/weraisedamonster event shoulder",
                "wait 5",
                "use",
                "wait 3",
                "sneak on",
                "use",
                "wait 3");
        // Without sneaking the use key does nothing; sneaking, it sends ShoulderDown.
        String plain = after(out, "> wait 5");
        assertFalse(plain.substring(0, plain.indexOf("> sneak on")).contains("ShoulderDown"), out);
        String down = after(out, "> sneak on");
        assertTrue(down.contains("[payload->server] ShoulderDown"), out);
        assertTrue(down.contains("[story] shoulder_off shift_use"), out);
    }
}
