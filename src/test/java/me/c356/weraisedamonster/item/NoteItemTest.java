/*
 * Runs a scripted session in which the player holds the note, uses it and waits; the reply must
 * show the note screen, a successful use and the note's translated lines.
 */
package me.c356.weraisedamonster.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import me.c356.weraisedamonster.HostRun;

import org.junit.jupiter.api.Test;

class NoteItemTest {

    @Test
    void usingTheNoteOpensItsScreenWithTheKeepersText() {
        String out = HostRun.play("hold weraisedamonster:note", "use", "wait 3");
        // Start at the "> use" echo so that earlier output cannot satisfy the checks.
        String used = out.substring(out.indexOf("> use"));
        assertTrue(used.contains("[screen] NoteScreen") && used.contains("[use] Success"), used);
        // The screen draws the note's translated lines.
        assertTrue(used.contains("[hud] NOTICE TO THE FINDER") && used.contains("[hud] The Keeper"), used);
    }
}
