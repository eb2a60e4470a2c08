// Stand-in for Minecraft's Language: the translation table, read from assets/minecraft/lang/en_us.json and
// assets/weraisedamonster/lang/en_us.json on the class path; a missing key translates to itself.
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class Language {
    public static final String DEFAULT = "en_us";
    /** The game's own texts (the few the host and the mod use), then the mod's. */
    private static final String[] FILES = {"assets/minecraft/lang/" + DEFAULT + ".json",
            "assets/weraisedamonster/lang/" + DEFAULT + ".json"};

    private static Language instance;

    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language(load());
        return instance;
    }

    private static Map<String, String> load() {
        Map<String, String> out = new HashMap<>();
        for (String file : FILES) {
            try (InputStream in = Language.class.getClassLoader().getResourceAsStream(file)) {
                if (in == null) continue;
                try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                        // Values are kept as written. Minecraft also rewrites unsupported format
                        // specifiers to %s while loading.
                        out.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            } catch (Exception e) {
                // An unreadable file throws here, while Minecraft logs the error and keeps
                // loading.
                throw new IllegalStateException("Couldn't read " + file, e);
            }
        }
        return out;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return table.getOrDefault(key, fallback);
    }
}
