package me.c356.weraisedamonster.story;

import java.util.random.RandomGenerator;

/** Pure timing policy for background tension beats: whether a beat may begin
  * and when the next one is considered. */
public final class TensionRules {
   public static final long QUIET_AFTER_SCENE = 900L;
   private TensionRules() {}

   /**
    * nextInt(61) gives 0..60, so the delay is 1400..2600 ticks at 20 ticks per second.
    */
   public static long firstDelay(RandomGenerator r) { return (70 + r.nextInt(61)) * 20L; } // 70–130 s
   public static long nextDelay(RandomGenerator r) { return (80 + r.nextInt(81)) * 20L; } // 80–160 s

   public static boolean mayFire(long now, long lastSceneTick, boolean sceneRunning) {
      // 900 ticks is 45 seconds of quiet required after the last scene.
      return !sceneRunning && now - lastSceneTick >= QUIET_AFTER_SCENE;
   }

   /** A negative last means no previous pick.  Otherwise one beat cannot follow itself. */
   public static int pick(int size, int last, RandomGenerator r) {
      if (size <= 1) return 0;
      int i = r.nextInt(last < 0 ? size : size - 1);
      // With a last pick, draws from size-1 values and shifts past last. With size 4 and last 1,
      // draws 0..2 map to 0, 2 and 3.
      return i >= last && last >= 0 ? i + 1 : i;
   }
}
