/*
 * Checks that the shipped resources hold everything the mod's source refers to. It reads every
 * main Java source as text with its comments stripped, pulls translation key literals and the
 * voice ids passed to `Fx` speaking calls out of it, and looks them up in the lang file and the
 * voice catalog. It also parses every model asset and checks the beak rig of the creature's stage
 * models. The shared helpers read classpath resources, failing on a missing one, and parse them as
 * JSON objects.
 */
package me.c356.weraisedamonster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.c356.weraisedamonster.animation.GlbContainer;
import me.c356.weraisedamonster.animation.MeshAsset;
import me.c356.weraisedamonster.animation.RigAsset;
import me.c356.weraisedamonster.assets.AssetIds;
import me.c356.weraisedamonster.story.VoiceCatalog;

import org.junit.jupiter.api.Test;

/** The shipped resources hold what the code loads: translation keys, voice lines and models. */
class ResourcesTest {

    /** Every source file of the mod without its comments, joined (Maven runs tests in the project folder). */
    static String sources() throws IOException {
        // The walk descends into every subfolder; the relative path works only when the tests run
        // from the project folder.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java/me/c356/weraisedamonster"))) {
            StringBuilder all = new StringBuilder();
            for (Path p : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                all.append(Files.readString(p)).append('\n');
            }
            // Block comments go first, matched lazily across lines, so a `//` inside one cannot
            // cut code after it; then each line loses everything from `//` to its end.
            return all.toString().replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("(?m)//.*$", "");
        }
    }

    static byte[] resource(String path) throws IOException {
        try (InputStream in = ResourcesTest.class.getClassLoader().getResourceAsStream(path)) {
            assertNotNull(in, path);
            return in.readAllBytes();
        }
    }

    static JsonObject json(String path) throws IOException {
        return JsonParser.parseString(new String(resource(path), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static List<String> matches(Pattern p, String text) {
        List<String> out = new ArrayList<>();
        // Each pattern passed in must have a capture group 1; every match adds one entry, and
        // duplicates are kept.
        for (Matcher m = p.matcher(text); m.find(); ) out.add(m.group(1));
        return out;
    }

    @Test
    void everyTranslationKeyInTheCodeIsInTheLangFile() throws IOException {
        JsonObject lang = json("assets/weraisedamonster/lang/en_us.json");
        // Complete key literals; system properties and file names are not keys.
        Pattern key = Pattern.compile("(?<!Property\\(|Boolean\\(|resolve\\()"
                + "\"((?:commands\\.|item\\.|block\\.|entity\\.)?weraisedamonster\\.[a-z0-9_.]*[a-z0-9_])\"");
        // A literal such as `"item.weraisedamonster.molt_down"` counts as a key. A literal right
        // after `Property(`, `Boolean(` or `resolve(` does not, and neither does one ending in a
        // dot.
        var missing = matches(key, sources()).stream().filter(k -> !lang.has(k))
                .collect(Collectors.toCollection(TreeSet::new));
        assertTrue(missing.isEmpty(), "missing keys: " + missing);
    }

    @Test
    void everySpokenVoiceLineIsCataloguedWithASound() throws IOException {
        // Group 1 takes the call's arguments up to the first semicolon. Every lowercase literal
        // among them is then treated as a voice id, so `Fx.say(p, "hello_1");` checks `hello_1`.
        Pattern call = Pattern.compile("Fx\\.(?:say|sayNow|sayAt|whisper|sayEar)\\(([^;]*)\\);");
        Pattern literal = Pattern.compile("\"([a-z0-9_]+)\"");
        var missing = new TreeSet<String>();
        for (String args : matches(call, sources())) {
            for (String id : matches(literal, args)) if (VoiceCatalog.find(id) == null) missing.add(id);
        }
        assertTrue(missing.isEmpty(), "missing voice lines: " + missing);
        // The parser stops at the first bad entry, so every entry must have come through.
        assertEquals(json("assets/weraisedamonster/voice_lines.json").getAsJsonArray("lines").size(),
                VoiceCatalog.all().size());
        // Every sound event the catalog names, in English and Russian, must be registered in
        // sounds.json.
        JsonObject sounds = json("assets/weraisedamonster/sounds.json");
        for (String lang : new String[]{"en", "ru"}) {
            for (String event : VoiceCatalog.soundEvents(lang)) assertTrue(sounds.has(event), event);
        }
    }

    @Test
    void everyModelLoads() throws IOException {
        for (String id : AssetIds.ALL) {
            GlbContainer glb = GlbContainer.parse(id, resource("assets/weraisedamonster/" + AssetIds.resourcePath(id)));
            RigAsset rig = RigAsset.load(glb);
            assertTrue(MeshAsset.load(glb).triangleCount() > 0, id);
            // Only the stage models s1 to s5 are checked. Each of the four beak nodes must be a
            // joint of the first skin, and a missing node cannot match any joint.
            if (AssetIds.baseOf(id).matches("podkidysh_s[1-5]")) {
                var joints = rig.skins()[0].joints();
                for (String beak : new String[]{"beak_ul", "beak_ur", "beak_ll", "beak_lr"}) {
                    int n = rig.findNode(beak);
                    assertTrue(java.util.Arrays.stream(joints).anyMatch(j -> j == n), id + " " + beak);
                }
                assertTrue(rig.findNode("socket_mouth") >= 0 && rig.findNode("head") >= 0, id);
            }
        }
    }
}
