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
}
