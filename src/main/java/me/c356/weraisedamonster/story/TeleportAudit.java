package me.c356.weraisedamonster.story;

import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.server.MinecraftServer;

/** Read-only watch over the creature's jumps and hide toggles.  Changes a
  * parent could see are reported through Story.probe. */
public final class TeleportAudit {
   /**
    * Moving more than 3 blocks between audit ticks counts as a jump.
    */
   static final double JUMP = 3.0;
   private static java.util.UUID lastId;
   private static net.minecraft.world.phys.Vec3 lastPos;
   private static boolean lastHidden;
   private static net.minecraft.world.phys.AABB lastBox;
   private static String scripted;

   /** Mark the next detected jump/toggle as intended by a script.  Cleared on
     * the next audit tick of a living creature. */
   public static void scripted(String why) { scripted = why; }

   private TeleportAudit() {
   }

   public static void clear() {
      lastId = null;
      lastPos = null;
      lastBox = null;
   }

   public static void resync(MinecraftServer server) {
      StorySession s = StorySession.get(server);
      PodkidyshEntity c = Story.creature(server, s);
      if (c == null) { clear(); return; }
      lastId = c.getUUID();
      lastPos = c.position();
      lastHidden = c.hasFlag(PodkidyshEntity.FLAG_HIDDEN);
      lastBox = c.getBoundingBox();
   }

   static void tick(MinecraftServer server, StorySession s, PodkidyshEntity c) {
      // A missing or dead creature drops the baseline, so the next living creature starts with
      // nothing to compare against.
      if (c == null || !c.isAlive()) { clear(); return; }
      var pos = c.position();
      boolean hidden = c.hasFlag(PodkidyshEntity.FLAG_HIDDEN);
      var box = c.getBoundingBox();
      // Compares only against the same creature. A different UUID just becomes the new baseline.
      if (c.getUUID().equals(lastId) && lastPos != null) {
         boolean jump = pos.distanceTo(lastPos) > JUMP;
         boolean toggled = hidden != lastHidden;
         if (jump || toggled) {
            // The change counts as seen if a watcher could see the creature
            // before it or after it.  Announced changes are probed as scripted,
            // anything else as a seen teleport.
            java.util.List<net.minecraft.server.level.ServerPlayer> ps = watchers(server, s);
            // A creature that was hidden before the change could not have been seen before it.
            boolean before = !lastHidden && lastBox != null && !Sight.unseen(ps, lastBox);
            boolean after = !hidden && !Sight.unseen(ps, box);
            // Scripted changes are reported only when a watcher could have seen them. Unseen
            // changes are never reported.
            if ((before || after) && scripted != null) {
               Story.probe("teleport_scripted", scripted);
            } else if (before || after) {
               Story.probe("teleport_seen", String.format(java.util.Locale.ROOT,
                  "%s %.1f,%.1f,%.1f -> %.1f,%.1f,%.1f hidden %b->%b seen before=%b after=%b state=%s stage=%d mode=%s action=%s owner=%s",
                  jump ? "jump" : toggled && hidden ? "vanish" : "appear", lastPos.x, lastPos.y, lastPos.z, pos.x,
                  pos.y, pos.z, lastHidden, hidden, before, after, s.state, c.stage(), c.mode(), c.action(), c.sceneOwner()));
            }
         }
      }
      // The mark is cleared on every living tick, whether or not a change was found, so it covers
      // only the next tick.
      scripted = null;
      lastId = c.getUUID();
      lastPos = pos;
      lastHidden = hidden;
      lastBox = box;
   }

   /** Online, living, non-spectating parents: the witnesses a teleport is judged against. */
   static java.util.List<net.minecraft.server.level.ServerPlayer> watchers(MinecraftServer server, StorySession s) {
      java.util.List<net.minecraft.server.level.ServerPlayer> out = new java.util.ArrayList<>();
      for (net.minecraft.server.level.ServerPlayer p : Story.onlineParents(server, s)) {
         if (!p.isSpectator() && p.isAlive()) out.add(p);
      }
      return out;
   }
}
