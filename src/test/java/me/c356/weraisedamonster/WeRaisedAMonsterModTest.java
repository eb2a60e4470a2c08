/*
 * Plays a host session through HostRun and checks its printed log: initialization writes
 * weraisedamonster.json into the config directory, sends Hello before Appearance, answers status
 * with PROLOGUE, and opens the prologue once waiting carries day time past 1000.
 */
package me.c356.weraisedamonster;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class WeRaisedAMonsterModTest {

    @Test
    void theInitializerWiresConfigHandshakeCommandsAndTheStoryTick() {
        String out = HostRun.play("/weraisedamonster status", "wait 1010");
        assertTrue(Files.exists(Path.of(System.getProperty("fabric.configDir"), "weraisedamonster.json")), out);
        int hello = out.indexOf("[payload->client] Hello");
        // hello >= 0 rules out a missing Hello, so the second test can only pass when Appearance
        // truly follows it.
        assertTrue(hello >= 0 && out.indexOf("[payload->client] Appearance") > hello, out);
        assertTrue(out.contains("> /weraisedamonster status\n[chat] state=PROLOGUE"), out);
        // Day time reaches 1000: the story tick opens the waiting prologue.
        assertTrue(out.substring(out.indexOf("> wait 1010")).contains("[story] story_morning the prologue begins"), out);
    }
}
