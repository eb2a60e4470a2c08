/*
 * Loads the voice-line list from a bundled JSON resource on the first call to all and keeps it in
 * a map ordered as in the file. For each line it measures the matching bundled Ogg clips. When any
 * clip exists, the longest clip's length replaces the file's seconds and the line is marked
 * recorded. find, get and soundEvents all read through all, so the first call pays for parsing and
 * measuring.
 */
package me.c356.weraisedamonster.story;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.assets.OggLength;

/** The voice lines, read from {@code voice_lines.json}. */
public final class VoiceCatalog {
    private VoiceCatalog() {}

    /** One voice line; {@code seconds} is the measured clip length when recorded, else the value from the file. */
    public record Line(String id, String num, int stage, List<String> variants, float seconds, boolean whisper, boolean mimic, boolean recorded) {
        public boolean mamaPapa() { return variants.contains("mama"); }
    }

    /**
     * Null until the first all call. The synchronized all guards this lazy load.
     */
    private static Map<String, Line> lines;

    /**
     * On any read or parse error the error is logged and the map keeps the lines read before the
     * failure. That partial or empty map is still cached, so the load is not tried again.
     */
    public static synchronized Map<String, Line> all() {
        if (lines == null) {
            Map<String, Line> m = new LinkedHashMap<>();
            try (InputStream in = VoiceCatalog.class.getClassLoader()
                    .getResourceAsStream("assets/weraisedamonster/voice_lines.json")) {
                if (in == null) throw new IllegalStateException("voice_lines.json not found");
                JsonObject root = JsonParser
                        .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                for (JsonElement el : root.getAsJsonArray("lines")) {
                    JsonObject o = el.getAsJsonObject();
                    List<String> variants = new ArrayList<>();
                    o.getAsJsonArray("variants").forEach(v -> variants.add(v.getAsString()));
                    String id = o.get("id").getAsString();
                    // Only a positive length counts as recorded, so a clip measured at 0 falls
                    // back to the file's seconds.
                    float recorded = recordedSeconds(id, variants);
                    var l = new Line(id, o.get("num").getAsString(), o.get("stage").getAsInt(), List.copyOf(variants),
                            recorded > 0 ? recorded : o.get("seconds").getAsFloat(),
                            o.get("whisper").getAsBoolean(), o.get("mimic").getAsBoolean(), recorded > 0);
                    // With a repeated id the later entry replaces the earlier one but keeps the
                    // earlier one's place in the order.
                    m.put(l.id(), l);
                }
            } catch (Exception e) {
                WeRaisedAMonsterMod.LOGGER.error("Cannot read voice_lines.json", e);
            }
            lines = Collections.unmodifiableMap(m);
        }
        return lines;
    }

    /** Longest length of the line's audio files over both languages and all variants, or -1 when there are none. */
    static float recordedSeconds(String id, List<String> variants) {
        float best = -1.0f;
        for (String lang : new String[]{"ru", "en"}) {
            // A line with no variants uses one file named by its id alone. For id "x" and variant
            // "mama" in "ru" the path ends "voice/ru/x_mama.ogg".
            for (String v : variants.isEmpty() ? List.of("") : variants) {
                String path = "assets/weraisedamonster/sounds/voice/" + lang + "/" + id
                        + (v.isEmpty() ? "" : "_" + v) + ".ogg";
                try (InputStream in = VoiceCatalog.class.getClassLoader().getResourceAsStream(path)) {
                    // Missing files are skipped. If one file fails to measure, the failure is
                    // logged and the other files still count.
                    if (in != null) best = Math.max(best, OggLength.seconds(in));
                } catch (Exception e) {
                    WeRaisedAMonsterMod.LOGGER.warn("Cannot measure {}", path, e);
                }
            }
        }
        return best;
    }

    /** The line with this id, or null when the id is null or unknown. */
    public static Line find(String id) {
        return id == null ? null : all().get(id);
    }

    /**
     * Throws for an unknown id, and also for null, since the map has no null key.
     */
    public static Line get(String id) {
        var l = all().get(id);
        if (l == null) throw new IllegalArgumentException("unknown voice line " + id);
        return l;
    }

    /** Sound event names for every line and variant in the given language. */
    public static List<String> soundEvents(String lang) {
        List<String> out = new ArrayList<>();
        for (var l : all().values()) {
            // Gives "voice.en.<id>" for a line without variants, and "voice.en.<id>.<variant>" for
            // each variant otherwise.
            if (l.variants().isEmpty()) out.add("voice." + lang + "." + l.id());
            else for (String v : l.variants()) out.add("voice." + lang + "." + l.id() + "." + v);
        }
        return out;
    }
}
