/*
 * Checks MonsterConfig.load against a temporary directory. An old file with out-of-range values is
 * read back corrected, complaints are printed to standard error, and the corrected settings are
 * written back under the current schema version. A directory that does not exist yet yields
 * default settings and a new file, and MonsterConfig.get() then returns an equal config.
 */
package me.c356.weraisedamonster.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MonsterConfigTest {

    @Test
    void oldFileIsUpgradedCorrectedAndWrittenBack(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("weraisedamonster.json");
        Files.writeString(file, "{\"schemaVersion\": 3, \"s3WidthScale\": 1.3, \"maxPlayers\": 9, \"homeRadius\": 30}");
        // Keep the real stream so the finally block can put it back for later tests.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes every complaint reach the buffer before the log is read.
        System.setErr(new PrintStream(log, true));
        MonsterConfig cfg;
        try {
            cfg = MonsterConfig.load(dir);
        } finally {
            System.setErr(err);
        }
        // The file's 1.3 becomes 1.25 and its 9 players become 4, while the in-range radius of 30
        // is kept.
        assertEquals(1.25, cfg.s3WidthScale);
        assertEquals(4, cfg.maxPlayers);
        assertEquals(30, cfg.homeRadius);
        assertTrue(log.toString().contains("maxPlayers must be 1..4"), log.toString());
        JsonObject written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // The file said schemaVersion 3; after loading it carries the current version.
        assertEquals(MonsterConfig.SCHEMA_VERSION, written.get("schemaVersion").getAsInt());
        assertEquals(4, written.get("maxPlayers").getAsInt());
        assertEquals(30, written.get("homeRadius").getAsInt());
    }

    @Test
    void absentFileGivesDefaultsAndIsWritten(@TempDir Path dir) {
        // The "config" directory is not created here, so load has to make it and the file.
        MonsterConfig cfg = MonsterConfig.load(dir.resolve("config"));
        assertEquals(new MonsterConfig().recruitRadius, cfg.recruitRadius);
        assertTrue(Files.exists(dir.resolve("config/weraisedamonster.json")));
        assertEquals(cfg, MonsterConfig.get());
    }
}
