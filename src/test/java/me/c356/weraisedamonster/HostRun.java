package me.c356.weraisedamonster;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

import standin.Host;

/** Plays lines through the start, as a person would type them, and returns what it printed and logged. */
public final class HostRun {
    /** Typed lines that lay the three molts on the hay at 24 65 6. */
    public static final String TRAP_MOLTS = String.join("\n",
            "hold weraisedamonster:molt_down", "use 24 65 6",
            "hold weraisedamonster:molt_husk", "use 24 65 6",
            "hold weraisedamonster:molt_skin", "use 24 65 6");

    /** Typed lines that build the ready trap out of the creature's sight: hay at 24 65 6, a campfire at each corner, the molts. */
    public static final String READY_TRAP = String.join("\n",
            "place 24 65 6 minecraft:hay_block",
            "place 26 65 8 minecraft:campfire", "place 22 65 8 minecraft:campfire",
            "place 26 65 4 minecraft:campfire", "place 22 65 4 minecraft:campfire",
            TRAP_MOLTS);

    private HostRun() {
    }

    public static String play(String... lines) {
        return playWithConfig(null, lines);
    }

    /** Plays the lines with {@code configJson} (when not null) as the config file the mod loads. */
    public static String playWithConfig(String configJson, String... lines) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            Path config = Files.createTempDirectory("wram-config");
            if (configJson != null) Files.writeString(config.resolve("weraisedamonster.json"), configJson);
            System.setProperty("fabric.configDir", config.toString());
            PrintStream both = new PrintStream(buf, true, StandardCharsets.UTF_8);
            System.setOut(both);
            System.setErr(both);
            Host.play("Player", String.join("\n", lines));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String text = buf.toString(StandardCharsets.UTF_8);
        out.print(text);
        return text;
    }

    /** Plays the lines at a twentieth of the story's pace. */
    public static String paced(String... lines) {
        System.setProperty("weraisedamonster.pacingScale", "0.05");
        try {
            return play(lines);
        } finally {
            System.clearProperty("weraisedamonster.pacingScale");
        }
    }

    /** The output from the marker on; the marker must be there. */
    public static String after(String out, String marker) {
        int i = out.indexOf(marker);
        assertTrue(i >= 0, "no " + marker + " in\n" + out);
        return out.substring(i);
    }

    /** The output up to the marker; the marker must be there. */
    public static String before(String out, String marker) {
        int i = out.indexOf(marker);
        assertTrue(i >= 0, "no " + marker + " in\n" + out);
        return out.substring(0, i);
    }

    /** What was printed from the n-th echo (from 1) of the played {@code line} up to the next played line. */
    public static String reply(String out, String line, int n) {
        int from = -1;
        for (int i = 0; i < n; i++) from = out.indexOf("> " + line + "\n", from + 1);
        assertTrue(from >= 0, "not played: " + line);
        int next = out.indexOf("\n> ", from + 1);
        return out.substring(from, next < 0 ? out.length() : next);
    }

    /** What was printed from the first echo of the played {@code line} up to the next played line. */
    public static String reply(String out, String line) {
        return reply(out, line, 1);
    }
}
