package me.c356.weraisedamonster.story;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class StoryTime {
// Clock positions within the 24000-tick day.  Skips are relative "time add"
// commands, so the clock only moves forward.
   public static final long NIGHT_START = 13_000L;
   public static final long NIGHT_END = 22_800L;
   public static final long DAY_END = 11_800L;
   private StoryTime() {
   }

   public static long dayTime(ServerLevel level) {
      // floorMod keeps the result in 0..23999 even if the clock is negative.
      return Math.floorMod(level.getOverworldClockTime(), 24_000L);
   }

   public static long dayIndex(ServerLevel level) {
      return Math.floorDiv(level.getOverworldClockTime(), 24_000L);
   }

   public static boolean isNight(ServerLevel level) {
      long t = dayTime(level);
      return t >= NIGHT_START && t < NIGHT_END;
   }

   public static boolean isDay(ServerLevel level) {
      long t = dayTime(level);
      // The day wraps past midnight: it is before 11800 or from 23300 on. Part of that stretch
      // also counts as sunset.
      return t < DAY_END || t >= 23_300L;
   }

   public static boolean isSunset(ServerLevel level) {
      long t = dayTime(level);
      return t >= 12_000L && t < 23_300L;
   }

   public static void skipToMorning(MinecraftServer server, ServerLevel level) {
      // Adds the ticks to the next whole day. At 18000 this adds 6000, and at 0 no command runs.
      long add = Math.floorMod(-dayTime(level), 24_000L);
      if (add > 0L) server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), "time add " + add);
   }

   /** Commands run from the server source, so no operator is required. */
   public static void add(MinecraftServer server, long ticks) {
      if (ticks > 0L) server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), "time add " + ticks);
   }

   /** Forward (never backward) to the next occurrence of a clock position. */
   public static void forwardTo(MinecraftServer server, ServerLevel level, long dayTime) {
      // With a target of 13000 and a clock at 14000, this adds 23000 instead of going back. Being
      // already at the target adds 0.
      add(server, Math.floorMod(dayTime - dayTime(level), 24_000L));
   }

   public static void set(MinecraftServer server, int ticks) {
      // Unlike the other helpers, "time set" can move the clock backward.
      server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), "time set " + ticks);
   }
}
