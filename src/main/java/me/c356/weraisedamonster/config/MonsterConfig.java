/*
 * Holds the mod's tunable values in one mutable object and keeps a shared static instance that
 * other code reads through get(). load reads the JSON file with Gson and replaces specific values
 * when the file's schemaVersion differs from SCHEMA_VERSION. It then runs validate to reset
 * out-of-range values, writes the result back, applies JVM system property overrides, and installs
 * the object as the current config. ticks converts second values to server ticks using the current
 * instance's pacingScale, so its result depends on whatever load or set installed last.
 */
package me.c356.weraisedamonster.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;

/**
 * Tunable values, persisted as config/weraisedamonster.json. On load the values are
 * validated, broken ones are reset to defaults, and the corrected form is written back.
 */
public final class MonsterConfig {

    /**
     * Compared with the schemaVersion read from the file; any mismatch runs the upgrade block in
     * load, and the stored version is then rewritten as this value.
     */
    public static final int SCHEMA_VERSION = 5;

    // --- global ---
    public int schemaVersion = SCHEMA_VERSION;
    /**
     * validate keeps this within 1..4 and resets anything outside to 4.
     */
    public int maxPlayers = 4;
    /**
     * validate accepts 4..256 and resets anything else to 48.
     */
    public int recruitRadius = 48;
    public boolean autoStart = true;
    public boolean eatenLocksOut = true;

    // --- stage pacing (seconds) ---
    public int prologueSeconds = 120;
    /**
     * hungerMinSeconds must be at least 10 and hungerMaxSeconds at least the minimum; otherwise
     * validate resets both together.
     */
    public int hungerMinSeconds = 300;
    public int hungerMaxSeconds = 420;
    /**
     * validate accepts 10..600.
     */
    public int hungerIgnoredSeconds = 90;
    /**
     * The minimum must be at least 1 and the maximum not below it; any failure resets the pair
     * together.
     */
    public int moltHiddenMinSeconds = 30;
    public int moltHiddenMaxSeconds = 60;
    public int unseenFallbackSeconds = 180;
    public int stationGuideAfterSeconds = 150;
    public int sabotageWatchDistance = 16;
    public int transformFallbackSeconds = 540;
    public int huntFallbackSeconds = 600;
    /**
     * validate requires at least 30 for both the night and morning fallbacks and resets both if
     * either one fails.
     */
    public int nightFallbackSeconds = 900;
    public int morningFallbackSeconds = 600;
    /** Seconds of absence that end the story (0 = off). */
    public int absenceEndsStorySeconds = 0;
    public int scentHideSeconds = 20;
    public int tagCoolSeconds = 10;
    public int s1MoltAfterBondSeconds = 420;

    // --- behaviour ---
    public int teleportDistance = 40;
    public int lockedTeleportSeconds = 5;
    public double followMinDistance = 2.0;
    public double followMaxDistance = 3.0;

    // --- monster body ---
    public double s3WidthScale = 1.25;
    /**
     * validate accepts 1..10.
     */
    public int minMaxHealthHearts = 4;
    public boolean restoreMaxHealthOnFinale = true;

    // --- finale ---
    public int homeRadius = 48;

    // --- model renderer: "gpu" or "cpu" ---
    public String renderer = "gpu";
    /** Model parts that get the fur detail pass. */
    public List<String> furShading = new ArrayList<>(List.of("podkidysh_s1", "podkidysh_s2"));
    /** Fur detail strength on those parts. */
    public float furStrength = 1.0f;
    /** MSAA for custom model buffers: 1 = off, 4 = max. Can be overridden with
     *  -Dweraisedamonster.modelAntialias. */
    public int modelAntialias = 4;
    /** Weak-PC level-of-detail switch and the distance it applies beyond. */
    public boolean weakPcLod = false;
    public double weakPcLodDistance = 64.0;

    /** Multiplier for every mod timer: scales all *Seconds config values at runtime.
     *  The {@code -Dweraisedamonster.pacingScale} JVM property overrides it. */
    public float pacingScale = 1.0f;

    // --- story beats ---
    /** Pause between story beats, seconds. */
    public int beatPauseMinSeconds = 90;
    /**
     * If this is still below beatPauseMinSeconds after the group check, validate raises it to the
     * minimum.
     */
    public int beatPauseMaxSeconds = 120;
    /** Shorter extra pause, seconds. */
    public int beatShortPauseSeconds = 40;
    /** Multiplier for day/deadline beat lengths (valid range 1..4). */
    public double dayLengthFactor = 1.5;
    /** Beat re-check delay when it cannot run yet, seconds. */
    public int beatRetrySeconds = 240;
    /** How long a beat keeps retrying before it gives up, seconds. */
    public int beatGiveUpSeconds = 300;

    /**
     * Starts as a default instance, so get() before load returns defaults rather than null; load
     * and set replace it.
     */
    private static MonsterConfig current = new MonsterConfig();

    public static MonsterConfig get() {
        return current;
    }

    /** Replaces the current config returned by {@link #get()}. */
    public static void set(MonsterConfig config) {
        // No validation happens here; the given object is installed as it is, and ticks reads its
        // pacingScale from then on.
        current = config;
    }

    /** A {@code *Seconds} config value as server ticks, scaled by the global pace. */
    public static long ticks(double seconds) {
        // Uses 20 ticks per second, multiplies by pacingScale, rounds, and never returns less than
        // 1. For example, 90 seconds at scale 1.0 gives 1800 ticks, 90 seconds at 0.5 gives 900,
        // and 0 seconds still gives 1.
        return java.lang.Math.max(1L, java.lang.Math.round(
                seconds * 20.0 * MonsterConfig.get().pacingScale));
    }

    /** Loads (or creates) the config, validates, persists the corrected form. */
    public static MonsterConfig load(Path configDir) {
        Path file = configDir.resolve("weraisedamonster.json");
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // These defaults are what gets validated and written out when the file does not exist yet.
        MonsterConfig cfg = new MonsterConfig();
        try {
            if (Files.exists(file)) {
                JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // Gson builds the object through the no-argument constructor, so fields absent
                // from the JSON keep their initializer values; the warning below relies on this.
                cfg = gson.fromJson(json, MonsterConfig.class);
                if (cfg.schemaVersion != SCHEMA_VERSION) {
                    WeRaisedAMonsterMod.LOGGER.warn("config/weraisedamonster.json schemaVersion {} != {}; "
                            + "missing fields use defaults", cfg.schemaVersion, SCHEMA_VERSION);
                    // Old untouched defaults are upgraded; values set to something else stay.
                    if (cfg.schemaVersion == 2 && cfg.prologueSeconds == 120) {
                        cfg.prologueSeconds = 60;
                        WeRaisedAMonsterMod.LOGGER.info("config: prologueSeconds 120 (old default) -> 60");
                    }
                    if (cfg.schemaVersion == 3 && cfg.s3WidthScale == 1.3) {
                        cfg.s3WidthScale = 1.25;
                        WeRaisedAMonsterMod.LOGGER.info("config: s3WidthScale 1.3 (old default) -> 1.25");
                    }
                    // For versions 4 and below, a prologueSeconds of 60 becomes 120. The hunger
                    // pair becomes 300 and 420 only when both still equal 150 and 210 together.
                    if (cfg.schemaVersion <= 4) {
                        if (cfg.prologueSeconds == 60) {
                            cfg.prologueSeconds = 120;
                        }
                        if (cfg.hungerMinSeconds == 150 && cfg.hungerMaxSeconds == 210) {
                            cfg.hungerMinSeconds = 300;
                            cfg.hungerMaxSeconds = 420;
                        }
                        WeRaisedAMonsterMod.LOGGER.info("config: pacing defaults applied where unchanged");
                    }
                    // Stamping the current version here means the rewritten file skips this whole
                    // block on the next load.
                    cfg.schemaVersion = SCHEMA_VERSION;
                }
            }
            // validate changes cfg in place; its messages are only logged, and the corrected
            // values are what gets written next.
            for (String p : cfg.validate()) {
                WeRaisedAMonsterMod.LOGGER.error("config/weraisedamonster.json: {}", p);
            }
            // Creates the config directory on a first run. Rewriting the file also adds any fields
            // an older file lacked.
            Files.createDirectories(configDir);
            Files.writeString(file, gson.toJson(cfg), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            WeRaisedAMonsterMod.LOGGER.error("Cannot read config/weraisedamonster.json, using defaults", e);
            cfg = new MonsterConfig();
        }
        // JVM property overrides, applied to the loaded config after the file is written.
        String override = System.getProperty("weraisedamonster.renderer");
        if (override != null && (override.equals("gpu") || override.equals("cpu"))) {
            cfg.renderer = override;
        }
        String aa = System.getProperty("weraisedamonster.modelAntialias");
        if (aa != null) {
            try {
                // Clamped rather than rejected: 8 becomes 4 and 0 becomes 1; a non-integer only
                // logs a warning and keeps the file value.
                cfg.modelAntialias = java.lang.Math.max(1, java.lang.Math.min(4, Integer.parseInt(aa)));
            } catch (NumberFormatException e) {
                WeRaisedAMonsterMod.LOGGER.warn("Bad -Dweraisedamonster.modelAntialias={}", aa);
            }
        }
        String pacing = System.getProperty("weraisedamonster.pacingScale");
        if (pacing != null) {
            try {
                float v = Float.parseFloat(pacing);
                // Values outside 0.01..10 are dropped without a warning. NaN fails both
                // comparisons, so the file value stays.
                if (v >= 0.01f && v <= 10.0f) {
                    cfg.pacingScale = v;
                }
            } catch (NumberFormatException e) {
                WeRaisedAMonsterMod.LOGGER.warn("Bad -Dweraisedamonster.pacingScale={}", pacing);
            }
        }
        // Installed only after the overrides, so get() and ticks see the final values.
        current = cfg;
        return cfg;
    }

    /** Clamps broken values to defaults; returns a problem list for logging. */
    public List<String> validate() {
        // A fresh instance supplies each reset value, so defaults are defined only by the field
        // initializers.
        MonsterConfig d = new MonsterConfig();
        List<String> out = new ArrayList<>();
        if (maxPlayers < 1 || maxPlayers > 4) {
            out.add("maxPlayers must be 1..4; reset to 4");
            maxPlayers = d.maxPlayers;
        }
        if (recruitRadius < 4 || recruitRadius > 256) {
            out.add("recruitRadius out of range; reset");
            recruitRadius = d.recruitRadius;
        }
        if (prologueSeconds < 0) {
            out.add("prologueSeconds must be >= 0; reset");
            prologueSeconds = d.prologueSeconds;
        }
        // The isNaN test is needed because NaN fails both range comparisons and would otherwise
        // pass.
        if (dayLengthFactor < 1.0 || dayLengthFactor > 4.0 || Double.isNaN(dayLengthFactor)) {
            out.add("dayLengthFactor must be 1..4; reset to 1");
            dayLengthFactor = 1.0;
        }
        // Any one bad value resets all five beat timings together, including beatPauseMaxSeconds,
        // which this test does not check.
        if (beatPauseMinSeconds < 0 || beatShortPauseSeconds < 0
                || beatRetrySeconds < 1 || beatGiveUpSeconds < 1) {
            out.add("beat pauses must be >= 0 (retry, give-up >= 1); reset");
            beatPauseMinSeconds = d.beatPauseMinSeconds;
            beatPauseMaxSeconds = d.beatPauseMaxSeconds;
            beatShortPauseSeconds = d.beatShortPauseSeconds;
            beatRetrySeconds = d.beatRetrySeconds;
            beatGiveUpSeconds = d.beatGiveUpSeconds;
        }
        // Runs after the group reset so it sees reset values. For example, min 100 and max 50 ends
        // with max set to 100.
        if (beatPauseMaxSeconds < beatPauseMinSeconds) {
            out.add("beatPauseMaxSeconds < beatPauseMinSeconds; max = min");
            beatPauseMaxSeconds = beatPauseMinSeconds;
        }
        if (moltHiddenMinSeconds < 1 || moltHiddenMaxSeconds < moltHiddenMinSeconds) {
            out.add("molt hidden seconds invalid; reset");
            moltHiddenMinSeconds = d.moltHiddenMinSeconds;
            moltHiddenMaxSeconds = d.moltHiddenMaxSeconds;
        }
        if (hungerMinSeconds < 10 || hungerMaxSeconds < hungerMinSeconds) {
            out.add("hunger interval invalid; reset");
            hungerMinSeconds = d.hungerMinSeconds;
            hungerMaxSeconds = d.hungerMaxSeconds;
        }
        if (hungerIgnoredSeconds < 10 || hungerIgnoredSeconds > 600) {
            out.add("hungerIgnoredSeconds out of range; reset");
            hungerIgnoredSeconds = d.hungerIgnoredSeconds;
        }
        if (teleportDistance < 8 || teleportDistance > 256) {
            out.add("teleportDistance out of range; reset");
            teleportDistance = d.teleportDistance;
        }
        if (minMaxHealthHearts < 1 || minMaxHealthHearts > 10) {
            out.add("minMaxHealthHearts must be 1..10; reset");
            minMaxHealthHearts = d.minMaxHealthHearts;
        }
        if (!"gpu".equals(renderer) && !"cpu".equals(renderer)) {
            out.add("renderer must be 'gpu' or 'cpu'; reset");
            renderer = d.renderer;
        }
        if (modelAntialias < 1 || modelAntialias > 4) {
            out.add("modelAntialias must be 1..4; reset");
            modelAntialias = d.modelAntialias;
        }
        if (nightFallbackSeconds < 30 || morningFallbackSeconds < 30) {
            out.add("night/morning fallback seconds must be >= 30; reset");
            nightFallbackSeconds = d.nightFallbackSeconds;
            morningFallbackSeconds = d.morningFallbackSeconds;
        }
        // Written as negated comparisons so that NaN, which fails every comparison, is reset too.
        if (!(s3WidthScale >= 1.0) || !(s3WidthScale <= 1.6)) {
            out.add("s3WidthScale must be 1.0..1.6; reset");
            s3WidthScale = d.s3WidthScale;
        }
        if (absenceEndsStorySeconds < 0) {
            out.add("absenceEndsStorySeconds must be >= 0 (0 = off); reset");
            absenceEndsStorySeconds = d.absenceEndsStorySeconds;
        }
        // The same negated form catches a NaN pacingScale.
        if (!(pacingScale >= 0.01f) || !(pacingScale <= 10.0f)) {
            out.add("pacingScale must be 0.01..10; reset");
            pacingScale = d.pacingScale;
        }
        // The list is empty when every checked value was already valid.
        return out;
    }
}
