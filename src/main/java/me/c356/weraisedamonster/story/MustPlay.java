/*
 * Collects the required plot slots still unplayed on stages 2 and 4, each one tested against
 * flags, a stored place or a timer of the StorySession, in a fixed order; an empty list means
 * every slot is done.
 */
package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.List;

/**
 * Required plot slots that are still open on stages 2 and 4.
 */
public final class MustPlay {
    public static final int S2_CAP_SECONDS = 1200;
    public static final int S4_CAP_SECONDS = 480;

    private MustPlay() {}

    /** Required-plot slots still open on stage 2. */
    static List<String> s2Missing(StorySession s) {
        List<String> out = new ArrayList<>();
        if (!s.has("night1_done")) out.add("night1");
        // The puppet slot is required only once a dog_taken place has been stored.
        if (s.place("dog_taken") != null && !s.has("scare_puppet_done")) out.add("puppet");
        if (!s.has("s2_collar_given")) out.add("collar");
        if (!s.has("scare_dinner_done")) out.add("dinner");
        if (!s.has("station_visited")) out.add("station");
        return out;
    }

    /** Required-plot slots still open on stage 4. */
    static List<String> s4Missing(StorySession s) {
        List<String> out = new ArrayList<>();
        if (!s.has("scare_circle_done")) out.add("circle");
        if (!s.has("s4_family_done")) out.add("family");
        if (!s.has("scare_grave_done")) out.add("grave");
        // Sleep stays open while the s4_sleeps timer reads zero or below.
        if (s.timer("s4_sleeps") <= 0) out.add("sleep");
        return out;
    }
}
