package me.c356.weraisedamonster;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HostTest {

    @Test
    void startPlaysCommandsAndTheChatMixinFlagsAGameCommand() {
        String out = HostRun.play(
                "/weraisedamonster asset list",
                "/weraisedamonster stage s1",
                "wait 40",
                "/weraisedamonster status",
                "/time set day",
                "wait 5");
        assertTrue(out.contains("[payload->client] Hello"), out);
        assertTrue(out.contains("podkidysh_s1, podkidysh_s2"), out);
        assertTrue(out.contains("state=S1"), out);
        // The chat-command mixin saw a non-mod command: the creature comes with its line.
        assertTrue(out.substring(out.indexOf("> /time set day")).contains("voice.en.misc_01"), out);
    }
}
