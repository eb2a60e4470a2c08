/*
 * Defines the fixed string keys the story shares for its flags, timers, places, refs and texts,
 * and a helper that builds a per-stage key from a prefix.
 */
package me.c356.weraisedamonster.story;

/** The string vocabulary used by the story.  Names are stable across saves so
  * triggers, places, refs and cleanup can agree by key, not by Java object. */
public final class StoryKeys {
   private StoryKeys() {
   }

   /**
    * Several values differ from their constant names, for example WINDOW is "home_window" and DAWN
    * is "finale_dawn", so search saved data by value, not by name. MOLT_PLACE is a prefix rather
    * than a whole key, and moltPlace completes it.
    */
   public static final String
      PROLOGUE_HOOK = "prologue_hook",
      PROLOGUE_SILENCE = "prologue_silence",
      BIRDS_BACK = "birds_back",
      BIRDS_GONE = "birds_gone",
      NEST = "nest",
      GIFT_FLOWER = "gift_flower",
      MOO = "moo",
      BED_NEST = "bed_nest",
      BED_NEST_OWNER = "bed_nest_owner",
      WINDOW = "home_window",
      MOLT_DUE = "molt_due",
      S2_DAY = "s2_day",
      MOLT_PLACE = "molt_",
      DOG_TAKEN = "dog_taken",
      COLLAR_GIVEN = "s2_collar_given",
      ECHO = "s2_echo",
      VANISH = "s2_vanish",
      STATION_GUIDE = "station_guide",
      STATION = "station",
      STATION_DOOR = "station_door",
      STATION_CAGE = "station_cage",
      STATION_LECTERN = "station_lectern",
      STATION_CHEST = "station_chest",
      STATION_VISITED = "station_visited",
      STATION_VISITED_AT = "station_visited_at",
      KNOCK_DONE = "knock_done",
      BED_COPY = "bed_copy",
      NIGHT1_DONE = "night1_done",
      NIGHT2_DONE = "night2_done",
      NIGHT2_OPEN_DONE = "night2_open_done",
      CAN_DOORS = "s3_can_doors",
      PHRASE = "s3_phrase",
      PHRASE_AUTHOR = "s3_phrase_author",
      QUIET_TAG = "s3_quiet_tag",
      HUNT_OVER = "hunt_over",
      SABOTAGE = "trap_sabotage",
      EAT_NEXT = "s4_eat_next",
      SNIFF_NEXT = "s4_sniff_next",
      TRANSFORM_AT = "s4_transform_at",
      S4_DAY_SEEN = "s4_day_seen",
      HUNT_DAWN = "hunt_dawn",
      HUNT_FALLBACK = "hunt_fallback",
      HUNT_TARGET = "hunt_target",
      HUNT_VICTIM = "hunt_victim",
      HUNT_END = "hunt_end",
      RITUAL_CENTER = "ritual_center",
      RITUAL_READY = "ritual_ready",
      RITUAL_LIT = "ritual_lit",
      RITUAL_T0 = "ritual_t0",
      DAWN = "finale_dawn";

   /**
    * Appends the decimal stage to the prefix, so stage 2 yields "molt_2". Any int is accepted: 0
    * gives "molt_0" and -1 gives "molt_-1".
    */
   public static String moltPlace(int stage) {
      return MOLT_PLACE + stage;
   }
}
