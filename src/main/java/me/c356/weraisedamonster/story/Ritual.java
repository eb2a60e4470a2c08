package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.block.CharredSkullBlock;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.FxEntity;
import me.c356.weraisedamonster.entity.GlbPropEntity;
import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.registry.ModRegistries;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The fire pit ritual: the creature is called to the prepared pit, walks into it and waits while the
 * caller lights it. Once lit, a fixed score (see {@link #timeline()}) plays out: the corner campfires
 * catch, the molts burn, he struggles and burns, collapses and dissolves, the hot tag drops and cools
 * into an item, and the night is fast-forwarded to dawn.
 */
public final class Ritual {
  private Ritual() {}

  // ──────────── Session keys ────────────
  static final String CALLER = "ritual_caller";
  /** Index of the next due step of {@link #timeline()}. */
  static final String STEP = "ritual_step";
  /** Molt mask carried over from the trap when the pit is lit. */
  static final String MOLTS = "ritual_molts";
  static final String NEXT_STOMP = "ritual_next_stomp";
  /** Deadline for lighting the pit once he stands in it. */
  static final String READY_UNTIL = "ritual_ready_until";
  static final String WRITHE_AT = "ritual_writhe_at";
  static final String DAWN_LEFT = "ritual_dawn_left";
  static final String DAWN_STEP = "ritual_dawn_step";
  static final String CHICK_TAG = "weraisedamonster_ritual_chick";
  static final String TAG_TAG = "weraisedamonster_ritual_tag";
  static final String REMAINS_TAG = "weraisedamonster_ritual_remains";
  /** Sky tints: red while burning, dimmer ember after the burn-out. */
  public static final int SKY_RED = 1442787344;
  static final int SKY_EMBER = 687812624;

  // ──────────── The call and the walk to the pit ────────────
  static final long STOMP_EVERY = 18L;
  static final double CALL_FAR = 16.0;
  static final double CALL_FROM_MIN = 14.0;
  static final double CALL_FROM_MAX = 16.0;
  static final double CALL_WIDE_MIN = 16.0;
  static final double CALL_WIDE_MAX = 24.0;
  static final double ARRIVE_SECONDS = 11.0;
  static final double BLOCKS_PER_SPEED = 2.26;
  static final String WALK_SPEED = "ritual_walk_speed";
  static final String WALK_JUMP_HELD = "ritual_walk_jump_held";
  static final String CALL_HIDDEN = "ritual_call_hidden";
  static final String CALL_HIDDEN_SINCE = "ritual_call_hidden_since";
  static final long CALL_HIDDEN_MAX = 1200L;
  static final double APPROACH_SPEED = 0.58;
  static final double STEER_RANGE = 5.0;
  static final double FINAL_DIST = 1.0;
  static final double SETTLED = 1.6;
  static final long SETTLE_AFTER = 40L;
  static final long WALK_MAX = 240L;
  static final long WALK_JUMP = 400L;
  static final String WALK_BEST = "ritual_walk_best";
  static final String WALK_PROGRESS_AT = "ritual_walk_progress_at";
  static final String WALK_STRAIGHT = "ritual_walk_straight";
  static final long STUCK_TICKS = 60L;
  static final double STRAIGHT_MAX = 8.0;
  static final int STRAIGHT_DROP = 3;
  static final long CALL_TIMEOUT = 1800L;
  static final double IMMUNE_RADIUS = 48.0;
  static final String SETTLED_FLAG = "ritual_settled";
  static final String WALK_MAX_FLAG = "ritual_walk_max";
  /** The moment he first stood inside the pit. */
  static final String READY_AT = "ritual_ready_at";

  // ──────────── The score (ticks from ignition) ────────────
  static final int FIRE_GAP = 6;
  static final int RING_CLOSED = 24;
  static final int RING_DENSE_END = 120;
  /**
   * These are paired by index with MOLT_BITS: step 5 + i burns bit MOLT_BITS[i].
   */
  static final int[] MOLT_AT = {30, 46, 62};
  static final int[] MOLT_BITS = {1, 2, 4};
  static final int VOICE_GAP = 36;
  static final int STRUGGLE_AT = 70;
  static final int SHRINK_AT = 250;
  static final int CHICK_AT = 380;
  static final int CHICK_END = 410;
  static final int CHICK_CLEAR_LEAD = 40;
  static final float CHICK_SCALE = 2.2F;
  static final double REMAINS_OFFSET = 0.7;
  static final int FALL_TICKS = 24;
  static final int AGONY_CYCLE = 140;
  static final int COLLAPSE_AT = 554;
  static final int DEATH_TICKS = 50;
  static final int DISSOLVE_AT = 604;
  static final int BURNT_AT = 684;
  static final int TAG_AT = 764;
  static final int TAG_LAND = 773;
  static final int ASH_END = 784;
  static final int DAWN_AFTER_COOL = 20;
  static final int DAWN_TICKS = 100;
  static final int SPIRAL_HELICES = 3;
  static final int SPIRAL_POINTS = 8;
  static final double SPIRAL_RISE = 0.125;
  static final double SPIRAL_SPIN = 0.01;
  static final float TAG_SCALE = 2.2F;
  static final int TAG_LIGHT = 11;
  static final double ASH_CLEAR = 1.5;
  /** Corner campfire offsets from the pit center, in ring order. */
  static final int[][] CORNERS = {{2, 2}, {-2, 2}, {-2, -2}, {2, -2}};
  static final double FX_RANGE = 128.0;
  static final double FX_NEAR = 32.0;
  static final String FX_TAG = "wram_ritual_fx";
  static final double TINT_RADIUS = 64.0;

  /** Step times in ticks from ignition; the index is the step handled by {@link #stepAt}. */
  public static int[] timeline() {
    // With tagCoolSeconds = 5: 764 + 100 = 864.
    int cool = (int) (TAG_AT + coolTicks());
    int dawn = cool + DAWN_AFTER_COOL;
    // The entries must never decrease: tickLit stops at the first step that is not due yet. The
    // indices are fixed elsewhere too: continuous reads at[22], at[23] and at[24], currentTint
    // reads [23], and stepAt treats every index past 23 as the final step. Inserting a step shifts
    // all of these. With tagCoolSeconds = 5 the tail is cool 864, dawn 884, end 984.
    return new int[]{
        0,
        FIRE_GAP,
        2 * FIRE_GAP,
        3 * FIRE_GAP, // 0-3 : corner campfires catch one by one
        RING_CLOSED, // 4     : ring closed
        MOLT_AT[0],
        MOLT_AT[1],
        MOLT_AT[2], // 5-7 : molts burn, sky turns red
        STRUGGLE_AT, // 8     : struggle, squeak
        STRUGGLE_AT + VOICE_GAP, // 9     : "s5_burn_mama"
        STRUGGLE_AT + 2 * VOICE_GAP, // 10    : scream
        STRUGGLE_AT + 3 * VOICE_GAP, // 11    : cuckoo
        186, // 12    : second cuckoo
        214, // 13    : "s5_burn"
        SHRINK_AT, // 14    : fall
        CHICK_AT, // 15    : the chick appears
        CHICK_END, // 16    : the chick is removed
        COLLAPSE_AT, // 17    : death clip, collapse
        DISSOLVE_AT, // 18    : dissolve
        BURNT_AT, // 19    : burnt out: remains, skull, fires out
        TAG_AT, // 20    : hot tag appears
        TAG_LAND, // 21    : tag lands
        cool, // 22    : tag cools into an item
        dawn, // 23    : dawn starts
        dawn + DAWN_TICKS // 24    : dawn, good ending
    };
  }

  /** Tag cooling time from the config, at least one second. */
  static long coolTicks() {
    // A tagCoolSeconds of zero or less still gives 20 ticks.
    return Math.max(20L, MonsterConfig.get().tagCoolSeconds * 20L);
  }

  // ──────────── The call ────────────

  /** Calls the creature to the prepared fire pit and switches the story to the ritual. */
  public static void call(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, ServerPlayer caller) {
    BlockPos center = s.trap;
    if (center == null) {
      return;
    }
    ServerLevel level = caller.level();
    s.place("ritual_center", center);
    s.ref(CALLER, caller.getUUID());
    s.flags.remove("ritual_ready");
    s.flags.remove("ritual_lit");
    s.flags.remove(SETTLED_FLAG);
    s.flags.remove(WALK_MAX_FLAG);
    s.flags.remove(WALK_JUMP_HELD);
    s.flags.remove(CALL_HIDDEN);
    s.flags.remove(WALK_STRAIGHT);
    for (String k : List.of(
        "ritual_t0", STEP, READY_UNTIL, READY_AT, WRITHE_AT, DAWN_LEFT, DAWN_STEP, WALK_SPEED, WALK_BEST,
        WALK_PROGRESS_AT, CALL_HIDDEN_SINCE)) {
      s.clearTimer(k);
    }
    Trap.end(s);
    StoryDirector.enter(server, s, StoryState.RITUAL, now);
    Vec3 mid = Story.center(center);
    Fx.silence(server, Hunt.near(level, mid, 64), mid.add(0, 1.5, 0), 60);
    boolean wasHidden = c.hasFlag(PodkidyshEntity.FLAG_HIDDEN);
    boolean unseenHere = Sight.unseen(level.players(), c.getBoundingBox());
    String from = "walks";
    // He is only moved when he is in the caller's level and more than CALL_FAR (16) blocks away
    // horizontally. The 14–16 ring is tried before the wider 16–24 ring.
    if (c.level() == level && Math.hypot(c.getX() - mid.x, c.getZ() - mid.z) > CALL_FAR) {
      if (wasHidden || unseenHere) { // far and out of sight: bring him closer unseen
        Vec3 spot = Hunt.unseenSpot(level, c, mid, CALL_FROM_MIN, CALL_FROM_MAX, c.position());
        if (spot == null) {
          spot = Hunt.unseenSpot(level, c, mid, CALL_WIDE_MIN, CALL_WIDE_MAX, c.position());
        }
        if (spot != null) {
          c.teleportTo(spot.x, spot.y, spot.z);
          c.getNavigation().stop();
          from = "unseen";
        } else {
          from = "far";
        }
      } else from = "seen";
    }
    // Walk speed is chosen so that he arrives in about ARRIVE_SECONDS.
    double dx = c.getX() - mid.x, dz = c.getZ() - mid.z;
    double dist = Math.hypot(dx, dz);
    // dist - 1.0 because he stops FINAL_DIST (1.0) short of the center.
    double speed = FinaleRules.approachSpeed(
        dist - 1.0, ARRIVE_SECONDS, BLOCKS_PER_SPEED, 0.58, 1.1);
    // Timers hold longs, so the speed is stored in thousandths: 0.85 becomes 850. walkSpeed
    // divides it back.
    s.setTimer(WALK_SPEED, Math.round(speed * 1000));
    c.clearAction();
    // This covers flag 4 still being set, no unseen jump having happened, and someone seeing him
    // here. He keeps hiding, and emerge brings him out later.
    if (wasHidden && !from.equals("unseen") && !unseenHere) {
      // Still hidden in plain view: stay hidden until he can emerge unseen.
      s.once(CALL_HIDDEN);
      s.setTimer(CALL_HIDDEN_SINCE, now);
      c.hold("ritual", PodkidyshEntity.Mode.HIDDEN);
      from = "hidden";
    } else {
      c.lookAt(EntityAnchorArgument.Anchor.EYES, caller.getEyePosition());
      // approachSpot depends on which side of the pit he stands, so it is computed after any
      // teleport.
      c.goTo("ritual", approachSpot(c, center), speed, ok -> {});
    }
    Fx.say(c, "s5_call", s.participant(caller.getUUID()));
    // The first stomp comes STOMP_EVERY (18) ticks after the call.
    s.setTimer(NEXT_STOMP, now + STOMP_EVERY);
    Story.probe("ritual_call",
        caller.getGameProfile().name() + String.format(Locale.ROOT, " d=%.1f", dist)
            + " from=" + from + String.format(Locale.ROOT, " speed=%.2f", speed));
    WeRaisedAMonsterMod.LOGGER.info("Story: {} calls him to the fire pit at {}",
        caller.getGameProfile().name(), center.toShortString());
  }

  /**
   * Brings the hidden creature back out once a second: to an unseen spot near the pit, after a while
   * behind the caller or anywhere unseen, or in place if nobody sees him. Then he walks to the pit.
   */
  static void emerge(StorySession s, long now, PodkidyshEntity c, BlockPos center, ServerPlayer caller) {
    // This runs once per second of game time.
    if (now % 20 != 0) {
      return;
    }
    ServerLevel level = (ServerLevel) c.level();
    Vec3 mid = Story.center(center);
    Vec3 spot = Hunt.unseenSpot(level, c, mid, CALL_FROM_MIN, CALL_WIDE_MAX, c.position());
    long sinceHidden = s.timer(CALL_HIDDEN_SINCE);
    // A negative timer means unset, so stale is false until CALL_HIDDEN_SINCE has been stored.
    // CALL_HIDDEN_MAX is 1200 ticks, or 60 seconds.
    boolean stale = sinceHidden >= 0 && now - sinceHidden > CALL_HIDDEN_MAX;
    boolean jumpedBehind = false;
    if (spot == null && stale) { // hidden too long: try behind the caller, then any unseen spot
      jumpedBehind = caller != null && Hunt.teleportBehind(level, c, caller, 12.0);
      if (!jumpedBehind) {
        spot = Hunt.unseenSpot(level, c, mid, 6.0, 40.0, c.position());
      }
    }
    // With no spot and no jump, he only emerges in place when no player sees his box. Otherwise
    // this is retried a second later.
    if (spot == null && !jumpedBehind && !Sight.unseen(level.players(), c.getBoundingBox())) {
      return;
    }
    s.clearTimer(CALL_HIDDEN_SINCE);
    if (spot != null) {
      c.teleportTo(spot.x, spot.y, spot.z);
    }
    s.flags.remove(CALL_HIDDEN);
    c.hold("ritual", PodkidyshEntity.Mode.STAY);
    if (caller != null) {
      c.lookAt(EntityAnchorArgument.Anchor.EYES, caller.getEyePosition());
    }
    c.goTo("ritual", approachSpot(c, center), walkSpeed(s), ok -> {});
    Story.probe("ritual_emerge",
        String.format(Locale.ROOT, "d=%.1f ", Math.hypot(c.getX() - mid.x, c.getZ() - mid.z))
            + (jumpedBehind ? "behind the caller" : (spot != null ? "unseen spot" : "unseen here")));
  }

  /** Walk speed stored by {@link #call} (in thousandths), or the default approach speed. */
  static double walkSpeed(StorySession s) {
    long v = s.timer(WALK_SPEED);
    return v > 0 ? v / 1000.0 : 0.58;
  }

  /** The point FINAL_DIST from the pit center on his side. */
  static Vec3 approachSpot(PodkidyshEntity c, BlockPos center) {
    Vec3 mid = Story.center(center);
    Vec3 d = c.position().subtract(mid).multiply(1, 0, 1);
    // Within 0.01 blocks of the center the direction is undefined, so +X is used.
    d = d.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : d.normalize();
    return mid.add(d.scale(FINAL_DIST));
  }

  /** Whether he stands inside the pit and within 3 blocks of its height. */
  static boolean inside(PodkidyshEntity c, BlockPos center) {
    return FinaleRules.inside(center.getX(), center.getZ(), c.getX(), c.getZ())
        && Math.abs(c.getY() - center.getY()) < 3.0;
  }

  // ──────────── Tick ────────────

  static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
    BlockPos center = s.place("ritual_center");
    if (center == null) {
      abort(server, s, now, c, "no fire pit");
      return;
    }
    // This check must stay ahead of the trap check below. ignite sets s.trap to null, so once the
    // pit is lit, `center.equals(s.trap)` would be false and the ritual would abort.
    if (s.has("ritual_lit")) {
      tickLit(server, s, now, c, center);
      return;
    }
    // Once a second: the pit must still be the ready trap.
    if (now % 20 == 0 && Molts.loaded(Story.level(server), center)
        && (!center.equals(s.trap) || !Trap.ready(server))) {
      abort(server, s, now, c, "fire pit broken");
      return;
    }
    // CALL_TIMEOUT is 1800 ticks, or 90 seconds, counted from entering the state. Once he is
    // ready, the READY_UNTIL deadline applies instead.
    if (!s.has("ritual_ready") && now - s.stateTick > CALL_TIMEOUT) {
      s.once("hunt_call_blocked");
      abort(server, s, now, c, "call timeout");
      return;
    }
    // The checks above still run without a creature, so a missing creature still ends in an abort.
    if (c == null) {
      if (s.has("ritual_ready") && s.due(READY_UNTIL, now)) {
        s.once("hunt_call_blocked");
        abort(server, s, now, c, "not lit in time");
      }
      return;
    }
    ServerLevel level = (ServerLevel) c.level();
    ServerPlayer caller = Story.player(server, s.ref(CALLER));
    Vec3 mid = Story.center(center);

    // First time inside the pit: it can be lit now, within a deadline.
    if (!s.has("ritual_ready") && inside(c, center)) {
      s.once("ritual_ready");
      s.setTimer(READY_AT, now);
      // The deadline is never shorter than 400 ticks.
      s.setTimer(READY_UNTIL, now + Math.max(400L, StoryDirector.T(60.0)));
      Story.probe("ritual_ready",
          String.format(Locale.ROOT, "dx=%.1f dz=%.1f ", c.getX() - mid.x, c.getZ() - mid.z)
              + "after=" + (now - s.stateTick));
    }
    if (!s.has(SETTLED_FLAG)) {
      approach(server, s, now, c, center, caller);
    } else {
      // Settled: stay put and keep looking at the caller.
      if (c.mode() != PodkidyshEntity.Mode.STAY) c.hold("ritual", PodkidyshEntity.Mode.STAY);
      if (caller != null && now % 10 == 0 && caller.level() == level) {
        c.getLookControl().setLookAt(caller, 30.0f, 30.0f);
      }
    }
    if (s.has("ritual_ready") && s.due(READY_UNTIL, now)) {
      s.once("hunt_call_blocked");
      abort(server, s, now, c, "not lit in time");
    }
  }

  /**
   * The walk to the pit: emerges first if hidden, stomps while moving, settles when close or after
   * standing in the pit a while, jumps unseen if the walk takes too long, and walks straight when the
   * path stops making progress near the pit.
   */
  static void approach(MinecraftServer server, StorySession s, long now, PodkidyshEntity c,
                       BlockPos center, ServerPlayer caller) {
    // He only emerges while both the call flag and flag 4 hold. Otherwise the call flag is dropped
    // and the walk goes on.
    if (s.has(CALL_HIDDEN) && c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) {
      emerge(s, now, c, center, caller);
      return;
    }
    s.flags.remove(CALL_HIDDEN);
    ServerLevel level = (ServerLevel) c.level();
    Vec3 mid = Story.center(center);
    Vec3 spot = approachSpot(c, center);
    double toMid = Math.hypot(c.getX() - mid.x, c.getZ() - mid.z);
    long walking = now - s.stateTick;
    // 0.0009 is 0.03 blocks per tick horizontally, squared.
    boolean moving = c.getDeltaMovement().horizontalDistanceSqr() > 0.0009;
    if (moving && now >= s.timer(NEXT_STOMP)) {
      stomp(level, c);
      s.setTimer(NEXT_STOMP, now + STOMP_EVERY);
    }
    // && binds tighter than ||. He settles within SETTLED (1.6 blocks) of the center, or
    // SETTLE_AFTER (40) ticks after first standing in the pit. READY_AT < 0 means it was never
    // set.
    boolean settle = toMid <= SETTLED
        || s.has("ritual_ready") && s.timer(READY_AT) >= 0 && now - s.timer(READY_AT) >= SETTLE_AFTER;
    // Walking too long: jump to the spot, but only if neither he nor the spot is seen.
    if (!settle && walking > WALK_JUMP && !inside(c, center)) {
      List<ServerPlayer> watchers = level.players();
      AABB dest = c.getDimensions(c.getPose())
          .makeBoundingBox(new Vec3(spot.x, center.getY(), spot.z));
      // Both his current box and the box at the destination must be unseen. Flag 4 replaces the
      // check on his current box.
      boolean safe = (c.hasFlag(PodkidyshEntity.FLAG_HIDDEN) || Sight.unseen(watchers, c.getBoundingBox()))
          && Sight.unseen(watchers, dest);
      if (safe) {
        c.teleportTo(spot.x, center.getY(), spot.z);
        Story.probe("ritual_walk_jump",
            String.format(Locale.ROOT, "d=%.1f", toMid));
        settle = true;
      } else if (s.once(WALK_JUMP_HELD)) {
        Story.probe("ritual_walk_jump_held", String.format(Locale.ROOT, "d=%.1f seen", toMid));
      }
    }
    if (settle) {
      s.once(SETTLED_FLAG);
      c.hold("ritual", PodkidyshEntity.Mode.STAY);
      c.playAction("stare", true);
      if (caller != null) {
        c.lookAt(EntityAnchorArgument.Anchor.EYES, caller.getEyePosition());
      }
      Story.probe("ritual_settled",
          String.format(Locale.ROOT, "d=%.1f ", Math.hypot(c.getX() - mid.x, c.getZ() - mid.z))
              + "after=" + walking);
      return;
    }
    // This only logs. The walk itself goes on unchanged.
    if (walking > WALK_MAX && s.once(WALK_MAX_FLAG)) {
      Story.probe("ritual_walk_max", String.format(Locale.ROOT, "d=%.1f", toMid));
    }
    // Progress tracking: no progress near the pit switches to a straight walk while it is safe.
    boolean straight = s.has(WALK_STRAIGHT);
    boolean safe = straightSafe(level, c, spot);
    // Straight mode measures straight to the center, and path mode measures along the path to the
    // spot. The two can't be compared, which is why WALK_BEST is cleared whenever the mode flips.
    double left = straight ? toMid : pathLeft(c, spot);
    long best = s.timer(WALK_BEST);
    // Distances are stored in hundredths. Progress means at least 50 hundredths, or half a block,
    // below the best so far. With best 1230 (12.3 blocks), left must drop under 11.8.
    if (best < 0 || Math.round(left * 100) < best - 50) { // progress: at least half a block closer
      s.setTimer(WALK_BEST, Math.round(left * 100));
      s.setTimer(WALK_PROGRESS_AT, now);
    }
    long still = now - s.timer(WALK_PROGRESS_AT);
    // He goes straight after STUCK_TICKS (60) without progress, within STRAIGHT_MAX (8) blocks of
    // the center, and only if the ground ahead is safe.
    if (!straight && still > STUCK_TICKS && toMid <= STRAIGHT_MAX && safe) {
      s.once(WALK_STRAIGHT);
      s.clearTimer(WALK_BEST);
      s.setTimer(WALK_PROGRESS_AT, now);
      straight = true;
      Story.probe("ritual_walk_straight", String.format(Locale.ROOT, "d=%.1f", toMid));
    } else if (straight && (still > 40L || !safe)) {
      s.flags.remove(WALK_STRAIGHT); // stuck again or unsafe — back to the path
      s.clearTimer(WALK_BEST);
      s.setTimer(WALK_PROGRESS_AT, now);
      straight = false;
    }
    // Operator precedence makes this (toMid <= STEER_RANGE && safe) || straight. Within 5 blocks
    // on safe ground, he steers by move control at 0.58 instead of following the path.
    if (toMid <= STEER_RANGE && safe || straight) {
      if (c.mode() != PodkidyshEntity.Mode.STAY) {
        c.hold("ritual", PodkidyshEntity.Mode.STAY);
      }
      // Steer directly without the navigation path.
      c.getMoveControl().setWantedPosition(spot.x, c.getY(), spot.z, 0.58);
    } else {
      // A new path is requested only when the target moved more than 1.5 blocks, so the path is
      // not rebuilt every tick.
      if (c.mode() != PodkidyshEntity.Mode.GOTO || c.moveTarget() == null
          || c.moveTarget().distanceTo(spot) > 1.5) {
        c.goTo("ritual", spot, walkSpeed(s), ok -> {});
      }
    }
  }

  /** Horizontal distance left to `spot` along the current path, or straight if there is none. */
  static double pathLeft(PodkidyshEntity c, Vec3 spot) {
    Path path = c.getNavigation().getPath();
    if (path == null || path.isDone()) {
      return Math.hypot(c.getX() - spot.x, c.getZ() - spot.z);
    }
    double sum = 0;
    double px = c.getX(), pz = c.getZ();
    // This sums the remaining node centres, then the last leg to the spot. From (0,0) with nodes
    // (1,0) and (2,0), the sum is about 1.58 + 1.0 before the last leg.
    for (int i = path.getNextNodeIndex(); i < path.getNodeCount(); i++) {
      BlockPos n = path.getNodePos(i);
      sum += Math.hypot(n.getX() + 0.5 - px, n.getZ() + 0.5 - pz);
      px = n.getX() + 0.5;
      pz = n.getZ() + 0.5;
    }
    return sum + Math.hypot(spot.x - px, spot.z - pz);
  }

  /**
   * Whether walking straight to `spot` is safe: one and two blocks ahead there must be solid ground
   * no more than STRAIGHT_DROP below the feet and no fluid.
   */
  static boolean straightSafe(ServerLevel level, PodkidyshEntity c, Vec3 spot) {
    double dx = spot.x - c.getX(), dz = spot.z - c.getZ();
    double len = Math.hypot(dx, dz);
    // Within half a block, nothing ahead is probed.
    if (len < 0.5) {
      return true;
    }
    // The +0.01 keeps a height like 63.9999 on block 64.
    int feet = (int) Math.floor(c.getY() + 0.01);
    for (double k : new double[]{1.0, 2.0}) {
      // The probe 2 blocks ahead is skipped when the spot is under 1.5 blocks away.
      if (k > len + 0.5) {
        break; // past the spot
      }
      int x = (int) Math.floor(c.getX() + dx / len * k);
      int z = (int) Math.floor(c.getZ() + dz / len * k);
      boolean ground = false;
      // This scans from feet+1 down to feet−4. Ground counts only from the block under the feet
      // down, allowing a drop of STRAIGHT_DROP (3). The feet and feet+1 blocks are only checked
      // for fluid.
      for (int y = feet + 1; y >= feet - STRAIGHT_DROP - 1; y--) {
        BlockPos q = new BlockPos(x, y, z);
        BlockState st = level.getBlockState(q);
        if (!st.getFluidState().isEmpty()) {
          return false; // water / lava in the way
        }
        if (y <= feet - 1 && !st.getCollisionShape(level, q).isEmpty()) {
          ground = true;
          break;
        }
      }
      if (!ground) {
        return false;
      }
    }
    return true;
  }

  // ──────────── Abort ────────────

  /** Breaks off the call and returns to the hunt. */
  static void abort(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, String why) {
    BlockPos pit = s.place("ritual_center");
    // clearFx needs the center, so it runs before the place is removed.
    if (pit != null) {
      clearFx(Story.level(server), pit);
    }
    s.places.remove("ritual_center");
    s.flags.remove("ritual_ready");
    s.ref(CALLER, null);
    if (c != null) {
      c.clearAction();
    }
    Story.probe("ritual_abort", why);
    WeRaisedAMonsterMod.LOGGER.info("Story: the call is broken off ({}); the hunt goes on", why);
    StoryDirector.enter(server, s, StoryState.HUNT, now);
  }

  // ──────────── Step ────────────

  /** A heavy step: sound and shake nearby, and birds take off from up to three nearby tree tops. */
  static void stomp(ServerLevel level, PodkidyshEntity c) {
    Vec3 at = c.position();
    ModSounds.at(level, at, ModSounds.STEP_HEAVY, 2.5f, 0.6f);
    Fx.screen(Hunt.near(level, at, 24), "shake", 0.5f, 0.8f);
    RandomSource rnd = level.getRandom();
    List<Vec3> trees = new ArrayList<>();
    // Up to 60 random samples, spread with σ 9 blocks around him and 2 to 13 blocks up. The search
    // stops at three leaf blocks with air above.
    for (int i = 0; i < 60 && trees.size() < 3; i++) {
      BlockPos p = BlockPos.containing(
          at.x + rnd.nextGaussian() * 9, at.y + 2 + rnd.nextInt(12), at.z + rnd.nextGaussian() * 9);
      if (level.getBlockState(p).is(BlockTags.LEAVES)
          && level.getBlockState(p.above()).isAir()) {
        trees.add(Vec3.atCenterOf(p).add(0, 0.6, 0));
      }
    }
    if (trees.isEmpty()) { // no leaves found: one flock somewhere in the air around him
      double a = rnd.nextDouble() * Math.PI * 2;
      trees.add(at.add(Math.cos(a) * 10, 5 + rnd.nextDouble() * 3, Math.sin(a) * 10));
    }
    for (Vec3 tree : trees) {
      fx(level, ParticleTypes.ASH, false, tree.x, tree.y + 0.4, tree.z, 14, 0.6, 0.35, 0.6, 0.3);
      fx(level, ParticleTypes.SMOKE, false, tree.x, tree.y + 0.3, tree.z, 6, 0.5, 0.25, 0.5, 0.08);
      ModSounds.at(level, tree, ModSounds.BIRDS_TAKEOFF, 2.0f, 0.9f + rnd.nextFloat() * 0.2f);
    }
    Story.probe("ritual_stomp", "flocks=" + trees.size());
  }

  // ──────────── Lighting the pit ────────────

  /** Flint and steel or a fire charge used on the pit: lights it when ready, otherwise fizzles. */
  static InteractionResult onUseBlock(ServerPlayer player, InteractionHand hand, BlockHitResult hit) {
    ItemStack stack = player.getItemInHand(hand);
    boolean flint = stack.is(Items.FLINT_AND_STEEL);
    if (!flint && !stack.is(Items.FIRE_CHARGE)) {
      return InteractionResult.PASS;
    }
    MinecraftServer server = player.level().getServer();
    StorySession s = StorySession.get(server);
    if (!s.state.bonded() || player.level() != Story.level(server)) {
      return InteractionResult.PASS;
    }
    // During the ritual the stored pit is used. Before it, the trap is used, so early attempts
    // still fizzle on the pit.
    BlockPos center = s.state == StoryState.RITUAL && s.place("ritual_center") != null
        ? s.place("ritual_center")
        : s.trap;
    if (center == null || !partOfPit(hit.getBlockPos(), center)) {
      return InteractionResult.PASS;
    }
    ServerLevel level = player.level();
    long now = Story.now(server);
    // Once lit, the pit is only refused. No fizzle happens and no item is used.
    if (s.state == StoryState.RITUAL && s.has("ritual_lit")) {
      return InteractionResult.FAIL;
    }
    // A fizzle uses no durability and no charge.
    if (s.state != StoryState.RITUAL || !s.has("ritual_ready")) {
      fizzle(level, hit.getLocation(), player);
      Story.probe("ritual_fizzle",
          "state=" + s.state + " ready=" + s.has("ritual_ready")
              + " pos=" + hit.getBlockPos().toShortString());
      return InteractionResult.FAIL;
    }
    ModSounds.at(level, hit.getLocation(),
        ModSounds.vanilla(flint ? "item.flintandsteel.use" : "item.firecharge.use"), 1f, 1f);
    // Flint loses durability. A fire charge is used up unless the player has infinite materials.
    if (flint) {
      stack.hurtAndBreak(1, player, hand);
    } else if (!player.hasInfiniteMaterials()) {
      stack.shrink(1);
    }
    ignite(server, s, now, player);
    return InteractionResult.SUCCESS;
  }

  /** Whether a block belongs to the 5×5 pit: within 2 blocks horizontally and 1 vertically of its center. */
  static boolean partOfPit(BlockPos p, BlockPos center) {
    return Math.abs(p.getX() - center.getX()) <= 2
        && Math.abs(p.getZ() - center.getZ()) <= 2
        && Math.abs(p.getY() - center.getY()) <= 1;
  }

  /** The pit won't catch: a click, a puff of smoke and an action bar message. */
  static void fizzle(ServerLevel level, Vec3 at, ServerPlayer player) {
    ModSounds.at(level, at, ModSounds.vanilla("item.flintandsteel.use"), 0.8f, 1.2f);
    ModSounds.at(level, at, ModSounds.vanilla("block.fire.extinguish"), 0.6f, 1.8f);
    level.sendParticles(ParticleTypes.SMALL_FLAME, at.x, at.y + 0.1, at.z, 4, 0.1, 0.05, 0.1, 0.01);
    level.sendParticles(ParticleTypes.SMOKE, at.x, at.y + 0.15, at.z, 12, 0.15, 0.1, 0.15, 0.02);
    player.sendOverlayMessage(Component.translatable("weraisedamonster.ritual.wont_catch"));
  }

  /** Lights the pit right away, moving the creature into it if needed. */
  static boolean lightNow(MinecraftServer server, StorySession s, ServerPlayer by) {
    BlockPos center = s.place("ritual_center");
    if (s.state != StoryState.RITUAL || center == null || s.has("ritual_lit")) {
      return false;
    }
    PodkidyshEntity c = Story.creature(server, s);
    // He is moved to the approach spot at pit height so ignition never starts with him outside.
    if (c != null && !inside(c, center)) {
      Vec3 spot = approachSpot(c, center);
      c.teleportTo(spot.x, center.getY(), spot.z);
    }
    if (c != null) {
      c.hold("ritual", PodkidyshEntity.Mode.STAY);
    }
    // This sets ready so the state matches a normal lighting.
    s.once("ritual_ready");
    ignite(server, s, Story.now(server), by);
    return true;
  }

  static void ignite(MinecraftServer server, StorySession s, long now, ServerPlayer by) {
    s.once("ritual_lit");
    s.once("hunt_over");
    s.setTimer("ritual_t0", now);
    s.setTimer(STEP, 0);
    // The trap's molts move to the ritual; the trap itself is used up.
    int mask = s.trapMolts;
    // The molt mask is kept in a timer slot as a number.
    s.setTimer(MOLTS, mask);
    s.trap = null;
    // The trap's molts are zeroed so they can't be reused after ignition.
    s.trapMolts = 0;
    Trap.end(s);
    s.setDirty();
    PodkidyshEntity c = Story.creature(server, s);
    if (c != null) {
      c.hold("ritual", PodkidyshEntity.Mode.STAY);
    }
    String name = by != null ? by.getGameProfile().name() : "-";
    Story.probe("ritual_lit", "by=" + name + " molts=" + mask);
    WeRaisedAMonsterMod.LOGGER.info("Story: the fire pit is lit by {}", name);
  }

  // ──────────── The lit pit ────────────

  /** Runs the continuous effects, then every step of the timeline that has come due. */
  static void tickLit(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, BlockPos center) {
    ServerLevel level = Story.level(server);
    long t = now - s.timer("ritual_t0");
    int[] at = timeline();
    // An unset STEP (negative) starts from step 0.
    int step = (int) Math.max(0, s.timer(STEP));

    continuous(server, s, level, now, t, c, center, at);

    // This catches up on every step whose time has passed, in order. If t jumped by several steps
    // since the last tick, they all run in this one tick.
    while (step < at.length && t >= at[step]) {
      int done = step;
      step++;
      s.setTimer(STEP, step); // stored before the step runs, so it is never repeated
      if (stepAt(server, s, level, now, done, c, center)) {
        return; // the ending has started
      }
      // A step may remove the creature.
      c = Story.creature(server, s);
    }
  }

  /** Sends particles to nearby players; important ones reach farther and are forced visible. */
  static void fx(ServerLevel level, ParticleOptions type, boolean important,
                 double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
    // Important particles reach 128 blocks and are forced visible. Others reach 32.
    double range = important ? FX_RANGE : FX_NEAR;
    for (ServerPlayer p : level.players()) {
      if (p.distanceToSqr(x, y, z) <= range * range) {
        level.sendParticles(p, type, important, important, x, y, z, count, dx, dy, dz, speed);
      }
    }
  }

  static Vec3 mid(BlockPos center) {
    return Story.center(center);
  }

  /** The campfire at corner `i`, searched one block up and down, or `null`. */
  static BlockPos corner(ServerLevel level, BlockPos center, int i) {
    // The campfire may sit one block above or below the pit center's level.
    for (int dy = -1; dy <= 1; dy++) {
      BlockPos p = center.offset(CORNERS[i][0], dy, CORNERS[i][1]);
      if (level.getBlockState(p).is(BlockTags.CAMPFIRES)) {
        return p;
      }
    }
    return null;
  }

  // ─────────────────────────── Continuous effects ───────────────────────────

  /**
   * Per-tick effects of the lit pit: the fire ring and corner flames, the spiral, keeping the creature in
   * place and writhing, the collapse vortex, falling ash, the cooling tag and the dawn time skip.
   */
  static void continuous(MinecraftServer server, StorySession s, ServerLevel level, long now, long t,
                         PodkidyshEntity c, BlockPos center, int[] at) {
    RandomSource rnd = level.getRandom();
    Vec3 m = mid(center);
    double gy = center.getY() + 0.1;
    boolean burning = t < BURNT_AT;

    // (a) The fire ring: flames run from each corner to the next, then keep burning along the sides.
    if (burning) {
      // Every 2 ticks until RING_DENSE_END (120), then every 6.
      if (t < RING_DENSE_END ? t % 2 == 0 : t % 6 == 0) {
        for (int i = 0; i < 4; i++) {
          int[] a = CORNERS[i];
          int[] b = CORNERS[(i + 1) % 4];
          // Side i starts when corner i catches (6·i) and reaches the next corner at RING_CLOSED.
          // Side 1 starts at t=6 and spans 18 ticks, so at t=15 run is 0.5. Side 3 spans only 6
          // ticks, so all four sides close together at 24. The max(1, …) keeps the divisor above
          // zero.
          long litAt = (long) FIRE_GAP * i;
          double run = Math.max(0, Math.min(1, (double) (t - litAt)
              / Math.max(1, RING_CLOSED - litAt))); // how far this side has burnt along
          if (run >= 1) { // side closed
            int n = (t < RING_DENSE_END ? 7 : 3);
            for (double half : new double[]{0.25, 0.75}) {
              // The spread is wide along the side and thin across it. For the side from (2,2) to
              // (-2,2) that is 0.55 in x and 0.03 in z.
              double sx = Math.abs(b[0] - a[0]) * 0.13 + 0.03, sz = Math.abs(b[1] - a[1]) * 0.13 + 0.03;
              fx(level, ParticleTypes.FLAME, true,
                  m.x + a[0] + (b[0] - a[0]) * half, gy, m.z + a[1] + (b[1] - a[1]) * half,
                  n, sx, 0.02, sz, 0.012);
            }
            continue;
          }
          int n = 8;
          for (int k = 0; k <= n; k++) {
            double u = (double) k / n;
            if (u > run) {
              break;
            }
            double x = m.x + a[0] + (b[0] - a[0]) * u + rnd.nextGaussian() * 0.06;
            double z = m.z + a[1] + (b[1] - a[1]) * u + rnd.nextGaussian() * 0.06;
            // Count 0 makes the delta values the particle's own velocity rather than a random
            // spread. Here it is a small upward drift.
            fx(level, k % 4 == 0 ? ParticleTypes.SMALL_FLAME : ParticleTypes.FLAME,
                true, x, gy, z, 0, 0, 0.04 + rnd.nextDouble() * 0.05, 0, 1);
          }
        }
      }
      // Flames and lava over each corner campfire once it is lit.
      if (t >= 0 && t % 4 == 0) {
        for (int i = 0; i < 4; i++) {
          // Corner i burns from t = 6·i.
          if (t < (long) FIRE_GAP * i) {
            continue;
          }
          BlockPos f = corner(level, center, i);
          if (f == null) {
            continue;
          }
          fx(level, ParticleTypes.FLAME, false, f.getX() + 0.5, f.getY() + 0.6, f.getZ() + 0.5,
              0, rnd.nextGaussian() * 0.02, 0.12 + rnd.nextDouble() * 0.1, rnd.nextGaussian() * 0.02, 1);
          if (rnd.nextInt(3) == 0) {
            fx(level, ParticleTypes.LAVA, false, f.getX() + 0.5, f.getY() + 0.5, f.getZ() + 0.5,
                1, 0.1, 0.1, 0.1, 0);
          }
        }
      }
      if (t % 60 == 0) {
        ModSounds.at(level, m.add(0, 1, 0), ModSounds.FIRE_BURN, 3.0f, 0.9f);
      }
    }

    // (b) The spiral from the first molt until the burn-out; its base clears while the chick is shown.
    if (t >= MOLT_AT[0] && t < BURNT_AT) {
      // The base is cleared from 340 to 409, starting 40 ticks before the chick appears.
      spiral(level, m, t, rnd, t >= CHICK_AT - CHICK_CLEAR_LEAD && t < CHICK_END);
      if (t % 20 == 0) {
        Fx.screen(Hunt.near(level, m, 32), "shake", 0.8f, 0.35f);
      }
      if (t % 10 == 0) {
        fx(level, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, false, m.x, center.getY() + 1.2, m.z, 0, 0, 0.12, 0, 1);
      }
    }

    // (c) The creature: kept in the pit, set burning, writhing until the collapse.
    if (c != null && burning) {
      if (t % 10 == 0) {
        if (!inside(c, center)) {
          // He is checked every 10 ticks. If he has left the pit he walks back and holds STAY on
          // arrival.
          c.goTo("ritual", approachSpot(c, center), 1.0, self ->
              self.hold("ritual", PodkidyshEntity.Mode.STAY));
        } else if (c.mode() != PodkidyshEntity.Mode.STAY) {
          c.hold("ritual", PodkidyshEntity.Mode.STAY);
        }
      }
      // The flag is kept on every tick from STRUGGLE_AT, not only when step 8 runs.
      if (t >= STRUGGLE_AT && !c.hasFlag(PodkidyshEntity.FLAG_BURNING)) {
        c.setFlag(PodkidyshEntity.FLAG_BURNING, true);
      }
      long writhe = s.timer(WRITHE_AT);
      // Nothing happens until step 8 sets WRITHE_AT. Writhing stops at the collapse.
      if (writhe >= 0 && now >= writhe && t < COLLAPSE_AT) {
        String want = t >= SHRINK_AT && Care.hasClip(c, "burn_agony")
            ? "burn_agony" : "burn_writhe";
        // Don't interrupt the fall clip.
        if (!want.equals(c.action()) && !"burn_fall".equals(c.action())) {
          c.playAction(want, true);
        }
      }
    }

    // (d) Collapse: a vortex of flame and lava around the body.
    if (t >= COLLAPSE_AT && t < BURNT_AT && t % 2 == 0) {
      // The vortex follows his height while he exists, otherwise the pit's.
      double base = c != null ? c.getY() : center.getY();
      for (int k = 0; k < 10; k++) {
        // The angle advances 0.4 rad per tick. The 10 points sit 36° apart on radii 1.0, 1.35 and
        // 1.7.
        double a = t * 0.4 + k * 2 * Math.PI / 10;
        double r = 1.0 + (k % 3) * 0.35;
        double y = base + rnd.nextDouble() * 3.2;
        // Mostly tangential motion (0.12) with a slight outward push (0.03).
        double vx = -Math.sin(a) * 0.12 + Math.cos(a) * 0.03;
        double vz = Math.cos(a) * 0.12 + Math.sin(a) * 0.03;
        fx(level, k % 3 == 0 ? ParticleTypes.LAVA : ParticleTypes.FLAME, true,
            m.x + Math.cos(a) * r, y, m.z + Math.sin(a) * r, 0, vx, 0.18 + rnd.nextDouble() * 0.12, vz, 1);
      }
    }

    // (e) After the burn-out: ash falls around the pit.
    if (t >= BURNT_AT && t < ASH_END && t % 2 == 0) {
      for (int k = 0; k < 8; k++) {
        double a = rnd.nextDouble() * Math.PI * 2;
        // Using sqrt spreads the points more evenly by area than a linear radius would, over 1.5
        // to 8 blocks.
        double r = 1.5 + Math.sqrt(rnd.nextDouble()) * 6.5;
        fx(level, k % 4 == 0 ? ParticleTypes.ASH : ParticleTypes.WHITE_ASH, false,
            m.x + Math.cos(a) * r, center.getY() + 4 + rnd.nextDouble() * 6,
            m.z + Math.sin(a) * r, 0, rnd.nextGaussian() * 0.01, -0.04, rnd.nextGaussian() * 0.01, 1);
      }
    }

    // (f) The landed tag: small flames around it for the first half of the cooling, then steam.
    boolean tagOnGround = t >= TAG_LAND && t < at[22];
    if (tagOnGround && t % 4 == 0) {
      // Flames last for the first half of the cooling, then steam follows. With cool at 864,
      // flames run until 818.
      if (t < TAG_LAND + (at[22] - TAG_LAND) / 2) {
        double a = rnd.nextDouble() * Math.PI * 2;
        double r = 0.85 + rnd.nextDouble() * 0.25;
        fx(level, ParticleTypes.SMALL_FLAME, true, m.x + Math.cos(a) * r, center.getY() + 0.08,
            m.z + Math.sin(a) * r, 0, 0, 0.012, 0, 1);
        fx(level, ParticleTypes.SMALL_FLAME, true, m.x - Math.cos(a) * r, center.getY() + 0.08,
            m.z - Math.sin(a) * r, 0, 0, 0.012, 0, 1);
      } else if (t % 12 == 0) {
        fx(level, ParticleTypes.WHITE_SMOKE, false, m.x, center.getY() + 1.1, m.z, 0, 0, 0.03, 0, 1);
      }
    }
    // The remains smoulder while the tag is not on the ground.
    if (t >= BURNT_AT && t < at[24] && t % 12 == 0 && !tagOnGround) {
      fx(level, ParticleTypes.SMOKE, false, m.x - REMAINS_OFFSET, center.getY() + 0.4, m.z - REMAINS_OFFSET,
          3, 0.2, 0.1, 0.2, 0.005);
    }

    // (g) Dawn: the time left until morning is added in portions every other tick.
    if (t >= at[23] && t < at[24] && t % 2 == 0) {
      long left = s.timer(DAWN_LEFT);
      long total = s.timer(DAWN_STEP);
      int k = (int) ((t - at[23]) / 2L) + 1;
      if (left > 0 && total > 0) {
        long add = Math.min(Math.max(1, FinaleRules.dawnAdd(total, k)), left);
        StoryTime.add(server, add);
        s.setTimer(DAWN_LEFT, left - add);
      }
    }
  }

  /**
   * The rising spiral over the pit, drawn on odd ticks: SPIRAL_HELICES helices of SPIRAL_POINTS flames
   * climbing 20 blocks, plus flames and lava at the base unless `clear`.
   */
  static void spiral(ServerLevel level, Vec3 m, long t, RandomSource rnd, boolean clear) {
    // Odd ticks only. The ring, vortex and ash all draw on even ticks, so they never land in the
    // same tick as the spiral.
    if (t % 2 != 1) {
      return;
    }
    double perBlock = 0.9424777960769379; // turn in radians per block of height
    for (int helix = 0; helix < SPIRAL_HELICES; helix++) {
      for (int k = 0; k < SPIRAL_POINTS; k++) {
        // Each point climbs SPIRAL_RISE (0.125) blocks per tick and wraps at 20 blocks, so one
        // climb takes 160 ticks. The points are 2.5 blocks apart.
        double h = (t * SPIRAL_RISE + k * 20.0 / SPIRAL_POINTS) % 20.0;
        // While clear, points below 3.5 blocks are skipped so the chick stays visible.
        if (!clear || !(h < 3.5)) {
          double a = h * perBlock + t * SPIRAL_SPIN + helix * Math.PI * 2 / SPIRAL_HELICES;
          // The radius widens from 1.0 at the base to 3.4 at the top.
          double r = 1.0 + h * 0.12;
          double up = 0.04;
          // The tangential speed matches the helix's turn rate at this radius, so each flame
          // drifts along its helix.
          double turn = up * perBlock * r;
          ParticleOptions type = k == 0 ? ParticleTypes.SOUL_FIRE_FLAME : ModRegistries.RITUAL_FLAME;
          fx(level, type, true, m.x + Math.cos(a) * r, m.y + 1.0 + h, m.z + Math.sin(a) * r, 0,
              -Math.sin(a) * turn, up, Math.cos(a) * turn, 1);
        }
      }
    }
    for (int k = 0; k < (clear ? 0 : 3); k++) {
      fx(level, ParticleTypes.FLAME, false, m.x + rnd.nextGaussian() * 0.25, m.y + 1.1,
          m.z + rnd.nextGaussian() * 0.25, 0, rnd.nextGaussian() * 0.02, 0.35 + rnd.nextDouble() * 0.35,
          rnd.nextGaussian() * 0.02, 1);
    }
    if (t % 6 == 1 && !clear) {
      fx(level, ParticleTypes.LAVA, false, m.x, m.y + 1.2, m.z, 2, 0.3, 0.2, 0.3, 0.0);
    }
  }

  // ─────────────────────────────── Score steps ───────────────────────────────

  /**
   * Runs step `done` of {@link #timeline()} once. The creature may be `null`.
   * Returns `true` when the ritual is over and the ending has started.
   */
  static boolean stepAt(MinecraftServer server, StorySession s, ServerLevel level, long now, int done,
                        PodkidyshEntity c, BlockPos center) {
    Vec3 m = mid(center);
    ServerPlayer caller = Story.player(server, s.ref(CALLER));
    // When the caller is offline, the favorite's participant is used.
    Participant callerPart = s.participant(caller != null ? caller.getUUID() : s.favorite);

    switch (done) {
      // 0-3: the corner campfires catch one after another.
      case 0, 1, 2, 3 -> {
        lightCorner(level, center, done);
        BlockPos fire = corner(level, center, done);
        if (fire != null) {
          // Flames over the campfire until shortly after the burn-out.
          fxEntity(level, Vec3.atBottomCenterOf(fire).add(0, 0.4, 0), "flames",
              0.75f, 4.6f, BURNT_AT - FIRE_GAP * done + 30);
        }
        if (done == 0) {
          fxEntity(level, Vec3.atBottomCenterOf(center), "shockwave", 14f, 0f, 30);
          Fx.screen(Hunt.near(level, m, 48), "flash", 0.7f, 0.7f);
          Gore.decal(level, Vec3.atBottomCenterOf(center), "scorch", 6.5f,
              level.getRandom().nextFloat() * 360f, false, 36000L);
        }
        if (done == 0 && c != null) {
          c.playAction("scream", false);
          ModSounds.at(level, c.position().add(0, 3.0, 0), ModSounds.SCREAM, 4f, 0.8f);
          Story.probe("ritual_ring", "start");
        }
      }
      case 4 -> Story.probe("ritual_ring", "closed");
      // 5-7: the molts burn; the first one starts the embers, smoke, red sky and spiral.
      case 5, 6, 7 -> {
        burnMolt(level, s, center, MOLT_BITS[done - 5]);
        if (done == 5) {
          // Spawned at t = 30, the embers end at t = 714 and the smoke at t = 844.
          fxEntity(level, Vec3.atBottomCenterOf(center), "embers", 2.4f, 24f, BURNT_AT - MOLT_AT[0] + 30);
          fxEntity(level, Vec3.atBottomCenterOf(center), "smoke", 1.4f, 32f, ASH_END - MOLT_AT[0] + 60);
          Fx.skyTint(Hunt.near(level, m, TINT_RADIUS), SKY_RED, 2f);
          Story.probe("ritual_sky", Integer.toHexString(SKY_RED));
          Story.probe("ritual_spiral", "start");
        }
      }
      case 8 -> {
        if (c != null) {
          c.setFlag(PodkidyshEntity.FLAG_BURNING, true);
          c.playAction("struggle", false);
          // Writhing takes over after the struggle clip, at most 48 ticks later.
          s.setTimer(WRITHE_AT, now + Math.min(Care.clipTicks(c, "struggle"), 48L));
          ModSounds.at(level, mouth(c), ModSounds.SQUEAK, 3f, 1.9f);
        }
        Story.probe("ritual_voice", "squeak");
      }
      case 9 -> {
        if (c != null) {
          Fx.say(c, "s5_burn_mama", callerPart);
        }
      }
      case 10 -> {
        ModSounds.at(level, c != null ? mouth(c) : m, ModSounds.SCREAM, 3.5f, 1.4f);
        Story.probe("ritual_voice", "scream");
      }
      case 11 -> {
        ModSounds.at(level, c != null ? mouth(c) : m, ModSounds.cuckoo(4, true), 4f, 0.8f);
        Story.probe("ritual_voice", "cuckoo");
      }
      case 12 -> ModSounds.at(level, c != null ? mouth(c) : m, ModSounds.cuckoo(4, false), 4f, 0.8f);
      case 13 -> {
        if (c != null) {
          Fx.say(c, "s5_burn", callerPart);
          ModSounds.at(level, mouth(c), ModSounds.SCREAM, 4f, 1.05f);
        }
      }
      case 14 -> {
        // He falls, then keeps writhing on the ground.
        if (c != null) {
          if (Care.hasClip(c, "burn_fall")) {
            Care.oneShotThenLoop(server, c, "burn_fall",
                Care.hasClip(c, "burn_agony") ? "burn_agony" : "burn_writhe");
          }
          ModSounds.at(level, mouth(c), ModSounds.SCREAM, 3f, 1.4f);
          Fx.screen(Hunt.near(level, m, 32), "shake", 1.0f, 0.8f);
        }
        Story.probe("ritual_shrink", "fall clip=" + (c != null ? c.action() : "-"));
      }
      // The chick prop is created with a 40-tick life, but step 16 removes it by tag 30 ticks
      // later.
      case 15 -> chick(server, s, level, center, caller);
      case 16 -> {
        for (GlbPropEntity p : level.getEntitiesOfClass(GlbPropEntity.class,
            new AABB(center).inflate(3),
            e -> e.entityTags().contains(CHICK_TAG))) {
          p.discard();
        }
      }
      case 17 -> {
        String death = c != null && Care.hasClip(c, "burn_death")
            ? "burn_death" : "collapse";
        if (c != null) {
          c.playAction(death, false);
        }
        ModSounds.at(level, m, ModSounds.BOOM, 3f, 0.5f);
        Fx.screen(Hunt.near(level, m, 32), "shake", 1.2f, 1.2f);
        Fx.screen(Hunt.near(level, m, 48), "flash", 1.2f, 1.0f);
        fxEntity(level, Vec3.atBottomCenterOf(center), "shockwave", 18f, 0f, 30);
        fx(level, ParticleTypes.LAVA, true, m.x, m.y + 1.0, m.z, 30, 1.0, 0.6, 1.0, 0.0);
        Story.probe("ritual_collapse", "death clip=" + death);
      }
      case 18 -> {
        if (c != null) {
          c.startDissolve();
        }
        Story.probe("ritual_dissolve", c != null ? "start" : "no creature");
      }
      case 19 -> burnOut(server, s, level, center, c);
      case 20 -> {
        // The hot tag appears in the ashes, lit by a light block.
        GlbPropEntity tag = StoryDirector.prop(level, "tag_356_hot", m.add(0, 0.02, 0),
            level.getRandom().nextFloat() * 360f);
        if (tag != null) {
          tag.setFx(1);
          tag.setModelScale(TAG_SCALE);
          tag.addTag(TAG_TAG);
        }
        tagGlow(level, center, true);
        Story.probe("ritual_tag_hot", "scale=2.2");
      }
      case 21 -> {
        ModSounds.at(level, m, ModSounds.FIRE_HISS, 2.5f, 1.0f);
        ModSounds.at(level, m, ModSounds.TAG_DROP, 2.0f, 0.9f);
        fx(level, ParticleTypes.SMALL_FLAME, true, m.x, m.y + 0.1, m.z, 10, 0.35, 0.03, 0.35, 0.02);
        fx(level, ParticleTypes.WHITE_ASH, false, m.x, m.y + 0.3, m.z, 12, 0.5, 0.2, 0.5, 0.02);
      }
      // The item is bound to the caller, or to s.favorite when no caller is stored.
      case 22 -> tagCooled(level, center, s.ref(CALLER) != null ? s.ref(CALLER) : s.favorite);
      case 23 -> {
        // Sky back to normal; the time left until morning is skipped over the next DAWN_TICKS.
        Fx.skyTint(Fx.all(server), 0, 3f);
        long total = FinaleRules.ticksToMorning(StoryTime.dayTime(level));
        s.setTimer(DAWN_LEFT, total);
        s.setTimer(DAWN_STEP, total);
        Story.probe("ritual_dawn_start", "dayTime=" + StoryTime.dayTime(level) + " add=" + total);
      }
      default -> {
        // Dawn: finish the time skip, birds, embers on the remains go out, good ending.
        long left = s.timer(DAWN_LEFT);
        // Portions added in (g) may not cover the whole skip. The rest is added here at once.
        if (left > 0) {
          StoryTime.add(server, left);
        }
        s.once("finale_dawn");
        Fx.birds(Fx.all(server), true);
        Fx.screen(Fx.all(server), "silence", 0f, 1.0f);
        for (GlbPropEntity r : level.getEntitiesOfClass(GlbPropEntity.class,
            new AABB(center).inflate(3),
            e -> e.entityTags().contains(REMAINS_TAG))) {
          r.setHiddenNodes("podkidysh_remains_embers");
        }
        tagGlow(level, center, false);
        Story.probe("ritual_dawn", "dayTime=" + StoryTime.dayTime(level));
        Endings.good(server, s, now);
        // Returning true stops tickLit's loop. This is the last entry of timeline().
        return true;
      }
    }
    return false;
  }

  /** Spawns a tagged effect entity living at least one second. */
  static void fxEntity(ServerLevel level, Vec3 at, String kind, float radius, float height, int life) {
    FxEntity e = ModRegistries.FX.create(level, EntitySpawnReason.EVENT);
    if (e == null) {
      return;
    }
    e.setPos(at.x, at.y, at.z);
    // A life under 20 ticks is raised to 20.
    e.setFx(kind, radius, height).setLifeTicks(Math.max(20, life));
    e.addTag(FX_TAG);
    level.addFreshEntity(e);
    Story.probe("ritual_fx", kind + " r=" + radius + " h=" + height + " life=" + life);
  }

  /** Removes the ritual's effect entities around the pit. */
  static void clearFx(ServerLevel level, BlockPos center) {
    for (FxEntity e : level.getEntitiesOfClass(FxEntity.class,
        new AABB(center).inflate(16), x -> x.entityTags().contains(FX_TAG))) {
      e.discard();
    }
  }

  /** Approximate mouth position, at 85% of his height. */
  static Vec3 mouth(PodkidyshEntity c) {
    return c.position().add(0, c.getBbHeight() * 0.85, 0);
  }

  /** Lights corner campfire `i` with a burst of flame, sound and a light shake. */
  static void lightCorner(ServerLevel level, BlockPos center, int i) {
    BlockPos f = corner(level, center, i);
    if (f == null) {
      Story.probe("ritual_campfire", (i + 1) + " missing");
      return;
    }
    BlockState st = level.getBlockState(f);
    if (st.hasProperty(CampfireBlock.LIT)) {
      // Flag 3 updates neighbours and sends the change to clients. Only blocks with a LIT property
      // are changed.
      level.setBlock(f, st.setValue(CampfireBlock.LIT, true), Block.UPDATE_ALL);
    }
    Vec3 p = Vec3.atBottomCenterOf(f);
    ModSounds.at(level, p, ModSounds.FIRE_ROAR, 3f, 0.6f);
    RandomSource rnd = level.getRandom();
    for (int k = 0; k < 6; k++) {
      fx(level, ModRegistries.RITUAL_FLAME, true,
          p.x + rnd.nextGaussian() * 0.12, p.y + 0.5, p.z + rnd.nextGaussian() * 0.12,
          0, rnd.nextGaussian() * 0.02, 0.18 + rnd.nextDouble() * 0.2, rnd.nextGaussian() * 0.02, 1);
    }
    fx(level, ParticleTypes.FLAME, true, p.x, p.y + 0.7, p.z, 24, 0.15, 0.45, 0.15, 0.05);
    fx(level, ParticleTypes.LAVA, true, p.x, p.y + 0.5, p.z, 6, 0.15, 0.1, 0.15, 0.0);
    fx(level, ParticleTypes.LARGE_SMOKE, false, p.x, p.y + 1.0, p.z, 6, 0.2, 0.4, 0.2, 0.02);
    Fx.screen(Hunt.near(level, p, 32), "shake", 0.4f, 0.6f);
    Story.probe("ritual_campfire", (i + 1) + " lit at " + f.toShortString()
        + " t=" + level.getGameTime());
  }

  /** Burns one molt: removes its prop from the pit and bursts particles in that molt's colours. */
  static void burnMolt(ServerLevel level, StorySession s, BlockPos center, int bit) {
    // The mask only goes into the probe. Each molt burns its particles whether or not it was laid.
    int mask = (int) s.timer(MOLTS);
    Vec3 at = mid(center).add(0, 1.2, 0); // used when no prop is found
    boolean found = false;
    for (GlbPropEntity p : level.getEntitiesOfClass(GlbPropEntity.class,
        new AABB(center).inflate(1.5), e -> e.entityTags().contains("weraisedamonster_trap_" + bit))) {
      at = p.position().add(0, 0.2, 0);
      p.discard();
      found = true;
    }
    // Bit 4 falls to the default branch.
    switch (bit) {
      case 1 -> {
        fx(level, new DustParticleOptions(13148927, 1.6f), true,
            at.x, at.y, at.z, 40, 0.35, 0.5, 0.35, 0.02);
        fx(level, ParticleTypes.END_ROD, true, at.x, at.y, at.z, 25, 0.25, 0.4, 0.25, 0.08);
      }
      case 2 -> {
        fx(level, ParticleTypes.ASH, true, at.x, at.y, at.z, 60, 0.4, 0.6, 0.4, 0.05);
        fx(level, ParticleTypes.WHITE_ASH, true, at.x, at.y, at.z, 60, 0.5, 0.8, 0.5, 0.05);
      }
      default -> {
        fx(level, ParticleTypes.LARGE_SMOKE, true, at.x, at.y, at.z, 40, 0.4, 0.6, 0.4, 0.04);
        fx(level, ParticleTypes.SMOKE, true, at.x, at.y, at.z, 20, 0.3, 0.4, 0.3, 0.03);
      }
    }
    fx(level, ParticleTypes.FLAME, true, at.x, at.y, at.z, 20, 0.25, 0.3, 0.25, 0.06);
    ModSounds.at(level, at, ModSounds.FIRE_ROAR, 1.6f, 1.3f);
    Story.probe("ritual_molt_burn",
        "bit=" + bit + " laid=" + ((mask & bit) != 0) + " prop=" + found);
  }

  /** The chick appears over the pit facing the caller, and nearby players hear it whisper. */
  static void chick(MinecraftServer server, StorySession s, ServerLevel level,
                    BlockPos center, ServerPlayer caller) {
    Vec3 mid = mid(center);
    Vec3 at = mid.add(0, 1, 0);
    // Without a caller, the chick faces yaw 0.
    float yaw = caller != null
        ? (float) Story.yawTo(at.x, at.z, caller.getX(), caller.getZ())
        : 0f;
    GlbPropEntity chick = StoryDirector.prop(level, "podkidysh_s1", at, yaw);
    if (chick != null) {
      chick.setModel("podkidysh_s1", "idle", true);
      chick.setModelScale(CHICK_SCALE);
      chick.setFx(3);
      chick.addTag(CHICK_TAG);
      chick.setLifeTicks(40);
    }
    fx(level, ParticleTypes.END_ROD, true, at.x, at.y + 0.4, at.z, 12, 0.2, 0.3, 0.2, 0.02);
    for (ServerPlayer p : level.players()) {
      if (p.position().distanceTo(at) < 48.0) {
        Fx.whisper(p, "s1_mama", s.participant(p.getUUID()), null, 1);
      }
    }
    Story.probe("ritual_chick", "prop=" + (chick != null));
  }

  /**
   * The burn-out: the creature is gone, remains and a charred skull are left, the campfires go out,
   * the fire sound stops and the sky turns ember.
   */
  static void burnOut(MinecraftServer server, StorySession s, ServerLevel level,
                      BlockPos center, PodkidyshEntity c) {
    Vec3 m = mid(center);
    if (c != null) {
      c.discard();
    }
    s.creature = null;
    s.setDirty();
    // Clearing the hay leaves the center block as air. tagGlow only places its light block into
    // air at step 20.
    if (level.getBlockState(center).is(Blocks.HAY_BLOCK)) {
      level.setBlock(center, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }
    for (GlbPropEntity p : level.getEntitiesOfClass(GlbPropEntity.class,
        new AABB(center).inflate(1.5), e -> e.entityTags().contains("weraisedamonster_trap"))) {
      p.discard();
    }
    GlbPropEntity remains = StoryDirector.prop(level, "podkidysh_remains",
        new Vec3(m.x - REMAINS_OFFSET, center.getY(), m.z - REMAINS_OFFSET), level.getRandom().nextFloat() * 360f);
    if (remains != null) {
      remains.addTag(REMAINS_TAG);
    }
    // The skull is placed on the side facing the caller.
    BlockPos skull = skullSpot(level, center, Story.player(server, s.ref(CALLER)));
    if (skull != null) {
      // The skull's facing is random, not tied to the caller.
      Direction face = Direction.Plane.HORIZONTAL.getRandomDirection(level.getRandom());
      level.setBlock(skull, ModRegistries.CHARRED_SKULL.defaultBlockState()
          .setValue(CharredSkullBlock.FACING, face), Block.UPDATE_ALL);
    }
    for (int i = 0; i < 4; i++) {
      BlockPos f = corner(level, center, i);
      if (f != null && level.getBlockState(f).hasProperty(CampfireBlock.LIT)) {
        level.setBlock(f, level.getBlockState(f).setValue(CampfireBlock.LIT, false), Block.UPDATE_ALL);
      }
    }
    List<ServerPlayer> fps = Hunt.near(level, m, 96);
    // This stops FIRE_BURN in the HOSTILE category for players within 96 blocks.
    for (ServerPlayer p : fps) {
      p.connection.send(new ClientboundStopSoundPacket(
          ModSounds.FIRE_BURN.location(), SoundSource.HOSTILE));
    }
    Fx.screen(fps, "silence", 4f, 1.0f);
    Fx.skyTint(fps, SKY_EMBER, 2f);
    fx(level, ParticleTypes.LARGE_SMOKE, false, m.x, m.y + 1.6, m.z, 20, 0.8, 0.5, 0.8, 0.03);
    Story.probe("ritual_burnt",
        "skull=" + (skull != null ? skull.toShortString() : "-") + " remains=" + (remains != null));
  }

  /** Puts a light block at the pit center while the tag glows, and removes it afterwards. */
  public static void tagGlow(ServerLevel level, BlockPos center, boolean on) {
    BlockState st = level.getBlockState(center);
    // Only air is replaced and only a light block is removed, so other blocks at the center are
    // never changed.
    if (on && st.isAir()) {
      level.setBlock(center, Blocks.LIGHT.defaultBlockState()
          .setValue(LightBlock.LEVEL, TAG_LIGHT), Block.UPDATE_ALL);
    } else if (!on && st.is(Blocks.LIGHT)) {
      level.setBlock(center, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }
  }

  /**
   * A replaceable, dry spot next to the pit center (same level or one below) on a sturdy floor, trying
   * the side away from the caller first; `null` if there is none.
   */
  static BlockPos skullSpot(ServerLevel level, BlockPos center, ServerPlayer caller) {
    List<int[]> around = new ArrayList<>(List.of(
        new int[]{1, 1}, new int[]{-1, 1}, new int[]{1, -1}, new int[]{-1, -1},
        new int[]{1, 0}, new int[]{0, 1}, new int[]{-1, 0}, new int[]{0, -1}));
    if (caller != null) {
      double cx = caller.getX() - (center.getX() + 0.5);
      double cz = caller.getZ() - (center.getZ() + 0.5);
      // Sorting by ascending dot product with the direction to the caller puts the offsets
      // pointing away from the caller first. With the caller due +X, (-1, 1) and (-1, -1) come
      // before (1, 1).
      around.sort((a, b) -> Double.compare(a[0] * cx + a[1] * cz, b[0] * cx + b[1] * cz));
    }
    for (int[] d : around) {
      // The center's level is tried before the level one below.
      for (int dy = 0; dy >= -1; dy--) {
        BlockPos p = center.offset(d[0], dy, d[1]);
        if (level.getBlockState(p).canBeReplaced()
            && level.getBlockState(p).getFluidState().isEmpty()
            && level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)) {
          return p;
        }
      }
    }
    return null;
  }

  /** The tag has cooled: its prop becomes a real tag item, bound to `owner`, dropped in its place. */
  static void tagCooled(ServerLevel level, BlockPos center, UUID owner) {
    tagGlow(level, center, false);
    Vec3 at = mid(center).add(0, 0.05, 0);
    // The last prop found sets the drop point. Without a prop, the item drops at the pit center.
    for (GlbPropEntity p : level.getEntitiesOfClass(GlbPropEntity.class,
        new AABB(center).inflate(2), e -> e.entityTags().contains(TAG_TAG))) {
      at = p.position().add(0, 0.05, 0);
      p.discard();
    }
    ItemStack tag = new ItemStack(ModRegistries.TAG_356);
    if (owner != null) {
      tag.set(ModRegistries.BOUND_OWNER, owner);
    }
    ItemEntity item = Story.dropStoryItem(level, at, tag, Vec3.ZERO);
    // The pickup delay is 10 ticks.
    item.setPickUpDelay(10);
    Story.probe("ritual_tag_cool", "item at " + BlockPos.containing(at).toShortString());
  }

  // ────────────────────── Sky tint and status ──────────────────────

  /** The sky tint at this moment of the ritual: red from the first molt, ember after the burn-out, none from dawn. */
  public static int currentTint(StorySession s, long now) {
    if (s.state == StoryState.RITUAL && s.has("ritual_lit")) {
      long t = now - s.timer("ritual_t0");
      // From dawn start the tint is 0, matching step 23 clearing the sky.
      if (t >= timeline()[23]) {
        return 0;
      }
      return t >= BURNT_AT ? SKY_EMBER : t >= MOLT_AT[0] ? SKY_RED : 0;
    }
    return 0;
  }

  /** Whether the player is within 48 blocks of the ritual pit, or of the ready trap. */
  public static boolean nearPit(MinecraftServer server, StorySession s, ServerPlayer p) {
    BlockPos center = s.place("ritual_center");
    if (center == null) {
      center = s.trap;
    }
    // The distance is measured from the ritual pit, or from the trap before the call.
    return center != null && p.level() == Story.level(server)
        && p.position().distanceTo(Story.center(center)) <= 48.0;
  }

  /** The sky tint this player should see now, or 0. */
  public static int tintFor(MinecraftServer server, StorySession s, ServerPlayer p) {
    BlockPos center = s.place("ritual_center");
    int tint = currentTint(s, Story.now(server));
    if (tint == 0 || center == null || p.level() != Story.level(server)) {
      return 0;
    }
    // TINT_RADIUS (64) is the same radius step 5 uses to tint the sky.
    return p.position().distanceTo(Story.center(center)) <= TINT_RADIUS ? tint : 0;
  }

  public static String describe(MinecraftServer server) {
    StorySession s = StorySession.get(server);
    if (s.state != StoryState.RITUAL) {
      return "-";
    }
    if (s.has("ritual_lit")) {
      return "lit t=" + (Story.now(server) - s.timer("ritual_t0")) + " step=" + s.timer(STEP);
    }
    return s.has("ritual_ready") ? "ready" : "call";
  }
}
