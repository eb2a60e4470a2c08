package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.List;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.MimicEntity;
import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.registry.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Restart recovery: scheduled ticks do not survive a restart, so every
 * interrupted scene is resolved on its own and partial movement state never
 * carries over. Afterwards the teleport audit resyncs the tracked copies.
 */
public final class Recovery {

    /**
     * Static, so the flag and counter outlive a world; arm resets both before each load.
     */
    private static boolean pending;
    private static int waited;

    private Recovery() {}

    /** Requests a recovery pass on the next story tick after world load. */
    public static void arm() {
        pending = true;
        waited = 0;
    }

    /** Forgets the live copies of the previous world. */
    public static void forget() {
        Mimicry.LIVE.clear();
    }

    static void tick(MinecraftServer server, StorySession s, PodkidyshEntity creature) {
        if (!pending) return;
        if (creature == null && s.creature != null && s.state.bonded()) {
            // The bonded creature has not loaded yet: keep waiting while nobody
            // is online, then give it up to 200 ticks to appear before
            // recovering without it.
            boolean maybeSoon = !Story.online(server, s).isEmpty();
            // The counter only advances on ticks with someone online, so offline ticks never use
            // up the 200-tick allowance.
            if (!maybeSoon || ++waited < 200) return;
        }
        // Cleared before the active check, so each arm gives exactly one pass, even for an
        // inactive story.
        pending = false;
        if (!s.state.active()) return;

        List<String> fixed = new ArrayList<>();
        run(server, s, creature, fixed);
        // Runs on every pass, even when nothing was fixed.
        TeleportAudit.resync(server);
        // Recovery changes must be saved.
        if (!fixed.isEmpty()) {
            s.setDirty();
            Story.probe("recovery", String.join("; ", fixed));
            WeRaisedAMonsterMod.LOGGER.info("Story recovery after restart: {}", fixed);
        }
    }

    /** No copy survives a restart. */
    static boolean keepsCopy(StorySession s, MimicEntity m) {
        // Because this is always false, the filter in run matches every mimic in every level.
        return false;
    }

    static void run(MinecraftServer server, StorySession s, PodkidyshEntity creature, List<String> fixed) {
        long now = Story.now(server);

        // Remove every copy left from before the restart.
        int copies = 0;
        for (ServerLevel level : server.getAllLevels()) {
            for (MimicEntity m : level.getEntities(ModRegistries.MIMIC, e -> !keepsCopy(s, e))) {
                // The bed copy leaves a one-time flag before it is discarded.
                if ("bed".equals(m.role())) s.once("bed_copy_gone");
                m.discard();
                copies++;
            }
        }
        if (copies > 0) fixed.add(copies + " copies removed");

        // Ritual interrupted before it was lit: restart it from the call.
        if (s.state == StoryState.RITUAL && !s.has("ritual_lit")) {
            // Returning here skips timer rescheduling, the creature reset and every scene recovery
            // below.
            fixed.add(restartCall(server, s, now, creature));
            return;
        }

        // Reschedule stage timers that are missing after the restart.
        fixed.addAll(v5Timers(s, now, StoryTime.dayTime(Story.level(server))));
        // These two timers are dropped rather than resumed.
        s.clearTimer("window_watch_until");
        s.clearTimer("bednest_sleep_until");

        // Reset the creature's transient scene state.
        if (creature != null) {
            creature.setFlag(PodkidyshEntity.FLAG_FACE, false);
            creature.setFlag(PodkidyshEntity.FLAG_HEAD_TWIST, false);
            creature.setFaceOf("");
            creature.setNoGravity(false);
        }
        // In S1 the egg push and dog dig flags are left untouched.
        if (s.state != StoryState.S1) {
            if (s.has("egg_pushing")) {
                // This may run with a null creature when the creature has not loaded.
                Egg.finishPush(server, s, creature);
                fixed.add("egg push finished");
            }
            if (s.has("dogdig_running")) {
                DogDig.abort(server, s, "restart");
                fixed.add("dogdig aborted");
            }
        }

        CarryPlayer.recover(server, s, fixed);
        if (FamilyCount.active(s)) {
            // The count cannot resume mid-way: it restarts a little later.
            FamilyCount.clear(s);
            s.setTimer("s4_family_at", now + MonsterConfig.ticks(20.0));
            fixed.add("family count restarts later");
        }
        HousePractice.recover(server, s, creature, fixed);
        CowWatch.recover(server, s, creature, fixed);
        if (Scares.running(s)) {
            Scares.recover(server, s, creature);
            fixed.add("scare scene ended");
        }
        if (ScaresLate.running(s)) {
            ScaresLate.recover(server, s, creature);
            fixed.add("late scare scene ended");
        }

        // ---- The creature ---------------------------------------------------
        if (creature == null) {
            // Without a creature only the sleep window is ended; molting, transformation and
            // movement are left for later.
            if (SleepWindow.active(s)) {
                SleepWindow.end(server, s, null, "restart");
                fixed.add("sleep ended (no creature)");
            }
            return;
        }

        // Molting and transformation return early, so the open-night, seek and follow handling
        // never runs for them.
        if (s.state.molting()) {
            fixed.add(Molts.completeAfterRestart(server, s, now, creature));
            return;
        }

        // Interrupted transformation: finish it.
        if (s.state == StoryState.TRANSFORM) {
            fixed.add(Hunt.finishTransform(server, s, now, creature));
            return;
        }

        // Open night 2: put the creature back at its spot facing the door;
        // the regular follow below must not pull it away from there.
        boolean open = NightTwo.hidingForOpen(s);
        // This is computed before the S4 sleep return, and it stops the follow reset below from
        // moving the creature off the spot.
        if (open) {
            BlockPos spot = s.place("s3_open_spot");
            creature.hold("night2", PodkidyshEntity.Mode.STAY);
            // With no stored spot the creature is still held in place, just not moved.
            if (spot != null) {
                // The 0.5 offsets center it on the block; Y is used unchanged.
                creature.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
                BlockPos door = s.place("s3_open_door");
                if (door != null) CowWatch.face(creature, Vec3.atCenterOf(door));
            }
            fixed.add("open: at the door again");
        }

        // An S4 sleep window owns the creature, so seek and the follow reset are skipped.
        if (s.state == StoryState.S4 && SleepWindow.active(s)) {
            SleepWindow.recover(server, s, creature, fixed);
            return;
        }

        // -------- Seek: it stays hidden in its spot until the order runs out.
        boolean seek = s.state == StoryState.S2 && s.has("s2_seek_active")
                && s.has("s2_seek_hidden") && Orders.active(s, Orders.Kind.SEEK)
                && s.place("s2_seek_spot") != null;
        if (seek) {
            // This cannot be null, because the seek condition above already checked it.
            BlockPos spot = s.place("s2_seek_spot");
            creature.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
            creature.clearAction();
            // The hold lasts 300 ticks past the order deadline, which is 15 s at 20 ticks per
            // second.
            creature.hold("seek", PodkidyshEntity.Mode.STAY, s.timer("order_until") + 300L);
            fixed.add("seek: hidden in the spot again");
        }

        // -------- stuck movement ---------------------------------------------
        // Never inherit a partial goal: drop it and follow the favorite again.
        PodkidyshEntity.Mode mode = creature.mode();
        boolean lostArrival = mode == PodkidyshEntity.Mode.GOTO || mode == PodkidyshEntity.Mode.GUIDE;
        boolean stage = s.state == StoryState.S1 || s.state == StoryState.S2
                || s.state == StoryState.S3 || s.state == StoryState.S4;
        // Only in stages S1 to S4, and only when neither open night nor seek has just placed it;
        // with no favorite nothing changes.
        if (stage && !open && !seek
                && (lostArrival || mode == PodkidyshEntity.Mode.HIDDEN
                || mode == PodkidyshEntity.Mode.STAY) && s.favorite != null) {
            creature.setFlag(PodkidyshEntity.FLAG_HIDDEN, false);
            creature.clearAction();
            creature.follow(s.favorite);
            s.flags.remove("presence_hid");
            fixed.add("follow from " + mode);
        }
    }

    /** Restarts an unlit ritual from the call when the caller is online;
     *  otherwise the story goes back to the hunt. */
    static String restartCall(MinecraftServer server, StorySession s, long now,
                              PodkidyshEntity creature) {
        // Ritual placement, readiness and caller are cleared first, so Ritual.call starts from a
        // blank ritual.
        s.places.remove("ritual_center");
        s.flags.remove("ritual_ready");
        s.ref("ritual_caller", null);
        ServerPlayer caller = Hunt.caller(server, s);
        // Both the creature and an online caller are needed; otherwise the story falls back to
        // HUNT.
        if (creature != null && caller != null) {
            Ritual.call(server, s, now, creature, caller);
            return "ritual restarts from the call ("
                    + caller.getGameProfile().name() + ")";
        }
        StoryDirector.enter(server, s, StoryState.HUNT, now);
        return "ritual not lit: back to the hunt";
    }

    /** Schedules the current stage's timers that are not set after a restart. */
    static List<String> v5Timers(StorySession s, long now, long dayTime) {
        // A negative timer means unset. Each entry is scheduled only when it is unset and its
        // scene is neither done nor running.
        List<String> out = new ArrayList<>();
        if (s.state == StoryState.S4) {
            if (s.timer("s4_carry_at") < 0 && !s.has("s4_carry_done")
                    && !CarryPlayer.active(s)) {
                CarryPlayer.schedule(s, now);
                out.add("carry scheduled");
            }
            if (s.timer("s4_family_at") < 0 && !s.has("s4_family_done")
                    && !FamilyCount.active(s)) {
                FamilyCount.schedule(s, now);
                out.add("family count scheduled");
            }
            if (s.timer("s4_pets_next") < 0) {
                PetLoss.schedule(s, now);
                out.add("pet loss scheduled");
            }
            if (s.timer("s4_sleep_at") < 0 && !SleepWindow.active(s)) {
                SleepWindow.schedule(s, now);
                out.add("sleep scheduled");
            }
            if (s.timer("s4_transform_at") < 0) {
                s.setTimer("s4_transform_at", FinaleRules.fallbackAt(now, dayTime,
                        MonsterConfig.get().pacingScale,
                        MonsterConfig.get().transformFallbackSeconds));
                out.add("transform fallback scheduled");
            }
        } else if (s.state == StoryState.S3) {
            // Lessons are rescheduled only when neither the done counter nor the next-lesson time
            // is set.
            if (s.timer("s3_lessons_done") < 0 && s.timer("s3_lesson_next") < 0) {
                Lessons.schedule(s, now);
                out.add("lessons scheduled");
            }
            if (s.timer("s3_mirror_since") < 0) {
                Mirror.schedule(s, now);
                out.add("mirror scheduled");
            }
        }
        return out;
    }
}
