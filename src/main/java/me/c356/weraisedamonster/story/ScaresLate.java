/*
 * Runs the later scripted scares for the story creature on the server, one tick at a time, chosen
 * by the session's story state. Each scene method is polled every tick. While a scene is idle it
 * checks its start conditions. Once running it continues from what it stored in the StorySession:
 * flags for on/done, timers for start ticks and counts, refs for the chosen player and places for
 * positions. That stored state is what lets a scene resume on later ticks and lets recover and
 * endFlags reset it. Static maps outside the session hold per-player stillness samples and
 * menu-open ticks, shared by the scenes that need them. onUseBlock is the one entry point driven
 * by a player's block use rather than by the tick.
 */
package me.c356.weraisedamonster.story;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.CorpseEntity;
import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The later scares: {@link #am}, {@link #headBack}, the stash, {@link #mask},
 * {@link #faceClose}, {@link #circle}, {@link #grave} and {@link #measure}.
 */
public final class ScaresLate {
    // ----- flags ---------------------------------------------------------

    static final String OWNER = "scare";
    /**
     * Session keys. Each string names a flag, timer, ref or place entry in StorySession. The _ON
     * flags mark a scene in progress, _SINCE timers hold its start tick, _WITNESS refs hold the
     * player it plays to, and _COUNT and _LAST cap and space repeats.
     */
    static final String AM_DONE = "scare_am_done";
    static final String HEAD_COUNT = "scare_head_count";
    static final String HEAD_LAST = "scare_head_last";
    static final String HEAD_ON = "scare_head_on";
    static final String HEAD_SINCE = "scare_head_since";
    static final String HEAD_SEEN = "scare_head_seen";
    static final String HEAD_WITNESS = "scare_head_witness";
    static final String COPY_ON = "scare_copy_on";
    public static final String ROLE_WRONG = "wrong";
    static final String MASK_DONE = "scare_mask_done";
    static final String MASK_ON = "scare_mask_on";
    static final String MASK_SINCE = "scare_mask_since";
    static final String MASK_WITNESS = "scare_mask_witness";
    static final String STASH_DONE = "scare_stash_done";
    static final String STASH_OPEN = "scare_stash_open";
    static final String STASH_WITNESS = "scare_stash_witness";
    static final String STASH_FILLED = "scare_stash_filled";
    static final String STASH_CHEST = "scare_stash_chest";
    static final String STASH_HINT_NEXT = "scare_stash_hint_next";
    static final String FACE_COUNT = "scare_face_count";
    static final String FACE_LAST = "scare_face_last";
    static final String FACE_ON = "scare_face_on";
    static final String FACE_SINCE = "scare_face_since";
    static final String FACE_WITNESS = "scare_face_witness";
    /** open-menu start tick per parent, for the dwell check in {@link #faceClose}. */
    static final Map<UUID, Long> OPEN_SINCE = new HashMap<>();
    static final String CIRCLE_DONE = "scare_circle_done";
    static final String CIRCLE_SAID = "scare_circle_said";
    static final String CIRCLE_AT = "scare_circle_at";
    static final String GRAVE_DONE = "scare_grave_done";
    static final String GRAVE_ON = "scare_grave_on";
    static final String GRAVE_SINCE = "scare_grave_since";
    static final String GRAVE_CAUGHT = "scare_grave_caught";
    /** per-player once-flag prefix for the measure scene. */
    static final String MEASURE = "scare_measure_";
    static final String MEASURE_ON = "scare_measure_on";
    static final String MEASURE_SINCE = "scare_measure_since";
    static final String MEASURE_WITNESS = "scare_measure_witness";
    /** rolling per-player position and yaw sample for {@link #stillFor}. */
    static final Map<UUID, Vec3> STILL_AT = new HashMap<>();
    /**
     * Tick at which the current still stretch began; stillFor subtracts it from the current tick.
     */
    static final Map<UUID, Long> STILL_SINCE = new HashMap<>();
    /**
     * Yaw recorded with the position sample, so turning more than 30 degrees also restarts the
     * still clock.
     */
    static final Map<UUID, Float> STILL_YAW = new HashMap<>();
    /**
     * Lifetime argument passed to nearly every Gore placement in these scenes; the mask's pool and
     * prop use 12000 instead.
     */
    static final long GORE_LONG = 30000L;

    /**
     * Holds only static members and is never instantiated.
     */
    private ScaresLate() {
    }

    /**
     * Seconds to ticks through MonsterConfig. Used for scene spacing, and with T(1000) as the
     * lower clamp when a last-start timer is read.
     */
    static long T(double seconds) {
        return MonsterConfig.ticks(seconds);
    }

    // ----- dispatch ------------------------------------------------------

    static void tick(MinecraftServer server, StorySession session, long now, PodkidyshEntity creature) {
        // With no creature, or while scares are paused, nothing runs, not even the stillness
        // sampling below.
        if (creature == null || Scares.testPaused) return;
        // Sampled before the scenes so that am and measure read a stillness value from this same
        // tick.
        trackStill(server, session, now);
        // The state picks which scenes are polled. Every scene listed under a state is called each
        // tick in order, and each one guards its own start, so several can be polled at once;
        // Scares.free and Beats decide which may actually start.
        switch (session.state) {
            case S1 -> am(server, session, now, creature);
            case S2 -> {
                headBack(server, session, now, creature);
                stashFill(server, session, now, creature);
                stashHint(server, session, now, creature);
                stashClosed(server, session, now, creature);
            }
            case S3 -> {
                headBack(server, session, now, creature);
                mask(server, session, now, creature);
                faceClose(server, session, now, creature);
            }
            case S4 -> {
                headBack(server, session, now, creature);
                circle(server, session, now, creature);
                grave(server, session, now, creature);
                faceClose(server, session, now, creature);
                measure(server, session, now, creature);
            }
            default -> {
            }
        }
    }

    // ----- tuning knobs --------------------------------------------------

    public static final List<String> SCENES = List.of(
            "bed", "puppet",
            "dinner", "am", "head", "mask", "stash", "face", "circle", "grave",
            "measure");
    /**
     * Bit mask of placed ring pieces, kept as a session timer so it survives between circleBehind
     * calls.
     */
    static final String CIRCLE_MASK = "scare_circle_mask";
    static final String CIRCLE_SINCE = "scare_circle_since";
    static final String CIRCLE_ON = "scare_circle_on";
    /** upper bound on how long the carcass ring keeps waiting for unseen spots. */
    static final int CIRCLE_MAX_SECONDS = 240;
    /**
     * Converted with T and compared against 1800 ticks in grave; whichever is larger is how long
     * the pit waits for a parent.
     */
    static final int GRAVE_WAIT_SECONDS = 240;
    /**
     * Multiplied by 20, so a parent must be still for 120 ticks before measure can start.
     */
    static final int MEASURE_STILL_SECONDS = 6;
    /**
     * Distance behind the player, along the reversed horizontal look, where the creature is placed
     * in measure.
     */
    static final double MEASURE_BEHIND = 0.54;
    /**
     * Distance ahead of the player, along the horizontal look, where the creature appears in
     * faceClose.
     */
    static final double FACE_CLOSE_DISTANCE = 0.7;
    static final String GRAVE_PIT = "scare_grave_pit";
    /**
     * A parent closer than this while the creature digs turns the dig into the gnawing pose down
     * in the pit.
     */
    static final double GNAW_NEAR = 20.0;
    /**
     * A parent must be this close, see the creature and be outside the house to become the grave
     * witness.
     */
    static final double OMEN_NEAR = 24.0;
    /** omen phase: 1 sniff, 2 vomit, 3 stare, 4 run to the graves. */
    static final String OMEN_STEP = "scare_grave_omen";
    static final String OMEN_AT = "scare_grave_omen_at";
    static final String GRAVE_WITNESS = "scare_grave_witness";
    static final String RUN_LAST = "scare_grave_run_last";
    static final String RUN_TOTAL = "scare_grave_run_total";
    static final String GRAVE_FORCED = "scare_grave_forced";
    /**
     * Action clip name. When the creature lacks this clip, omen plays dig instead and uses the
     * fallback timings.
     */
    static final String VOMIT = "vomit_ground";
    /**
     * Seconds, rounded to ticks in omen: 0.8 gives tick 16 and 2.1333 gives 43.
     */
    static final double VOMIT_START = 0.8;
    static final double VOMIT_END = 2.1333;
    /**
     * End tick of the vomit effects when the dig clip stands in for the vomit clip.
     */
    static final int VOMIT_TICKS = 60;
    /**
     * With the own clip, the vomit pool lands this far ahead of the feet instead of under the
     * mouth.
     */
    static final double VOMIT_POOL_AHEAD = 0.8;
    /**
     * A witness farther than this counts as far, which lets the run end early once the creature is
     * unseen.
     */
    static final double RUN_FAR = 40.0;
    /** bring phase: 1 walking over, 2 putting down, 3 done and waiting. */
    static final String BRING_STEP = "scare_grave_bring";
    static final String BRING_AT = "scare_grave_bring_at";

    // ----- dev hooks -----------------------------------------------------

    /** Marks every scene done except {@code keep}, so that one can be tested alone. */
    public static void onlyForTest(StorySession session, String keep, UUID player) {
        // Maps each scene that has a done flag to that flag. The kept scene's flag is removed and
        // all others are set through once; a keep name not in the map marks every listed scene
        // done.
        Map<String, String> done = Map.of(
                "bed", "scare_bed_done", "puppet", "scare_puppet_done",
                "dinner", "scare_dinner_done",
                "am", AM_DONE, "mask", MASK_DONE,
                "stash", STASH_DONE, "circle", CIRCLE_DONE, "grave", GRAVE_DONE);
        for (var e : done.entrySet()) {
            if (e.getKey().equals(keep)) session.flags.remove(e.getValue());
            else session.once(e.getValue());
        }
        // Head and face have no done flag; their counts are set to the caps checked in headBack
        // (3) and faceClose (2), or to 0 for the kept scene, and the last-start timers are cleared
        // so no spacing wait applies.
        session.setTimer(HEAD_COUNT, keep.equals("head") ? 0 : 3);
        session.clearTimer(HEAD_LAST);
        session.setTimer(FACE_COUNT, keep.equals("face") ? 0 : 2);
        session.clearTimer(FACE_LAST);
        // The measure flag is per player, so it can only be set or cleared when a player is given.
        if (player != null) {
            if (keep.equals("measure")) session.flags.remove(MEASURE + player);
            else session.once(MEASURE + player);
        }
        // Marks the session changed after the direct flag edits.
        session.setDirty();
    }

    // ----- housekeeping --------------------------------------------------

    static boolean running(StorySession session) {
        // True while a scene is mid-run. Omen and bring are tracked by step timers rather than
        // flags, so a positive step counts as running.
        return session.has(HEAD_ON) || session.has(MASK_ON) || session.has(FACE_ON)
                || session.has(GRAVE_ON) || session.has(MEASURE_ON)
                || session.timer(OMEN_STEP) > 0 || session.timer(BRING_STEP) > 0;
    }

    /**
     * Session flags are cleared first so they are reset even when there is no creature; the rest
     * restores the creature's pose, physics, held item and action, then hands control back through
     * releaseOrFollow.
     */
    static void recover(MinecraftServer server, StorySession session, PodkidyshEntity creature) {
        endFlags(server, session);
        if (creature == null) return;
        creature.setFlag(PodkidyshEntity.FLAG_HEAD_BACK, false);
        creature.setFaceOf("");
        creature.setAttached("");
        creature.noPhysics = false;
        creature.setNoGravity(false);
        creature.setCarried(ItemStack.EMPTY);
        creature.clearAction();
        creature.releaseOrFollow(OWNER, session.favorite);
    }

    /** Clear every scare-local on-flag and release owned state. */
    static void endFlags(MinecraftServer server, StorySession session) {
        // Only in-progress flags are cleared; done flags, head and face counts and per-player
        // measure flags stay, so finished scenes do not start again after a recovery.
        for (String k : new String[]{HEAD_ON, MASK_ON, MASK_ON + "_said", FACE_ON,
                GRAVE_ON, MEASURE_ON, COPY_ON}) session.flags.remove(k);
        session.clearTimer(OMEN_STEP);
        session.clearTimer(BRING_STEP);
        session.clearTimer(RUN_TOTAL);
        // Releases the grave chunk only if GRAVE_FORCED is still set.
        unforce(server, session);
        PodkidyshEntity creature = Story.creature(server, session);
        // A pelt mask left on from an interrupted mask scene is taken off; other attachments are
        // kept.
        if (creature != null && creature.attached().startsWith("pelt_mask")) creature.setAttached("");
    }

    // ----- S1: the mouth at the ear --------------------------------------

    static void am(MinecraftServer server, StorySession session, long now, PodkidyshEntity creature) {
        // Checked once a second and only once per session.
        if (now % 20 != 0 || session.has(AM_DONE)) return;
        // A negative carrier id means nobody carries the creature on the shoulder.
        if (creature.shoulderCarrierId() < 0) return;
        if (!(creature.level().getEntity(creature.shoulderCarrierId()) instanceof ServerPlayer carrier)) return;
        // the carrier has to have stood still for 15 s
        if (stillFor(carrier, now) < 20 * 15) return;
        // readyDuring is the beat gate for this scene; the flag is set right after so the next
        // second cannot start it twice.
        if (!Beats.readyDuring(server, session, now, Beat.AM)) return;
        session.once(AM_DONE);
        Beats.began(session, Beat.AM, now);
        creature.playAction("beak_wide", false);
        // The sound and whispered line come 14 ticks after the beak opens; the creature may have
        // died in between, hence the alive check.
        Scheduler.after(server, 14, () -> {
            if (!creature.isAlive()) return;
            ModSounds.to(carrier, ModSounds.CRUNCH, 0.6f, 1.9f);
            Fx.sayEar(creature, "s1_am", session.participant(carrier.getUUID()), carrier);
        });
        // Debug trace of the scene start with the carrier's name.
        Story.probe("scare_am", carrier.getGameProfile().name());
    }

    // ----- the head turns back -------------------------------------------

    static Beat faceBeat(StorySession s) {
        // Outside S4 the S3 face beat is used.
        return s.state == StoryState.S4 ? Beat.FACE_CLOSE_S4 : Beat.FACE_CLOSE;
    }

    /**
     * States other than S2 and S3 map to the S4 beat; the dispatch only calls headBack in S2, S3
     * and S4.
     */
    static Beat headBeat(StorySession s) {
        return s.state == StoryState.S2 ? Beat.HEAD_BACK
                : s.state == StoryState.S3 ? Beat.HEAD_BACK_S3 : Beat.HEAD_BACK_S4;
    }

    /**
     * The first branch continues a running scene every tick; the second tries to start one once a
     * second.
     */
    static void headBack(MinecraftServer s, StorySession o, long t, PodkidyshEntity c) {
        ServerLevel lv = (ServerLevel) c.level();
        // Watching means the witness can see a point at 85 percent of the creature's height.
        if (o.has(HEAD_ON)) {
            ServerPlayer w = Story.player(s, o.ref(HEAD_WITNESS));
            boolean watching = w != null && w.level() == lv
                    && Sight.sees(w, c.position().add(0, c.getBbHeight() * 0.85, 0));
            // keeps looking away from the witness
            if (w != null && w.level() == lv) {
                // Point 4 blocks past the creature on the horizontal line from the witness.
                // Witness at (0,0,0) and creature at (3,0,4) give direction (0.6,0,0.8) and a look
                // target at (5.4, eye height, 7.2).
                Vec3 away = c.position().add(c.position().subtract(w.position())
                        .multiply(1, 0, 1).normalize().scale(4));
                c.getLookControl().setLookAt(away.x, c.getEyeY(), away.z);
            }
            // HEAD_SEEN holds the first tick of continuous watching. Because this branch runs
            // every tick, 8 watched ticks in a row snap the head back and end the scene.
            if (watching) {
                if (o.timer(HEAD_SEEN) < 0) o.setTimer(HEAD_SEEN, t);
                else if (t - o.timer(HEAD_SEEN) >= 8) {
                    c.setFlag(PodkidyshEntity.FLAG_HEAD_BACK, false);
                    c.playAction("head_snap", false);
                    ModSounds.at(lv, c.position().add(0, c.getBbHeight() * 0.85, 0), ModSounds.CRUNCH, 1, 1.9f);
                    endHead(o, c, "snap");
                }
            } else o.clearTimer(HEAD_SEEN);
            // HEAD_ON is checked again because a snap may have ended the scene on this tick. The
            // timeout needs more than 500 ticks since start and applies only while not watched.
            if (o.has(HEAD_ON) && t - o.timer(HEAD_SINCE) > 500 && !watching) {
                c.setFlag(PodkidyshEntity.FLAG_HEAD_BACK, false);
                endHead(o, c, "timeout");
            }
            return;
        }
        // At most 3 head scenes per session, checked once a second.
        if (t % 20 != 0 || o.timer(HEAD_COUNT) >= 3) return;
        // Needs T(240) ticks since the last start. An unset HEAD_LAST reads negative here, and the
        // clamp keeps it no lower than -T(1000).
        if (t - Math.max(o.timer(HEAD_LAST), -T(1000)) < T(240)) return;
        if (!Scares.free(s, o, c, t)) return;
        if (!Beats.ready(s, o, t, headBeat(o))) return;
        for (ServerPlayer w : Story.onlineParents(s, o)) {
            // moved is three times the distance since the last sample, so under 2.5 means under
            // about 0.83 blocks and a parent who is not walking is skipped.
            if (w.level() != lv || moved(w) < 2.5) continue;
            // The parent must be between 2.5 and 9 blocks away.
            if (c.distanceTo(w) > 9 || c.distanceTo(w) < 2.5) continue;
            // The turn must begin unseen, judged at mid-body height.
            if (Sight.sees(w, c.position().add(0, c.getBbHeight() * 0.5, 0))) continue;
            // The first qualifying parent becomes the witness and the loop returns, so one scene
            // starts per call.
            o.once(HEAD_ON);
            Beats.began(o, headBeat(o), t);
            o.setTimer(HEAD_SINCE, t);
            o.clearTimer(HEAD_SEEN);
            // The Math.max treats an unset count as 0, so the first start stores 1.
            o.setTimer(HEAD_COUNT, Math.max(0, o.timer(HEAD_COUNT)) + 1);
            o.setTimer(HEAD_LAST, t);
            o.ref(HEAD_WITNESS, w.getUUID());
            c.setFlag(PodkidyshEntity.FLAG_HEAD_BACK, true);
            Tension.sceneStarted(o, t);
            Story.probe("scare_head", "back for " + w.getGameProfile().name());
            return;
        }
    }

    /**
     * Only clears the running flag; callers reset FLAG_HEAD_BACK themselves before calling.
     */
    static void endHead(StorySession o, PodkidyshEntity c, String why) {
        o.flags.remove(HEAD_ON);
        Story.probe("scare_head", why);
    }

    /** A point ahead of a player along their horizontal movement, or their look
     *  when they stand still. */
    static Vec3 aheadOf(ServerPlayer p, double dist) {
        // Without a stored previous position the current one is used, which gives zero movement
        // and falls through to the look.
        Vec3 prev = Tension.PREV_POS.getOrDefault(p.getUUID(), p.position());
        Vec3 dir = p.position().subtract(prev).multiply(1, 0, 1);
        // Less than 0.1 block of horizontal movement counts as standing, so the horizontal look
        // direction is used.
        if (dir.lengthSqr() < 0.01) dir = p.getLookAngle().multiply(1, 0, 1);
        // A look straight up or down has no horizontal part; +Z is then used so normalize never
        // sees a zero vector.
        dir = dir.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : dir.normalize();
        return p.position().add(dir.scale(dist));
    }

    /** How far a player moved since the last position sample, scaled by 3. */
    static double moved(ServerPlayer p) {
        // Returns 0 when no sample exists. A 1-block move since the sample returns 3.
        Vec3 prev = Tension.PREV_POS.get(p.getUUID());
        return prev == null ? 0 : prev.distanceTo(p.position()) * 3;
    }

    // ----- S3: the mask goes on ------------------------------------------

    static void mask(MinecraftServer s, StorySession o, long t, PodkidyshEntity c) {
        // The first branch drives a running mask scene every tick; the second tries to start it
        // once a second.
        ServerLevel lv = (ServerLevel) c.level();
        if (o.has(MASK_ON)) {
            ServerPlayer w = Story.player(s, o.ref(MASK_WITNESS));
            long age = t - o.timer(MASK_SINCE);
            // While more than 2.5 blocks away and under 300 ticks in, it keeps walking to the
            // witness, re-issuing the path every 10 ticks.
            if (w != null && w.level() == lv && c.distanceTo(w) > 2.5 && age < 300) {
                if (t % 10 == 0) c.goTo(OWNER, w.position(), 1.0, x -> {});
            } else if (!o.has(MASK_ON + "_said") && w != null) {
                o.once(MASK_ON + "_said");
                c.hold(OWNER, PodkidyshEntity.Mode.STAY);
                c.lookAt(EntityAnchorArgument.Anchor.EYES, w.getEyePosition());
                c.playAction("head_tilt_90", false);
                Gore.drip(lv, c.position().add(0, c.getBbHeight(), 0));
                Fx.say(c, "s3_mask", o.participant(w.getUUID()));
                // restart the clock for the mask coming off
                o.setTimer(MASK_SINCE, t);
            }
            // After the line, the mask comes off once past 400 ticks while no watcher sees the
            // creature, or past 800 ticks regardless; both ages count from the restart at the
            // line.
            if (o.has(MASK_ON + "_said")
                    && (age > 400 && Sight.unseen(Story.watchers(s), c.getBoundingBox()) || age > 800)) {
                // the mask comes off and is left lying in a pool
                String pelt = c.attached();
                c.setAttached("");
                // Fixed offset beside the creature for the pool and the dropped pelt.
                Vec3 drop = c.position().add(0.35, 0, 0.2);
                Gore.pool(s, lv, drop, 0.8f, 12000);
                // If the attachment was already cleared, a sheep pelt is dropped instead; the prop
                // gets a random yaw.
                Gore.prop(lv, drop, pelt.isEmpty() ? "pelt_mask_sheep" : pelt,
                        StoryDirector.RND.nextFloat() * 360f, 12000);
                o.flags.remove(MASK_ON);
                o.flags.remove(MASK_ON + "_said");
                o.once(MASK_DONE);
                c.clearAction();
                c.releaseOrFollow(OWNER, o.favorite);
                Story.probe("scare_mask", "off");
            }
            return;
        }
        // Needs the lessons timer at 1 or more, the mask not yet done, and a check on the second.
        if (t % 20 != 0 || o.has(MASK_DONE) || o.timer("s3_lessons_done") < 1) return;
        if (!StoryTime.isDay(lv) || !Scares.free(s, o, c, t)) return;
        // The mask goes on only while no watcher can see the creature.
        if (!Sight.unseen(Story.watchers(s), c.getBoundingBox())) return;
        if (!Beats.ready(s, o, t, Beat.MASK)) return;
        // The mother must be on the same level, within 14 blocks and outside the house.
        ServerPlayer mama = Story.mama(s, o, c.position());
        if (mama == null || mama.level() != lv || c.distanceTo(mama) > 14) return;
        if (House.inside(s, mama)) return;
        o.once(MASK_ON);
        Beats.began(o, Beat.MASK, t);
        o.setTimer(MASK_SINCE, t);
        o.ref(MASK_WITNESS, mama.getUUID());
        // A random sheep or pig pelt; the removal step later drops whichever one is attached.
        c.setAttached(StoryDirector.RND.nextBoolean() ? "pelt_mask_sheep" : "pelt_mask_pig");
        c.goTo(OWNER, mama.position(), 1.0, x -> {});
        Tension.sceneStarted(o, t);
        Story.probe("scare_mask", "on for " + mama.getGameProfile().name());
    }

    // ----- S2: the stash -------------------------------------------------

    /** A parent opens a chest or barrel near home: the stash is put into it, or,
     *  once it was filled quietly, opening that chest counts as finding it. */
    public static void onUseBlock(ServerPlayer p, BlockHitResult hit) {
        // Works from the player's server and the session found through it.
        if (Scares.testPaused) return;
        MinecraftServer s = p.level().getServer();
        StorySession o = StorySession.get(s);
        // Only in S2, after the first night and the puppet scene, and only while the stash is
        // neither found nor done.
        if (o.state != StoryState.S2 || !o.has("night1_done") || !o.has("scare_puppet_done")
                || o.has(STASH_DONE) || o.has(STASH_OPEN)) return;
        // Players who are not story participants are ignored.
        if (o.participant(p.getUUID()) == null) return;
        ServerLevel lv = (ServerLevel) p.level();
        BlockPos at = hit.getBlockPos();
        BlockPos stash = o.place(STASH_CHEST);
        // After a quiet fill, only opening the filled chest counts as finding it, and no other
        // container gets items.
        if (o.has(STASH_FILLED) && stash != null) {
            // the filled chest itself or the other half of a double chest
            if (at.equals(stash) || at.distManhattan(stash) == 1 && lv.getBlockState(at).getBlock() instanceof ChestBlock) {
                // STASH_OPEN hands over to stashClosed, which waits for the menu to close.
                o.once(STASH_OPEN);
                o.ref(STASH_WITNESS, p.getUUID());
                Story.probe("scare_stash", "opened " + at.toShortString());
            }
            return;
        }
        BlockPos home = Story.home(s, o);
        // Only containers within 24 blocks of home (576 squared) get the stash.
        if (home == null || at.distSqr(home) > 24 * 24) return;
        Object box = null;
        if (lv.getBlockState(at).getBlock() instanceof ChestBlock chest) {
            // For a chest, getContainer gives the chest's container, which the instanceof check
            // below rejects if it is null.
            box = ChestBlock.getContainer(chest, lv.getBlockState(at), lv, at, false);
        } else if (lv.getBlockEntity(at) instanceof BarrelBlockEntity barrel) {
            box = barrel;
        }
        if (!(box instanceof Container c)) return;
        int put = putStash(c);
        // A container with no empty slots sets no flag, so a later open can try again.
        if (put == 0) return;
        o.once(STASH_OPEN);
        o.ref(STASH_WITNESS, p.getUUID());
        Story.probe("scare_stash", "filled " + put + " at " + at.toShortString());
    }

    /** Puts the stash items into the empty slots in order; returns how many went in. */
    static int putStash(Container c) {
        ItemStack[] stash = {
                named(Items.BONE, "weraisedamonster.item.gnawed_bone"),
                named(Items.BONE, "weraisedamonster.item.gnawed_bone"),
                named(Items.BONE, "weraisedamonster.item.gnawed_bone"),
                named(Items.MUTTON, "weraisedamonster.item.meat_piece"),
                named(Items.MUTTON, "weraisedamonster.item.meat_piece"),
                named(Items.FEATHER, "weraisedamonster.item.bloody_feather"),
                named(Items.FEATHER, "weraisedamonster.item.bloody_feather"),
                named(Items.RABBIT_HIDE, "weraisedamonster.item.dog_fur")};
        int put = 0;
        for (int i = 0; i < c.getContainerSize() && put < stash.length; i++) {
            if (!c.getItem(i).isEmpty()) continue;
            c.setItem(i, stash[put++]);
        }
        // Marks the container changed only when something went in.
        if (put > 0) c.setChanged();
        return put;
    }

    /** Fills the stash chest while nobody is near or watching it, and removes the
     *  dog corpses from the puppet drop spot along with it. */
    static void stashFill(MinecraftServer s, StorySession o, long t, PodkidyshEntity c) {
        // Checked once a second, only after the first night and the puppet scene, and stops once
        // the stash is filled, open or done.
        if (t % 20 != 0 || !o.has("night1_done") || !o.has("scare_puppet_done")
                || o.has(STASH_FILLED) || o.has(STASH_DONE) || o.has(STASH_OPEN)) return;
        ServerLevel lv = (ServerLevel) c.level();
        BlockPos home = Story.home(s, o);
        // No home or no container near it means no quiet fill.
        BlockPos chest = home == null ? null : stashChest(s, lv, home);
        if (chest == null) return;
        List<ServerPlayer> watchers = Story.watchers(s);
        // Dog corpses within 3 blocks of the recorded puppet drop; every one must be unseen or the
        // fill waits.
        BlockPos drop = o.place("scare_puppet_drop_at");
        List<CorpseEntity> dogs = drop == null ? List.of() : lv.getEntitiesOfClass(
                CorpseEntity.class, new AABB(drop).inflate(3), d -> true);
        for (CorpseEntity dg : dogs)
            if (!Sight.unseen(watchers, dg.getBoundingBox().inflate(0.3))) return;
        // Any online story player within 10 blocks of the container (squared distance under 100)
        // delays the fill, not only parents.
        for (ServerPlayer p : Story.online(s, o))
            if (p.level() == lv && p.blockPosition().distSqr(chest) < 100) return;
        if (!Sight.unseen(watchers, new AABB(chest))) return;
        // A chest that someone has open is skipped.
        if (lv.getBlockState(chest).getBlock() instanceof ChestBlock
                && ChestBlockEntity.getOpenCount(lv, chest) > 0) return;
        // Container lookup as in onUseBlock: chest container for chest blocks, otherwise a barrel
        // entity.
        Object box = lv.getBlockState(chest).getBlock() instanceof ChestBlock cb
                ? ChestBlock.getContainer(cb, lv.getBlockState(chest), lv, chest, false)
                : lv.getBlockEntity(chest) instanceof BarrelBlockEntity barrel ? barrel : null;
        // Corpses are removed only when items actually went in, so the fill and the disappearance
        // happen on the same tick.
        if (!(box instanceof Container c2) || putStash(c2) == 0) return;
        for (CorpseEntity dg : dogs) dg.discard();
        o.once(STASH_FILLED);
        // The chosen position is stored so onUseBlock and stashHint find the same container.
        o.place(STASH_CHEST, chest);
        Story.probe("scare_stash", "filled quietly at " + chest.toShortString()
                + " dog gone=" + dogs.size());
    }

    /** While the filled stash is unopened: flies over it and a lid twitch, every
     *  45 s when a parent is within 10 blocks. */
    static void stashHint(MinecraftServer s, StorySession o, long t, PodkidyshEntity c) {
        // Runs only between the quiet fill and the stash being found.
        if (t % 20 != 0 || !o.has("night1_done") || !o.has(STASH_FILLED)
                || o.has(STASH_DONE) || o.has(STASH_OPEN)) return;
        // A first call sets the hint time to now, so the first hint can be due at once.
        if (o.timer(STASH_HINT_NEXT) < 0) o.setTimer(STASH_HINT_NEXT, t);
        if (!o.due(STASH_HINT_NEXT, t)) return;
        ServerLevel lv = (ServerLevel) c.level();
        BlockPos chest = o.place(STASH_CHEST);
        if (chest == null) return;
        boolean near = false;
        // Any parent within 10 blocks of the stash counts as near.
        for (ServerPlayer p : Story.onlineParents(s, o))
            near |= p.level() == lv && p.blockPosition().distSqr(chest) < 100;
        // the first hint is the beat; later ones only need a free slot
        boolean first = !Beats.done(o).contains(Beat.STASH);
        if (!near || !(first ? Beats.ready(s, o, t, Beat.STASH) : Beats.free(s, o, t))) return;
        if (first) Beats.began(o, Beat.STASH, t);
        // Next hint no sooner than 45 seconds later.
        o.setTimer(STASH_HINT_NEXT, t + StoryDirector.T(45));
        Vec3 top = Vec3.atCenterOf(chest).add(0, 0.55, 0);
        DustParticleOptions fly = new DustParticleOptions(0x141414, 0.6f);
        // Six dust bursts 10 ticks apart, spread over 50 ticks above the lid.
        for (int k = 0; k < 6; k++)
            Scheduler.after(s, k * 10L, () -> lv.sendParticles(fly, top.x, top.y, top.z, 5, 0.35, 0.25, 0.35, 0.02));
        lv.playSound(null, top.x, top.y, top.z, SoundEvents.BEE_LOOP, SoundSource.HOSTILE, 0.35f, 1.9f);
        // a closed chest twitches its lid
        BlockPos at = chest;
        // Only a closed chest twitches; block event 1 is the chest's open-count event, so
        // parameter 1 swings the lid open without a real opener.
        if (lv.getBlockState(at).getBlock() instanceof ChestBlock && ChestBlockEntity.getOpenCount(lv, at) == 0) {
            lv.blockEvent(at, lv.getBlockState(at).getBlock(), 1, 1);
            lv.playSound(null, at, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.25f, 0.6f);
            // After 30 ticks the lid is set back to closed, but only if nobody has opened the
            // chest meanwhile.
            Scheduler.after(s, 30, () -> {
                if (lv.getBlockState(at).getBlock() instanceof ChestBlock
                        && ChestBlockEntity.getOpenCount(lv, at) == 0) {
                    lv.blockEvent(at, lv.getBlockState(at).getBlock(), 1, 0);
                    lv.playSound(null, at, SoundEvents.CHEST_CLOSE, SoundSource.BLOCKS, 0.25f, 0.6f);
                }
            });
        }
        Story.probe("scare_stash", "hint flies at " + chest.toShortString());
    }

    /** The chest or barrel within 24 blocks of home nearest to it, preferring
     *  ones inside the house. */
    static BlockPos stashChest(MinecraftServer s, ServerLevel lv, BlockPos home) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int cx = (home.getX() - 24) >> 4; cx <= (home.getX() + 24) >> 4; cx++)
            for (int cz = (home.getZ() - 24) >> 4; cz <= (home.getZ() + 24) >> 4; cz++) {
                LevelChunk ch = lv.getChunkSource().getChunkNow(cx, cz);
                if (ch == null) continue;
                for (BlockEntity be : ch.getBlockEntities().values()) {
                    if (!(be instanceof ChestBlockEntity) && !(be instanceof BarrelBlockEntity)) continue;
                    BlockPos p = be.getBlockPos();
                    double d = p.distSqr(home) - (House.inside(s, p.above()) || House.inside(s, p) ? 10000 : 0);
                    // The radius check uses the raw squared distance, not the adjusted score.
                    if (p.distSqr(home) > 24 * 24 || d >= bestDist) continue;
                    bestDist = d;
                    best = p;
                }
            }
        return best;
    }

    /**
     * The stack is renamed with a translatable key, so the client shows the name in its own
     * language.
     */
    static ItemStack named(Item item, String key) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(key));
        return stack;
    }

    /**
     * Runs every tick once the stash is found.
     */
    static void stashClosed(MinecraftServer s, StorySession o, long t, PodkidyshEntity c) {
        if (!o.has(STASH_OPEN) || o.has(STASH_DONE)) return;
        ServerPlayer p = Story.player(s, o.ref(STASH_WITNESS));
        // If the finder is offline, the scene is marked done without playing.
        if (p == null) { o.once(STASH_DONE); return; }
        // waits until the menu is closed again
        if (p.containerMenu != p.inventoryMenu || c.mode() != PodkidyshEntity.Mode.FOLLOW) return;
        o.once(STASH_DONE);
        // The creature appears behind the finder and then says its line.
        behind(s, c, p);
        Fx.say(c, "s2_stash", o.participant(p.getUUID()));
        Story.probe("scare_stash", "behind " + p.getGameProfile().name());
    }

    /** Teleports behind the player, out of their view, facing them. */
    static void behind(MinecraftServer s, PodkidyshEntity c, ServerPlayer p) {
        Vec3 spot = SiteFinder.standBehind(p.level(), p, c, 60, true);
        if (spot == null || c.level() != p.level()) return;
        c.teleportTo(spot.x, spot.y, spot.z);
        Scares.face(c, (float) Story.yawTo(spot.x, spot.z, p.getX(), p.getZ()));
        c.playAction("teleport_in", false);
    }

    // ----- S3/S4: in front of them when the menu closes ------------------

    /** After a parent had a menu open for 2 s and closes it, the creature stands
     *  right in front of their face. */
    static void faceClose(MinecraftServer s, StorySession o, long t, PodkidyshEntity c) {
        ServerLevel lv = (ServerLevel) c.level();
        // A running scene lasts at most 70 ticks and ends early when the witness is gone, on
        // another level or more than 2.5 blocks away. Tick 30 gives the line in S3 or a breath
        // sound in S4.
        if (o.has(FACE_ON)) {
            long age = t - o.timer(FACE_SINCE);
            ServerPlayer p = Story.player(s, o.ref(FACE_WITNESS));
            if (age == 30 && p != null) {
                if (o.state == StoryState.S3) Fx.say(c, "s3_face_close", o.participant(p.getUUID()));
                else ModSounds.to(p, ModSounds.BREATH, 1.6f, 0.75f);
            }
            if (age > 70 || p == null || p.level() != lv || p.distanceTo(c) > 2.5) {
                o.flags.remove(FACE_ON);
                c.clearAction();
                c.releaseOrFollow(OWNER, o.favorite);
                Story.probe("scare_face", "end");
            }
            return;
        }
        // Runs every tick without the once-a-second check so that the tick each menu opens and
        // closes is seen.
        for (ServerPlayer p : Story.onlineParents(s, o)) {
            boolean open = p.containerMenu != p.inventoryMenu;
            Long since = OPEN_SINCE.get(p.getUUID());
            if (open) {
                // Only the first open tick is stored, so the dwell is measured from when the menu
                // opened.
                if (since == null) OPEN_SINCE.put(p.getUUID(), t);
                continue;
            }
            // A closed menu with no stored open tick means nothing to react to.
            if (since == null) continue;
            // The entry is dropped on every close, so each open-close pair gets one chance even
            // when a later check fails.
            OPEN_SINCE.remove(p.getUUID());
            // The menu must have been open at least 40 ticks, and at most 2 face scenes run per
            // session.
            if (t - since < 40 || o.timer(FACE_COUNT) >= 2) continue;
            // Spacing of T(300) ticks since the last face scene; unset is clamped as in headBack.
            if (t - Math.max(o.timer(FACE_LAST), -T(1000)) < T(300)) continue;
            // an open stash that is not done yet keeps this scare back
            if (o.has(STASH_OPEN) && !o.has(STASH_DONE)) continue;
            if (!Scares.free(s, o, c, t)) continue;
            if (p.level() != lv) continue;
            // The creature must vanish from its current spot unseen by every watcher.
            if (!Sight.unseen(Story.watchers(s), c.getBoundingBox())) continue;
            if (House.inside(s, p)) continue;
            if (!Beats.readyDuring(s, o, t, faceBeat(o))) continue;
            // Horizontal look direction; a straight up or down look falls back to +Z.
            Vec3 look = p.getLookAngle().multiply(1, 0, 1);
            look = look.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : look.normalize();
            Vec3 at = p.position().add(look.scale(FACE_CLOSE_DISTANCE));
            AABB box = c.getDimensions(c.getPose()).makeBoundingBox(at);
            // The creature's box at the target spot must fit without colliding.
            if (!lv.noCollision(c, box)) continue;
            // unseen by everyone except the player it appears for
            if (!Sight.unseen(Story.watchers(s).stream().filter(q -> q != p).toList(), box)) continue;
            c.hold(OWNER, PodkidyshEntity.Mode.STAY);
            TeleportAudit.scripted("face_close");
            c.teleportTo(at.x, at.y, at.z);
            Scares.face(c, (float) Story.yawTo(at.x, at.z, p.getX(), p.getZ()));
            c.lookAt(EntityAnchorArgument.Anchor.EYES, p.getEyePosition());
            c.playAction("face_close", true);
            o.once(FACE_ON);
            Beats.began(o, faceBeat(o), t);
            o.setTimer(FACE_SINCE, t);
            o.setTimer(FACE_COUNT, Math.max(0, o.timer(FACE_COUNT)) + 1);
            o.setTimer(FACE_LAST, t);
            o.ref(FACE_WITNESS, p.getUUID());
            Tension.sceneStarted(o, t);
            Story.probe("scare_face", "in front of " + p.getGameProfile().name());
            return;
        }
    }

    // ----- S4: the ring of carcasses -------------------------------------

    static void circle(MinecraftServer s, StorySession o, long t, PodkidyshEntity c) {
        ServerLevel lv = (ServerLevel) c.level();
        if (o.has(CIRCLE_DONE)) {
            // one line once a parent is near it at the ring's centre piece
            if (!o.has(CIRCLE_SAID) && t % 20 == 0 && Scares.free(s, o, c, t)) {
                BlockPos center = o.place(CIRCLE_AT);
                ServerPlayer mama = Story.mama(s, o, c.position());
                // The mother must be within 6 blocks of the creature and within 16 blocks of the
                // centre piece (squared distance under 256).
                if (center != null && mama != null && mama.level() == lv
                        && c.distanceTo(mama) < 6 && mama.blockPosition().distSqr(center) < 256) {
                    o.once(CIRCLE_SAID);
                    c.lookAt(EntityAnchorArgument.Anchor.EYES, mama.getEyePosition());
                    Fx.say(c, "s4_circle", o.participant(mama.getUUID()));
                }
            }
            return;
        }
        // Placing the ring needs daytime and a loaded home.
        if (t % 20 != 0 || !StoryTime.isDay(lv)) return;
        BlockPos home = Story.home(s, o);
        if (home == null || !lv.isLoaded(home)) return;
        Vec3 center = Story.center(home);
        // In normal play the ring is built piece by piece in circleBehind; only with beats
        // switched off is all of it placed here at once.
        if (!Beats.testOff) { circleBehind(s, o, t, lv, home, center); return; }
        // with beats off the whole ring is placed at once
        o.once(CIRCLE_DONE);
        // Eight carcasses at 45-degree steps around the home centre.
        String[] kinds = {"sheep", "pig", "chicken", "sheep", "cow", "pig", "chicken", "sheep"};
        int placed = 0;
        for (int i = 0; i < kinds.length; i++) {
            double ang = i * Math.PI * 2 / kinds.length;
            // Random radius from 7 to 8 blocks.
            double dist = 7 + StoryDirector.RND.nextDouble();
            BlockPos g = Story.ground(lv, center.x + Math.cos(ang) * dist, center.z + Math.sin(ang) * dist);
            // Spots that are unloaded, have no open sky or have fluid below are skipped.
            if (!lv.isLoaded(g) || !lv.canSeeSky(g) || !lv.getFluidState(g.below()).isEmpty()) continue;
            Vec3 at = Vec3.atBottomCenterOf(g);
            float yaw = (float) Story.yawTo(at.x, at.z, center.x, center.z); // face the ring centre
            Gore.carcass(s, lv, at, kinds[i], yaw, GORE_LONG);
            // a trail of splats from the carcass toward the centre
            for (double d = 1.4; d < dist - 2; d += 1.2) {
                // Steps along the line from the carcass toward the centre, divided by the radius
                // rather than the exact distance to the snapped ground spot.
                Vec3 tp = at.add((center.x - at.x) / dist * d, 0, (center.z - at.z) / dist * d);
                BlockPos sq = Story.ground(lv, tp.x, tp.z);
                // The splat keeps the point's fraction within the block instead of sitting at the
                // block centre.
                if (lv.canSeeSky(sq)) Gore.splat(lv, Vec3.atBottomCenterOf(sq)
                        .add(tp.x - Math.floor(tp.x) - 0.5, 0, tp.z - Math.floor(tp.z) - 0.5), 0.7f, GORE_LONG);
            }
            placed++;
        }
        // the centre piece outside the door: pool, ribs, bones and the collar or a skull
        BlockPos door = Nights.doorNear(lv, home, 12);
        // Outside the door nearest home within 12 blocks; without a door, 3 blocks in +X from the
        // centre.
        BlockPos mid = door != null ? Nights.outside(lv, door, Story.mama(s, o, center))
                : Story.ground(lv, center.x + 3, center.z);
        if (mid != null) {
            Vec3 m = Vec3.atBottomCenterOf(mid);
            Gore.pool(s, lv, m, 1.3f, GORE_LONG);
            Gore.ribs(lv, m.add(0.35, 0, 0.1), 30, GORE_LONG);
            Gore.bone(s, lv, m.add(-0.3, 0, -0.2), GORE_LONG);
            Gore.bone(s, lv, m.add(0.05, 0, 0.4), GORE_LONG);
            // The collar appears only if a dog_taken place was recorded; otherwise a skull.
            if (o.place("dog_taken") != null)
                Gore.item(s, lv, m.add(0, 0.05, 0), "weraisedamonster:dog_collar", 0.6f, 0, 90, GORE_LONG);
            else Gore.skull(lv, m.add(-0.1, 0, -0.1), true, 20, GORE_LONG);
            // The centre piece position is kept for the spoken line in the done branch.
            o.place(CIRCLE_AT, mid);
        }
        Story.probe("scare_circle", "carcasses=" + placed);
    }

    /** Places the ring piece by piece, each only while unseen. Bits 0-7 of the
     *  mask are the carcasses, bit 8 the centre piece; done when all are placed
     *  or after {@link #CIRCLE_MAX_SECONDS}. */
    static void circleBehind(MinecraftServer s, StorySession o, long t, ServerLevel lv, BlockPos home, Vec3 center) {
        // The first call waits for the beat, then starts the clock and clears the mask.
        if (!o.has(CIRCLE_ON)) {
            if (!Beats.ready(s, o, t, Beat.CIRCLE)) return;
            o.once(CIRCLE_ON);
            o.setTimer(CIRCLE_SINCE, t);
            o.setTimer(CIRCLE_MASK, 0);
            Beats.began(o, Beat.CIRCLE, t);
            Story.probe("scare_circle", "start");
        }
        String[] kinds = {"sheep", "pig", "chicken", "sheep", "cow", "pig", "chicken", "sheep"};
        // An unset mask reads as 0.
        int mask = (int) Math.max(0, o.timer(CIRCLE_MASK));
        List<ServerPlayer> watchers = Story.watchers(s);
        for (int i = 0; i < kinds.length; i++) {
            if ((mask & 1 << i) != 0) continue;
            double ang = i * Math.PI * 2 / kinds.length;
            // i*37%10 gives 0, 7, 4, 1, 8, 5, 2, 9 for i = 0 to 7, so radii range from 7.0 to 7.9
            // and stay the same on every retry.
            double dist = 7 + (i * 37 % 10) / 10.0; // ring radius, stable per index
            BlockPos g = Story.ground(lv, center.x + Math.cos(ang) * dist, center.z + Math.sin(ang) * dist);
            // An unusable spot is marked placed without a carcass so it cannot hold up completion.
            if (!lv.isLoaded(g) || !lv.canSeeSky(g) || !lv.getFluidState(g.below()).isEmpty()) { mask |= 1 << i; continue; }
            Vec3 at = Vec3.atBottomCenterOf(g);
            // A piece still seen within 1.2 blocks is left for a later call.
            if (!Sight.unseen(watchers, new AABB(at, at).inflate(1.2, 1.2, 1.2))) continue;
            Gore.carcass(s, lv, at, kinds[i], (float) Story.yawTo(at.x, at.z, center.x, center.z), GORE_LONG);
            for (double d = 1.4; d < dist - 2; d += 1.2) {
                Vec3 tp = at.add((center.x - at.x) / dist * d, 0, (center.z - at.z) / dist * d);
                BlockPos sq = Story.ground(lv, tp.x, tp.z);
                // Each trail splat is checked on its own; seen ones are skipped and not retried.
                if (lv.canSeeSky(sq) && Sight.unseen(watchers, new AABB(tp, tp).inflate(0.6)))
                    Gore.splat(lv, Vec3.atBottomCenterOf(sq)
                            .add(tp.x - Math.floor(tp.x) - 0.5, 0, tp.z - Math.floor(tp.z) - 0.5), 0.7f, GORE_LONG);
            }
            mask |= 1 << i;
            Story.probe("scare_circle", "carcass " + i);
        }
        // Bit 8 is the centre piece, placed only while unseen within 1.5 blocks.
        if ((mask & 1 << 8) == 0) {
            BlockPos door = Nights.doorNear(lv, home, 12);
            BlockPos mid = door != null ? Nights.outside(lv, door, Story.mama(s, o, center))
                    : Story.ground(lv, center.x + 3, center.z);
            // No centre spot means the bit is set with nothing placed.
            if (mid == null) {
                mask |= 1 << 8;
            } else {
                Vec3 m = Vec3.atBottomCenterOf(mid);
                if (Sight.unseen(watchers, new AABB(m, m).inflate(1.5, 1.0, 1.5))) {
                    Gore.pool(s, lv, m, 1.3f, GORE_LONG);
                    Gore.ribs(lv, m.add(0.35, 0, 0.1), 30, GORE_LONG);
                    Gore.bone(s, lv, m.add(-0.3, 0, -0.2), GORE_LONG);
                    Gore.bone(s, lv, m.add(0.05, 0, 0.4), GORE_LONG);
                    if (o.place("dog_taken") != null)
                        Gore.item(s, lv, m.add(0, 0.05, 0), "weraisedamonster:dog_collar", 0.6f, 0, 90, GORE_LONG);
                    else Gore.skull(lv, m.add(-0.1, 0, -0.1), true, 20, GORE_LONG);
                    o.place(CIRCLE_AT, mid);
                    mask |= 1 << 8;
                }
            }
        }
        // The mask is saved before the end check so the next call resumes from it.
        o.setTimer(CIRCLE_MASK, mask);
        // 0x1FF is all nine bits. Otherwise the ring ends after CIRCLE_MAX_SECONDS with whatever
        // was placed, and the trace reports the carcass count and whether the centre piece was
        // placed.
        if (mask == 0x1FF || t - o.timer(CIRCLE_SINCE) > T(CIRCLE_MAX_SECONDS)) {
            o.flags.remove(CIRCLE_ON);
            o.once(CIRCLE_DONE);
            Story.probe("scare_circle", "carcasses=" + Integer.bitCount(mask & 0xFF) + " center=" + ((mask & 0x100) != 0));
        }
    }

    /** A side of the pit with two blocks of air, south if none. */
    static Direction pitAlong(ServerLevel lv, BlockPos hole) {
        // Takes the first horizontal side of the hole where that block and the one above it are
        // air.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos q = hole.relative(d);
            if (lv.getBlockState(q).isAir() && lv.getBlockState(q.above()).isAir()) return d;
        }
        return Direction.SOUTH;
    }

    // ----- S4: the grave -------------------------------------------------

    static void grave(MinecraftServer s, StorySession o, long t, PodkidyshEntity c) {
        ServerLevel lv = (ServerLevel) c.level();
        if (o.has(GRAVE_ON)) {
            long age = t - o.timer(GRAVE_SINCE);
            BlockPos floor = o.place(GRAVE_PIT);
            // held on the pit floor while it has no physics
            if (c.noPhysics && floor != null) {
                c.setDeltaMovement(Vec3.ZERO);
                // Pins the creature to the pit floor height each tick, since gravity and collision
                // are off.
                if (Math.abs(c.getY() - floor.getY()) > 0.01) c.setPos(c.getX(), floor.getY(), c.getZ());
            }
            // While digging, dirt flies behind it at ticks 8 and 23 of each 30-tick loop, twice
            // per loop, measured from the clip's start.
            if ("dig".equals(c.action())) {
                long phase = (lv.getGameTime() - c.actionStartTick()) % 30;
                if (phase == 8 || phase == 23) {
                    Vec3 back = c.position().add(Vec3.directionFromRotation(0f, c.yBodyRot).scale(-0.7))
                            .add(0, 0.5, 0);
                    BlockState dirt = Blocks.DIRT.defaultBlockState();
                    lv.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, dirt), back.x, back.y, back.z,
                            16, 0.25, 0.2, 0.25, 0.15);
                    lv.playSound(null, back.x, back.y, back.z, dirt.getSoundType().getBreakSound(),
                            SoundSource.HOSTILE, 1.0f, 0.8f);
                }
                boolean near = false;
                // The near check runs every tick while digging; switching to gnaw_bone leaves the
                // dig clip, so the drop into the pit happens once.
                for (ServerPlayer w : Story.onlineParents(s, o)) {
                    if (w.level() == lv && w.distanceTo(c) < GNAW_NEAR) {
                        near = true;
                        break;
                    }
                }
                // a parent coming close finds it down in the pit gnawing a bone
                if (near) {
                    BlockPos hole = o.place(GRAVE_PIT);
                    if (hole != null) {
                        // The side was stored as text by atGraves. An unknown name gives null and
                        // no half-block offset.
                        Direction along = Direction.byName(o.texts.getOrDefault(GRAVE_PIT, "south"));
                        Vec3 pit = Vec3.atBottomCenterOf(hole)
                                .add(along == null ? 0 : along.getStepX() * 0.5, 0,
                                        along == null ? 0 : along.getStepZ() * 0.5);
                        c.noPhysics = true;
                        c.setNoGravity(true);
                        c.setDeltaMovement(Vec3.ZERO);
                        c.teleportTo(pit.x, hole.getY(), pit.z);
                    }
                    c.setAttached("bones_femur");
                    c.playAction("gnaw_bone", true);
                    Story.probe("scare_grave", "gnaw");
                }
            } else if (t % 20 == 0) {
                Gore.drip(lv, Care.mouth(c));
                ModSounds.at(lv, Care.mouth(c), age % 60 < 20 ? ModSounds.CRUNCH : ModSounds.CHEW, 0.9f, 0.8f);
            }
            // Caught means a parent within 9 blocks sees the creature at 60 percent of its height.
            if (!o.has(GRAVE_CAUGHT)) {
                for (ServerPlayer w : Story.onlineParents(s, o)) {
                    if (w.level() != lv || w.distanceTo(c) >= 9
                            || !Sight.sees(w, c.position().add(0, c.getBbHeight() * 0.6, 0))) continue;
                    o.once(GRAVE_CAUGHT);
                    // GRAVE_SINCE restarts so the 90-tick end counts from the catch.
                    o.setTimer(GRAVE_SINCE, t);
                    c.lookAt(EntityAnchorArgument.Anchor.EYES, w.getEyePosition());
                    c.setAttached("bones_femur");
                    c.playAction("caught_look", false);
                    Participant part = o.participant(w.getUUID());
                    // The line follows 24 ticks after the caught look, if the creature still
                    // lives.
                    Scheduler.after(s, 24, () -> {
                        if (c.isAlive()) Fx.say(c, "s4_grave", part);
                    });
                    Story.probe("scare_grave", "caught by " + w.getGameProfile().name());
                    break;
                }
                // nobody came: it brings the bone to them instead
                if (!o.has(GRAVE_CAUGHT) && age > Math.max(T(GRAVE_WAIT_SECONDS), 1800)) startBring(s, o, t, c);
                return;
            }
            // Ends 90 ticks after the catch, with no mother passed, so no teleport behind anyone.
            if (age > 90) endGrave(s, o, c, null, "caught");
            return;
        }
        if (o.timer(OMEN_STEP) > 0) {
            omen(s, o, t, c);
            return;
        }
        if (o.timer(BRING_STEP) > 0) {
            bring(s, o, t, c);
            return;
        }
        // Start checks once a second: the family scene done, daytime, no sleep window, not
        // carrying a player, and the creature free.
        if (t % 20 != 0 || o.has(GRAVE_DONE) || !o.has("s4_family_done") || !StoryTime.isDay(lv)
                || SleepWindow.active(o) || CarryPlayer.active(o) || !Scares.free(s, o, c, t)) return;
        BlockPos g1 = o.place("station_grave_1");
        // Without the first grave the scene is marked done and its beat closed, so it is never
        // tried again.
        if (g1 == null) {
            o.once(GRAVE_DONE);
            Beats.markDone(o, Beat.GRAVE, "no graves");
            Story.probe("scare_grave", "no graves");
            return;
        }
        ServerPlayer witness = null;
        // The witness is the first parent within OMEN_NEAR who sees the creature and is outside
        // the house.
        for (ServerPlayer p : Story.onlineParents(s, o)) {
            if (p.level() == lv && p.distanceTo(c) < OMEN_NEAR
                    && Sight.sees(p, c.position().add(0, c.getBbHeight() * 0.6, 0)) && !House.inside(s, p)) {
                witness = p;
                break;
            }
        }
        if (witness == null || !Beats.ready(s, o, t, Beat.GRAVE)) return;
        o.once(GRAVE_DONE);
        Beats.began(o, Beat.GRAVE, t);
        o.ref(GRAVE_WITNESS, witness.getUUID());
        // Step 1 of the omen: sniff. OMEN_AT holds the step's start tick.
        o.setTimer(OMEN_STEP, 1);
        o.setTimer(OMEN_AT, t);
        // Held in place for 2400 ticks while it faces the first grave.
        c.hold(OWNER, PodkidyshEntity.Mode.STAY, lv.getGameTime() + 2400L);
        c.getNavigation().stop();
        Scares.face(c, (float) Story.yawTo(c.getX(), c.getZ(), g1.getX() + 0.5, g1.getZ() + 0.5));
        Care.oneShot(s, c, "sniff", null);
        ModSounds.at(lv, Care.mouth(c), ModSounds.SNIFF, 1.2f, 0.7f);
        Tension.sceneStarted(o, t);
        Story.probe("scare_grave",
                "omen sniff toward " + g1.toShortString() + " witness " + witness.getGameProfile().name());
    }

    /** The lead-up before the graves: sniff, vomit, stare at the witness, then
     *  run to the grave leaving prints. */
    static void omen(MinecraftServer s, StorySession o, long t, PodkidyshEntity c) {
        // Each step runs from its own start tick in OMEN_AT; reaching a step's length sets the
        // next step and resets that tick.
        ServerLevel lv = (ServerLevel) c.level();
        long step = o.timer(OMEN_STEP);
        long age = t - o.timer(OMEN_AT);
        ServerPlayer w = Story.player(s, o.ref(GRAVE_WITNESS));
        BlockPos g1 = o.place("station_grave_1");
        // If the grave place is gone, the omen is dropped and the creature released.
        if (g1 == null) {
            o.clearTimer(OMEN_STEP);
            c.releaseOrFollow(OWNER, o.favorite);
            return;
        }
        if (step == 1) {
            // Sniffing lasts 40 ticks.
            if (age >= 40) {
                o.setTimer(OMEN_STEP, 2);
                o.setTimer(OMEN_AT, t);
                // without its own clip the dig animation stands in
                boolean own = Care.hasClip(c, VOMIT);
                // The fallback dig clip is played looping; the own vomit clip plays once.
                c.playAction(own ? VOMIT : "dig", !own);
                ModSounds.at(lv, Care.mouth(c), ModSounds.GULP, 1.3f, 0.5f);
                Story.probe("scare_grave", "omen vomit clip=" + c.action());
            }
            return;
        }
        if (step == 2) {
            Vec3 m = Care.mouth(c);
            boolean own = VOMIT.equals(c.action());
            Vec3 fwd = Vec3.directionFromRotation(0f, c.getYRot());
            // The pool goes 0.8 ahead of the feet with the own clip, or under the mouth with the
            // fallback, just above the ground.
            Vec3 ground = own ? c.position().add(fwd.scale(VOMIT_POOL_AHEAD)).add(0, 0.02, 0)
                    : new Vec3(m.x, c.getY() + 0.02, m.z);
            long start = Math.round(VOMIT_START * 20);
            // Own clip: effects from tick 16 to 43. Fallback: from 16 to 60.
            long end = own ? Math.round(VOMIT_END * 20) : VOMIT_TICKS;
            // Between start and end, every 4 ticks there is a burst and a drip, and every 12 ticks
            // a gulp.
            if (age >= start && age < end && age % 4 == 0) {
                Gore.burst(lv, m, 10);
                Gore.drip(lv, m);
                if (age % 12 == 0)
                    ModSounds.at(lv, m, ModSounds.GULP, 1.1f, 0.45f + StoryDirector.RND.nextFloat() * 0.1f);
            }
            // A small pool at start+8 (tick 24) and a larger one at end-6 (37 or 54).
            if (age == start + 8) Gore.pool(s, lv, ground, 0.7f, GORE_LONG);
            if (age == end - 6) Gore.pool(s, lv, ground, 1.4f, GORE_LONG);
            // Stare begins at tick 60 with the own clip or 64 with the fallback, facing the
            // witness if present.
            if (age >= (own ? 60 : 64)) {
                o.setTimer(OMEN_STEP, 3);
                o.setTimer(OMEN_AT, t);
                c.clearAction();
                if (w != null) {
                    c.lookAt(EntityAnchorArgument.Anchor.EYES, w.getEyePosition());
                    Scares.face(c, (float) Story.yawTo(c.getX(), c.getZ(), w.getX(), w.getZ()));
                }
                c.playAction("stare", true);
            }
            return;
        }
        if (step == 3) {
            // Stares for 24 ticks, then runs at speed 1.6 toward the block above the grave, with a
            // 3600-tick limit on the path.
            if (age >= 24) {
                o.setTimer(OMEN_STEP, 4);
                o.setTimer(OMEN_AT, t);
                o.clearTimer(RUN_TOTAL);
                c.clearAction();
                // The run starts with the current block as the last print position.
                o.place(RUN_LAST, c.blockPosition());
                c.goTo(OWNER, Vec3.atBottomCenterOf(g1.above()), 1.6, x -> {}, lv.getGameTime() + 3600L);
                ModSounds.at(lv, c.position(), ModSounds.STEP_HEAVY, 1.4f, 0.8f);
                Story.probe("scare_grave", "omen run");
            }
            return;
        }
        // footprints along the run: every 2 blocks for the first 40, then every 4
        BlockPos last = o.place(RUN_LAST);
        if (last != null) {
            // Block distance since the last print. Gaps are 2 blocks until the run total reaches
            // 40, then 4; the total grows by each rounded gap.
            double moved = Math.sqrt(c.blockPosition().distSqr(last));
            double gap = totalRun(o) < 40 ? 2.0 : 4.0;
            if (moved >= gap) {
                BlockPos g = Story.ground(lv, c.getX(), c.getZ());
                Gore.footprint(lv, Vec3.atBottomCenterOf(g), c.yBodyRot, 0.6f, GORE_LONG);
                o.place(RUN_LAST, c.blockPosition());
                o.setTimer(RUN_TOTAL, totalRun(o) + Math.round(moved));
            }
        }
        // Far is true when the witness is gone, on another level or beyond RUN_FAR.
        boolean far = w == null || w.level() != lv || w.distanceTo(c) > RUN_FAR;
        boolean there = c.position().distanceTo(Vec3.atCenterOf(g1)) < 4.0;
        // The run ends at the grave within 4 blocks, or when far and unseen, or after 2400 ticks.
        // trail then covers the rest of the line to the grave and atGraves places the creature at
        // the pit.
        if (there || far && Sight.unseen(Story.watchers(s), c.getBoundingBox()) || age > 2400) {
            trail(s, lv, c.blockPosition(), g1);
            o.clearTimer(OMEN_STEP);
            o.clearTimer(RUN_TOTAL);
            o.places.remove(RUN_LAST);
            atGraves(s, o, t, c, lv, g1);
        }
    }

    /**
     * An unset total reads as 0.
     */
    static long totalRun(StorySession o) {
        return Math.max(0, o.timer(RUN_TOTAL));
    }

    /** Opens the graves and sets the creature digging at the edge of the pit. */
    static void atGraves(MinecraftServer s, StorySession o, long t, PodkidyshEntity c, ServerLevel lv, BlockPos g1) {
        BlockPos g0 = o.place("station_grave_0");
        BlockPos g2 = o.place("station_grave_2");
        lv.setChunkForced(g1.getX() >> 4, g1.getZ() >> 4, true);
        o.once(GRAVE_FORCED);
        for (BlockPos g : new BlockPos[]{g0, g1, g2})
            if (g != null) dig(s, lv, g);
        BlockPos hole = g1.below();
        Direction along = pitAlong(lv, hole);
        Vec3 pit = Vec3.atBottomCenterOf(hole).add(along.getStepX() * 0.5, 0, along.getStepZ() * 0.5);
        o.place(GRAVE_PIT, hole);
        o.texts.put(GRAVE_PIT, along.getSerializedName());
        Vec3 stand = new Vec3(pit.x + along.getStepX() * 1.6, hole.getY() + 1, pit.z + along.getStepZ() * 1.6);
        c.hold(OWNER, PodkidyshEntity.Mode.STAY, lv.getGameTime() + 12000L);
        if (c.position().distanceTo(stand) > 1.5) c.teleportTo(stand.x, stand.y, stand.z);
        Scares.face(c, (float) Story.yawTo(stand.x, stand.z, pit.x, pit.z));
        c.setFlag(PodkidyshEntity.FLAG_BLOOD, true);
        c.playAction("dig", true);
        o.flags.remove(GRAVE_CAUGHT);
        o.once(GRAVE_ON);
        o.setTimer(GRAVE_SINCE, t);
        Story.probe("scare_grave", "at " + g1.toShortString());
    }

    /** Nobody caught it at the graves: it appears behind the witness (or the
     *  mother) and walks up with the bone. */
    static void startBring(MinecraftServer s, StorySession o, long t, PodkidyshEntity c) {
        ServerPlayer w = Story.player(s, o.ref(GRAVE_WITNESS));
        if (w == null || w.level() != c.level()) w = Story.mama(s, o, c.position());
        if (w != null && w.level() != c.level()) w = null;
        releaseGrave(s, o, c);
        if (w == null) {
            c.releaseOrFollow(OWNER, o.favorite);
            Story.probe("scare_grave", "end nobody came, nobody to bring to");
            return;
        }
        o.ref(GRAVE_WITNESS, w.getUUID());
        // Tries the first standing-spot search and then a second one with wider arguments.
        Vec3 spot = SiteFinder.standBehind(w.level(), w, c, 60, true);
        if (spot == null) spot = SiteFinder.standBehind(w.level(), w, c, 180, false);
        if (spot == null) {
            c.releaseOrFollow(OWNER, o.favorite);
            Story.probe("scare_grave", "end nobody came, no spot");
            return;
        }
        // start 9 blocks out on the same side, unless that is seen
        Vec3 back = spot.subtract(w.position()).multiply(1, 0, 1);
        Vec3 from = back.lengthSqr() < 0.0001 ? spot : w.position().add(back.normalize().scale(9));
        BlockPos g = Story.ground(w.level(), from.x, from.z);
        Vec3 start = Vec3.atBottomCenterOf(g);
        if (!Sight.unseen(Story.watchers(s), c.getDimensions(c.getPose()).makeBoundingBox(start))) start = spot;
        c.teleportTo(start.x, start.y, start.z);
        c.setAttached("bones_femur");
        // Holds for 1200 ticks and walks at 0.9 with an 800-tick path limit, carrying the femur.
        c.hold(OWNER, PodkidyshEntity.Mode.STAY, ((ServerLevel) c.level()).getGameTime() + 1200L);
        c.goTo(OWNER, w.position(), 0.9, x -> {}, ((ServerLevel) c.level()).getGameTime() + 800L);
        c.playAction("carry_walk", true);
        o.setTimer(BRING_STEP, 1);
        o.setTimer(BRING_AT, t);
        Story.probe("scare_grave", "bring the bone to " + w.getGameProfile().name());
    }

    static void bring(MinecraftServer s, StorySession o, long t, PodkidyshEntity c) {
        ServerLevel lv = (ServerLevel) c.level();
        ServerPlayer w = Story.player(s, o.ref(GRAVE_WITNESS));
        long age = t - o.timer(BRING_AT);
        // Step 1: keeps walking, re-pathing once a second, while more than 2.2 blocks away and
        // under 400 ticks. Then it stops, faces the target and starts the put-down.
        if (o.timer(BRING_STEP) == 1) {
            if (w != null && w.level() == lv && c.distanceTo(w) > 2.2 && age < 400) {
                if (t % 20 == 0) c.goTo(OWNER, w.position(), 0.9, x -> {}, lv.getGameTime() + 800L);
                return;
            }
            c.getNavigation().stop();
            c.hold(OWNER, PodkidyshEntity.Mode.STAY, lv.getGameTime() + 600L);
            if (w != null) {
                Scares.face(c, (float) Story.yawTo(c.getX(), c.getZ(), w.getX(), w.getZ()));
                c.lookAt(EntityAnchorArgument.Anchor.EYES, w.getEyePosition());
            }
            long put = Care.oneShot(s, c, "put_down", null);
            o.setTimer(BRING_STEP, 2);
            // The drop happens at half the value oneShot returned, counted from now.
            o.setTimer(BRING_AT, t + put / 2);
            return;
        }
        if (o.timer(BRING_STEP) == 2 && t >= o.timer(BRING_AT)) {
            // The bone lands 0.7 blocks from the target toward the creature, or at the creature
            // when no target is on this level.
            Vec3 at = w != null && w.level() == lv
                    ? w.position().add(c.position().subtract(w.position()).multiply(1, 0, 1).normalize().scale(0.7))
                    : c.position();
            Gore.bone(s, lv, at, GORE_LONG);
            c.setAttached("");
            o.setTimer(BRING_STEP, 3);
            o.setTimer(BRING_AT, t);
            if (w != null) Fx.say(c, "s4_grave_bone", o.participant(w.getUUID()));
            Story.probe("scare_grave", "bone at the feet of " + (w == null ? "-" : w.getGameProfile().name()));
            return;
        }
        // Step 3 waits 50 ticks after the drop, then releases the creature.
        if (o.timer(BRING_STEP) == 3 && t - o.timer(BRING_AT) >= 50) {
            o.clearTimer(BRING_STEP);
            c.clearAction();
            c.releaseOrFollow(OWNER, o.favorite);
            Story.probe("scare_grave", "end nobody came, brought the bone");
        }
    }

    /**
     * The same resets as endGrave but without the bone drop, teleport, release or trace; the
     * caller decides what follows.
     */
    static void releaseGrave(MinecraftServer s, StorySession o, PodkidyshEntity c) {
        o.flags.remove(GRAVE_ON);
        c.setCarried(ItemStack.EMPTY);
        c.setAttached("");
        c.noPhysics = false;
        c.setNoGravity(false);
        c.clearAction();
        unforce(s, o);
    }

    static void unforce(MinecraftServer s, StorySession o) {
        BlockPos g1 = o.place("station_grave_1");
        // The flag removal returns true only when the flag was set, so the chunk is unforced at
        // most once per forcing.
        if (o.flags.remove(GRAVE_FORCED) && g1 != null)
            Story.level(s).setChunkForced(g1.getX() >> 4, g1.getZ() >> 4, false);
    }

    /** Digs a grave open: removes the slab cover and the dirt under it, knocks
     *  the sign over and scatters dirt, bones and a pool around. */
    static void dig(MinecraftServer s, ServerLevel lv, BlockPos top) {
        // In the 3x3 around the grave top, each mud brick slab is removed, along with coarse dirt,
        // podzol or rooted dirt directly under it.
        for (BlockPos q : BlockPos.betweenClosed(top.offset(-1, 0, -1), top.offset(1, 0, 1))) {
            if (!lv.getBlockState(q).is(Blocks.MUD_BRICK_SLAB)) continue;
            lv.setBlock(q, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            BlockPos below = q.below();
            if (lv.getBlockState(below).is(Blocks.COARSE_DIRT) || lv.getBlockState(below).is(Blocks.PODZOL)
                    || lv.getBlockState(below).is(Blocks.ROOTED_DIRT))
                lv.setBlock(below, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        // Standing signs in a 5x5 area from the top's level up two blocks are removed and left as
        // a lying sign prop with random yaw.
        for (BlockPos q : BlockPos.betweenClosed(top.offset(-2, 0, -2), top.offset(2, 2, 2))) {
            if (lv.getBlockState(q).getBlock() instanceof StandingSignBlock) {
                lv.setBlock(q, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                Gore.item(s, lv, Vec3.atBottomCenterOf(q.below()).add(0.6, 0.02, 0), "minecraft:spruce_sign",
                        0.7f, StoryDirector.RND.nextFloat() * 360f, 90, GORE_LONG);
            }
        }
        Vec3 base = Vec3.atBottomCenterOf(top);
        Gore.dirt(lv, base.add(1.1, 0, 0.3), GORE_LONG);
        Gore.dirt(lv, base.add(-0.9, 0, -0.7), GORE_LONG);
        Gore.bone(s, lv, base.add(-0.9, 0, 0.4), GORE_LONG);
        Gore.bone(s, lv, base.add(0.8, 0, -0.6), GORE_LONG);
        // The pool sits near the bottom of the block below the top, in the opened hole.
        Gore.pool(s, lv, base.add(0, -0.98, 0), 0.7f, GORE_LONG);
    }

    /** Dirt, prints and splats every 4 blocks on the straight line between two
     *  points, at most 40. */
    static void trail(MinecraftServer s, ServerLevel lv, BlockPos from, BlockPos to) {
        // Starts 6 blocks from the start, steps every 4 and stops 3 blocks short, with at most 40
        // points. For a 30-block line the points are at 6, 10, 14, 18, 22 and 26, giving dirt,
        // print, splat, dirt, print, splat.
        if (from == null || to == null) return;
        Vec3 a = Story.center(from);
        Vec3 b = Story.center(to);
        double len = a.distanceTo(b);
        int n = 0;
        for (double d = 6; d < len - 3 && n < 40; d += 4, n++) {
            Vec3 q = a.add(b.subtract(a).scale(d / len));
            BlockPos g = Story.ground(lv, q.x, q.z);
            // Unloaded or roofed points are skipped, but they still advance the dirt, print, splat
            // order.
            if (!lv.isLoaded(g) || !lv.canSeeSky(g)) continue;
            Vec3 v = Vec3.atBottomCenterOf(g);
            float toward = (float) Story.yawTo(a.x, a.z, b.x, b.z);
            if (n % 3 == 0) Gore.dirt(lv, v, GORE_LONG);
            else if (n % 3 == 1) Gore.footprint(lv, v, toward, 0.55f, GORE_LONG);
            else Gore.splat(lv, v, 0.5f, GORE_LONG);
        }
    }

    /**
     * A held femur is dropped as a bone prop at the creature's feet. A mother on the same level
     * gets the creature teleported behind her before release.
     */
    static void endGrave(MinecraftServer s, StorySession o, PodkidyshEntity c, ServerPlayer mama, String why) {
        o.flags.remove(GRAVE_ON);
        c.setCarried(ItemStack.EMPTY);
        if ("bones_femur".equals(c.attached())) Gore.bone(s, (ServerLevel) c.level(), c.position(), GORE_LONG);
        c.setAttached("");
        c.noPhysics = false;
        c.setNoGravity(false);
        c.clearAction();
        unforce(s, o);
        if (mama != null && mama.level() == c.level()) behind(s, c, mama);
        c.releaseOrFollow(OWNER, o.favorite);
        Story.probe("scare_grave", "end " + why);
    }

    // ----- S4: measured from behind --------------------------------------

    /** A parent standing still gets the creature right behind them with its
     *  jaws open; moving or turning around breaks it. Once per parent. */
    static void measure(MinecraftServer s, StorySession o, long t, PodkidyshEntity c) {
        ServerLevel lv = (ServerLevel) c.level();
        if (o.has(MEASURE_ON)) {
            ServerPlayer w = Story.player(s, o.ref(MEASURE_WITNESS));
            long age = t - o.timer(MEASURE_SINCE);
            // Broken when the witness is gone or on another level, has moved or turned since the
            // scene began, or sees the creature's head height. The 2-tick slack allows for the
            // still clock being sampled every 10 ticks.
            boolean broke = w == null || w.level() != lv || stillFor(w, t) < age - 2
                    || Sight.sees(w, c.position().add(0, c.getBbHeight() * 0.8, 0));
            // The jaws overlay is cleared either way; the whispered line comes only when the full
            // 60 ticks pass unbroken.
            if (broke || age >= 60) {
                if (w != null) {
                    Fx.screen(List.of(w), "jaws_clear", 0f, 0f);
                    if (!broke) Fx.sayEar(c, "s4_measure", o.participant(w.getUUID()), w);
                }
                o.flags.remove(MEASURE_ON);
                c.setFlag(PodkidyshEntity.FLAG_FACE, false);
                c.clearAction();
                c.releaseOrFollow(OWNER, o.favorite);
                Story.probe("scare_measure", broke ? "broke" : "done");
            }
            return;
        }
        // The first measure needs its beat; later ones only need a free beat slot.
        boolean first = !Beats.done(o).contains(Beat.MEASURE);
        if (t % 20 != 0 || !Scares.free(s, o, c, t) || SleepWindow.active(o)
                || !(first ? Beats.ready(s, o, t, Beat.MEASURE) : Beats.free(s, o, t))) return;
        for (ServerPlayer w : Story.onlineParents(s, o)) {
            // Once per parent, and the parent must be still for at least 120 ticks, awake, on this
            // level and outside the house.
            if (o.has(MEASURE + w.getUUID()) || w.level() != lv
                    || stillFor(w, t) < 20L * MEASURE_STILL_SECONDS || w.isSleeping() || House.inside(s, w)) continue;
            // Reversed horizontal look; a straight up or down look falls back to +Z.
            Vec3 back = w.getLookAngle().multiply(-1, 0, -1);
            back = back.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : back.normalize();
            Vec3 at = w.position().add(back.scale(MEASURE_BEHIND));
            AABB box = c.getDimensions(c.getPose()).makeBoundingBox(at);
            // The spot must fit the creature, be out of the player's own view and be unseen by
            // every other watcher.
            if (!lv.noCollision(c, box) || Sight.sees(w, at.add(0, c.getBbHeight() * 0.6, 0))
                    || !Sight.unseen(Story.watchers(s).stream().filter(q -> q != w).toList(), box)) continue;
            o.once(MEASURE + w.getUUID());
            o.once(MEASURE_ON);
            if (first) Beats.began(o, Beat.MEASURE, t);
            o.setTimer(MEASURE_SINCE, t);
            o.ref(MEASURE_WITNESS, w.getUUID());
            c.hold(OWNER, PodkidyshEntity.Mode.STAY);
            c.teleportTo(at.x, at.y, at.z);
            // faces the same way as the player
            Scares.face(c, (float) Math.toDegrees(Math.atan2(back.x, -back.z)));
            c.setFlag(PodkidyshEntity.FLAG_FACE, true);
            // Besides the clip, the player gets a breath sound and the jaws overlay.
            c.playAction("mouth_measure", false);
            ModSounds.to(w, ModSounds.BREATH, 1.4f, 0.7f);
            Fx.screen(List.of(w), "jaws", 2.6f, 1.0f);
            Tension.sceneStarted(o, t);
            Story.probe("scare_measure", "behind " + w.getGameProfile().name());
            return;
        }
    }

    // ----- stillness -----------------------------------------------------

    /** Every 10 ticks: restarts a player's still clock when they moved more than
     *  0.3 blocks or turned more than 30 degrees. */
    static void trackStill(MinecraftServer s, StorySession o, long t) {
        if (t % 10 != 0) return;
        for (ServerPlayer p : Story.online(s, o)) {
            Vec3 at = STILL_AT.get(p.getUUID());
            Float yaw = STILL_YAW.get(p.getUUID());
            if (at != null && at.distanceTo(p.position()) <= 0.3 && yaw != null
                    && Math.abs(Mth.wrapDegrees(p.getYRot() - yaw)) <= 30f) continue;
            STILL_AT.put(p.getUUID(), p.position());
            STILL_YAW.put(p.getUUID(), p.getYRot());
            STILL_SINCE.put(p.getUUID(), t);
        }
    }

    /** Ticks the player has stood still, 0 if unknown. */
    static long stillFor(ServerPlayer p, long t) {
        // Counted from the stored start, so the result changes in 10-tick steps. Still since tick
        // 1000 and asked at 1130 gives 130.
        Long since = STILL_SINCE.get(p.getUUID());
        return since == null ? 0 : t - since;
    }
}
