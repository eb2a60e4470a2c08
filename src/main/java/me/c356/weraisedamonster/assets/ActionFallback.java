/*
 * Resolves which clip a rig plays for a requested action. The static table maps each primary clip
 * name to alternatives in preference order, and resolve tries the request and then those
 * alternatives against a caller-supplied predicate that reports whether the rig has a clip. Lookup
 * is one level deep: an alternative's own alternatives are never consulted, so mutual entries such
 * as roar and scream cannot loop. The table is immutable and holds no per-rig state, so the same
 * predicate-driven lookup serves any rig.
 */
package me.c356.weraisedamonster.assets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Actions whose own clip a rig lacks are served by another clip of the same
 * rig, chosen from a list of alternatives.
 */
public final class ActionFallback {

    /** primary clip -> alternatives in order of preference */
    private static final Map<String, List<String>> FALLBACK = Map.ofEntries(
        Map.entry("cry", List.of("shake", "head_tilt")),
        Map.entry("stare", List.of("watch", "idle_look", "idle")),
        Map.entry("roar", List.of("scream")),
        Map.entry("scream", List.of("roar")),
        Map.entry("lunge", List.of("grab", "bite")),
        Map.entry("bite", List.of("grab", "lunge", "hit", "eat_raw", "eat")),
        Map.entry("head_tilt", List.of("head_tilt_90", "idle_look")),
        Map.entry("sit_bedside", List.of("idle")),
        Map.entry("hit", List.of("swipe_l", "lunge")),
        Map.entry("eat", List.of("eat_raw", "eat_animal")),
        Map.entry("eat_animal", List.of("eat_cow", "eat_raw", "eat")),
        Map.entry("grab", List.of("lunge", "bite", "present", "eat_raw")),
        Map.entry("drag_walk", List.of("walk")),
        Map.entry("sniff", List.of("head_tilt_90", "stare", "head_tilt")),
        Map.entry("nuzzle", List.of("head_tilt_90", "stare", "head_tilt")),
        Map.entry("sleep", List.of("idle")),
        Map.entry("sleep_in", List.of("sleep", "idle")),
        Map.entry("sleep_stir", List.of("sleep", "idle")),
        Map.entry("sleep_eye_open", List.of("stare", "watch", "idle_look")),
        Map.entry("wake", List.of("stare", "watch", "idle")),
        Map.entry("pick_up", List.of("lunge", "grab")),
        Map.entry("carry_walk", List.of("walk")),
        Map.entry("put_down", List.of("lunge", "idle")),
        Map.entry("push_out", List.of("head_tilt")),
        Map.entry("door_open", List.of("idle")),
        Map.entry("rummage", List.of("sniff", "stare", "idle")),
        Map.entry("snatch", List.of("eat_raw", "eat")),
        Map.entry("perch", List.of("sleep", "idle")),
        Map.entry("walk", List.of("stomp")),
        Map.entry("run", List.of("run_quad", "stomp")),
        Map.entry("crouch", List.of("sneak", "copy_crouch")),
        Map.entry("turn_l", List.of("idle")),
        Map.entry("turn_r", List.of("idle")),
        Map.entry("beak_wide", List.of("eat", "present")),
        Map.entry("stand_over", List.of("stare", "idle_look", "idle")),
        Map.entry("lie_pretend", List.of("sleep_in")),
        Map.entry("peek", List.of("sleep_out", "sleep")),
        Map.entry("puppet_walk", List.of("walk")),
        Map.entry("puppet_bark", List.of("hiss", "mimic_speak")),
        Map.entry("drop_puppet", List.of("shake")),
        Map.entry("pounce", List.of("snatch", "lunge")),
        Map.entry("kill_bite", List.of("eat_raw", "bite", "eat_animal")),
        Map.entry("feed_tear", List.of("eat_raw", "eat_animal", "eat_cow")),
        Map.entry("offer_meat", List.of("present")),
        Map.entry("head_snap", List.of("head_tilt", "head_tilt_90")),
        Map.entry("window_slam", List.of("knock", "search_window", "lunge")),
        Map.entry("slide_down", List.of("stare", "watch")),
        Map.entry("face_close", List.of("stare", "watch", "idle")),
        Map.entry("dig", List.of("eat_animal", "sniff", "search_window")),
        Map.entry("gnaw_bone", List.of("eat_animal", "eat_cow", "eat")),
        Map.entry("caught_look", List.of("stare", "watch")),
        Map.entry("mouth_measure", List.of("bite", "roar")));

    /**
     * Declared with Set.of(), so it is empty and immutable and any contains check on it returns
     * false.
     */
    public static final Set<String> ORDERED = Set.of();

    /**
     * Only static lookups are offered, so no instance is ever created.
     */
    private ActionFallback() {}

    /**
     * The clip that actually plays: the requested one when the rig has it,
     * otherwise the first alternative that exists, otherwise the request
     * unchanged. A null request yields "".
     */
    public static String resolve(String clip, Predicate<String> hasClip) {
        // A null or empty request returns at once without consulting the predicate: null becomes
        // "" and "" stays "". A request the rig already has is returned as is, even when the table
        // lists alternatives for it.
        if (clip == null || clip.isEmpty() || hasClip.test(clip)) return clip == null ? "" : clip;
        // Names absent from the table fall through with an empty list. For "sleep_in" on a rig
        // with neither "sleep_in" nor "sleep" but with "idle", the loop skips "sleep" and returns
        // "idle" only because "idle" is listed directly.
        for (String alt : FALLBACK.getOrDefault(clip, List.of())) {
            // The first match in list order wins, so reordering an entry's list changes which clip
            // plays on rigs that have several of them.
            if (hasClip.test(alt)) return alt;
        }
        // When nothing matches, the original name comes back rather than "", so the caller still
        // sees which clip was missing.
        return clip;
    }

    /** The recorded alternatives for a clip, empty when it has none. */
    public static List<String> alternatives(String clip) {
        // Returns the table's own list, which List.of makes unmodifiable, so callers cannot alter
        // the fallback order.
        return FALLBACK.getOrDefault(clip, List.of());
    }
}
