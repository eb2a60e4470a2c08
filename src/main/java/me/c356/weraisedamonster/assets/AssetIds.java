/*
 * Maps the creature's logical asset IDs to GLB resource paths and groups them into lists. PROPS_V6
 * is folded into BASE, and BASE plus VARIANTS form ALL, the set that ServerRigs accepts for
 * on-demand loading. stage turns a stage number into its body ID, resourcePath builds the file
 * path, baseOf strips a variant suffix back to the stage body, and lodFor chooses a lower-detail
 * body by distance. Static fields initialise in textual order, so each list must be declared after
 * the constants and lists it copies; moving one earlier would hand a null to addAll.
 */
package me.c356.weraisedamonster.assets;

import java.util.ArrayList;
import java.util.List;

/**
 * One catalogue of every visual asset the creature uses. Client rendering and
 * server-side measurement both resolve the same logical IDs to the same
 * resource paths.
 */
public final class AssetIds {

    private AssetIds() {}

    /**
     * The five stage bodies, in growth order; STAGES and the stage method depend on this order.
     */
    public static final String S1 = "podkidysh_s1";
    public static final String S2 = "podkidysh_s2";
    public static final String S3 = "podkidysh_s3";
    public static final String S4 = "podkidysh_s4";
    public static final String S5 = "podkidysh_s5";

    public static final String TAG = "tag_356";
    public static final String TAG_HOT = "tag_356_hot";
    public static final String TAG_ARM = "tag_356_arm";
    public static final String MIMIC_FACE = "mimic_face";
    public static final String REMAINS = "podkidysh_remains";
    public static final String SKULL = "podkidysh_skull";

    public static final String MOLT_S1 = "molt_s1_down";
    public static final String MOLT_S2 = "molt_s2_husk";
    public static final String MOLT_S3 = "molt_s3_skin";
    public static final String NEST = "nest_warbler";
    public static final String BIRD_BONES = "bird_bones";
    public static final String EGG_BLUE = "egg_blue";
    public static final String EGG_SHELL = "egg_shell";
    public static final String BONES_FEMUR = "bones_femur";
    public static final String BONES_RIBCAGE = "bones_ribcage";
    public static final String CARCASS_CHICKEN = "carcass_chicken";
    public static final String CARCASS_COW = "carcass_cow";
    public static final String CARCASS_PIG = "carcass_pig";
    public static final String CARCASS_SHEEP = "carcass_sheep";
    public static final String DIRT_CLODS = "dirt_clods";
    public static final String DOG_PUPPET = "dog_puppet";
    public static final List<String> MEAT_CHUNKS = List.of(
        "meat_chunk_1", "meat_chunk_2", "meat_chunk_3", "meat_chunk_4", "meat_chunk_5");
    public static final String PELT_MASK_PIG = "pelt_mask_pig";
    public static final String PELT_MASK_SHEEP = "pelt_mask_sheep";
    public static final String SKULL_COW = "skull_cow";
    public static final String SKULL_OLD = "skull_old";
    /** Prop models: bones, carcasses, meat chunks, pelt masks and skulls. */
    public static final List<String> PROPS_V6 = List.copyOf(new ArrayList<>(List.of(
        BONES_FEMUR, BONES_RIBCAGE, CARCASS_CHICKEN, CARCASS_COW,
        CARCASS_PIG, CARCASS_SHEEP, DIRT_CLODS, DOG_PUPPET)) {{
        // The double-brace subclass first copies the eight props passed to its constructor and
        // then appends here, and List.copyOf freezes the result, giving 17 IDs in all.
        addAll(MEAT_CHUNKS);
        addAll(List.of(PELT_MASK_PIG, PELT_MASK_SHEEP, SKULL_COW, SKULL_OLD));
    }});

    /**
     * Appended to BASE directly rather than through PROPS_V6.
     */
    public static final String BOOT_OLD = "boot_old";
    /** Suffix of a blood-stained stage variant. */
    public static final String BLOOD_SUFFIX = "_blood";
    /** Suffix of a glowing stage variant. */
    public static final String GLOW_SUFFIX = "_glow";

    /**
     * stage(n) reads index n - 1, so this list must stay in stage order S1 to S5.
     */
    public static final List<String> STAGES = List.of(S1, S2, S3, S4, S5);
    /**
     * BASE ends up with 36 IDs: 18 listed here, the 17 props and BOOT_OLD.
     */
    public static final List<String> BASE = List.copyOf(new ArrayList<>(List.of(
        S1, S2, S3, S4, S5,
        TAG, TAG_HOT, TAG_ARM, MIMIC_FACE, REMAINS, SKULL,
        MOLT_S1, MOLT_S2, MOLT_S3, NEST, BIRD_BONES, EGG_BLUE, EGG_SHELL)) {{
        addAll(PROPS_V6);
        add(BOOT_OLD);
    }});

    /**
     * The LOD names are spelled out and must match the literals in lodFor and the suffixes in
     * baseOf. For example, baseOf("podkidysh_s5_lod2") yields "podkidysh_s5".
     */
    public static final List<String> VARIANTS = List.of(
        S2 + BLOOD_SUFFIX, S3 + BLOOD_SUFFIX, S3 + GLOW_SUFFIX,
        S4 + BLOOD_SUFFIX, S4 + GLOW_SUFFIX, "podkidysh_s4_lod1", S5 + GLOW_SUFFIX,
        "podkidysh_s5_lod1", "podkidysh_s5_lod2");
    /**
     * Holds 45 IDs: BASE's 36 plus these 9 variants.
     */
    public static final List<String> ALL = List.copyOf(new ArrayList<>(BASE) {{
        addAll(VARIANTS);
    }});

    /** Rigs the server loads up front for measurement. */
    public static final List<String> SERVER_RIGS = List.of(
        S1, S2, S3, S4, S5, TAG_ARM, MIMIC_FACE);
    /**
     * These stages match the blood variants listed in VARIANTS (s2, s3, s4), just as HAS_GLOW
     * matches the glow variants (s3, s4, s5).
     */
    public static final List<String> HAS_BLOOD = List.of(S2, S3, S4);
    public static final List<String> HAS_GLOW = List.of(S3, S4, S5);

    public static String stage(int stage) {
        // Rejects out-of-range stages with an exception instead of clamping them.
        if (stage < 1 || stage > 5) throw new IllegalArgumentException("stage must be 1..5, got " + stage);
        return STAGES.get(stage - 1);
    }

    public static String resourcePath(String assetId) {
        // For example, "podkidysh_s3" becomes "glb/podkidysh_s3.glb"; ServerRigs adds the
        // "assets/weraisedamonster/" prefix in front.
        return "glb/" + assetId + ".glb";
    }

    /** The stage body a blood, glow or LOD variant is derived from. */
    public static String baseOf(String assetId) {
        // Only IDs starting with "podkidysh_s" are stripped, and only the first suffix that
        // matches is removed. "podkidysh_s4_glow" becomes "podkidysh_s4", while props and other
        // IDs come back unchanged.
        for (String suffix : new String[] {BLOOD_SUFFIX, GLOW_SUFFIX, "_lod1", "_lod2"}) {
            if (assetId.endsWith(suffix) && assetId.startsWith("podkidysh_s")) {
                return assetId.substring(0, assetId.length() - suffix.length());
            }
        }
        return assetId;
    }

    /**
     * The distance variant for an asset: stages 4 and 5 switch to lower detail
     * beyond {@code minDistance}, stage 5 once more beyond twice that distance.
     */
    public static String lodFor(String assetId, double distance, boolean lodEnabled, double minDistance) {
        // A distance equal to minDistance still gets full detail. With minDistance 32, S5 at 40
        // gets lod1, at 64 still gets lod1 because the comparison is strict, and at 70 gets lod2.
        // Only the exact S4 and S5 IDs switch, so blood or glow variants keep their own model.
        if (!lodEnabled || distance <= minDistance) return assetId;
        if (assetId.equals(S4)) return "podkidysh_s4_lod1";
        if (assetId.equals(S5)) return distance > minDistance * 2.0 ? "podkidysh_s5_lod2" : "podkidysh_s5_lod1";
        return assetId;
    }
}
