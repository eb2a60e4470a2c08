package me.c356.weraisedamonster.story;

import java.util.List;
import java.util.Locale;

import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The stage 3 house episode. While a cow order is active and its addressee is away
 * from home, the podkidysh, unseen, is put at the house door and scratches at it,
 * then claws the nearby windows, drops feathers and leaves. A parent who sees him
 * during it catches him: he freezes, turns his head to them and leaves shortly after.
 *
 * Runs once, tracked by session flags; recover() ends a run left half-played.
 */
public final class HousePractice {
    /**
     * Session flag names; they persist with the session and are cleared by recover.
     */
    static final String ACTIVE = "s3_house_active";
    static final String DONE = "s3_house_done";
    /** A parent caught him at the door. */
    static final String CAUGHT = "s3_house_caught";
    /** Episode beat (0..2). */
    static final String STEP = "s3_house_step";
    static final String STEP_AT = "s3_house_step_at";
    /** Wall position of the door he scratches. */
    static final String DOOR = "s3_house_door";

    /** The addressee must be farther than this from home for the episode to start. */
    static final double FAR = 30.0;
    static final int SCRATCH_SECONDS = 6;
    /** How long the claw marks last, in ticks (one day). */
    static final long CLAW_LIFE = 24_000L;
    static final String OWNER = "house";

    private HousePractice() {
    }

    /**
     * A running episode advances every 5 ticks. The start conditions are checked only once a
     * second.
     */
    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (c == null || s.has(DONE)) {
            return;
        }
        if (s.has(ACTIVE)) {
            if (now % 5 == 0) {
                scratching(server, s, now, c);
            }
            return;
        }
        if (now % 20 != 0 || !Orders.active(s, Orders.Kind.COW)) {
            return;
        }
        if (c.hasFlag(PodkidyshEntity.FLAG_HIDDEN) || c.mode() != PodkidyshEntity.Mode.FOLLOW) {
            waiting("busy mode=" + c.mode() + " owner=" + c.sceneOwner());
            return;
        }
        ServerPlayer to = Story.player(server, Orders.addressee(s));
        ServerLevel level = Story.level(server);
        // The addressee must be online, in the story level and more than FAR (30 blocks) from
        // home.
        if (to == null || to.level() != level
                || to.position().distanceTo(Vec3.atCenterOf(Story.home(server, s))) <= FAR) {
            waiting("addressee near home");
            return;
        }
        // The door is the one nearest home, not nearest him.
        House.Opening door = House.nearestTo(server, Vec3.atCenterOf(Story.home(server, s)), true);
        if (door == null) {
            waiting("no house door");
            return;
        }
        Vec3 at = Vec3.atBottomCenterOf(door.outside());
        List<ServerPlayer> watchers = Story.watchers(server);
        // Only starts when nobody sees him where he is or at the door.
        if (!Sight.unseen(watchers, c.getBoundingBox()) || !Sight.unseen(watchers, c.getDimensions(c.getPose()).makeBoundingBox(at).inflate(0.3))) {
            waiting("seen (here or at the door)");
            return;
        }
        start(server, s, now, c, to, door, at);
    }

    /** Last wait reason probed, so each reason is logged once in a row. */
    private static String lastWait;

    /**
     * lastWait is static, shared by every session, and never reset when the episode starts.
     */
    static void waiting(String why) {
        if (!why.equals(lastWait)) {
            lastWait = why;
            Story.probe("house_wait", why);
        }
    }

    static void start(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, ServerPlayer to,
                      House.Opening door, Vec3 at) {
        s.once(ACTIVE);
        // A catch left over from an earlier run must not carry into this one.
        s.flags.remove(CAUGHT); // every run on its own merits
        s.place(DOOR, door.wall());
        c.getNavigation().stop();
        // Hold him in place at the door for the episode.
        c.hold(OWNER, PodkidyshEntity.Mode.STAY, Story.level(server).getGameTime() + 1200L);
        c.teleportTo(at.x, at.y, at.z);
        CowWatch.face(c, Vec3.atCenterOf(door.wall()));
        // A delay of 0 makes the door beat due on the next 5-tick pass.
        next(s, now, Step.DOOR, 0);
        Story.probe("house_scratch", "start at " + door.wall().toShortString() + " while " + to.getGameProfile().name() + " brings the cow");
    }

    enum Step { DOOR, WINDOWS, LEAVE }

    static void scratching(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        ServerLevel level = (ServerLevel) c.level();
        // The first online parent who sees his eyes catches him.
        if (!s.has(CAUGHT)) {
            for (ServerPlayer p : Story.watchers(server)) {
                // Only an online parent can catch him, and the loop stops at the first one.
                if (Story.onlineParents(server, s).contains(p) && Sight.sees(p, c.getEyePosition())) {
                    caught(server, s, now, c, p);
                    break;
                }
            }
        }
        BlockPos door = s.place(DOOR);
        // The stored timer is clamped into 0..2 so a stray value cannot index past the enum.
        Step step = Step.values()[(int) Math.max(0, Math.min(Step.values().length - 1, s.timer(STEP)))];
        // Called on multiples of 5, so this knocks every other pass, twice a second, until caught
        // or leaving.
        if (step != Step.LEAVE && door != null && now % 10 == 0 && !s.has(CAUGHT)) {
            // Knock and splinters: the zombie wooden-door attack sound and block particles.
            Vec3 hit = Vec3.atCenterOf(door).add(0, 0.6, 0);
            // Pitch varies between 0.55 and 0.70.
            ModSounds.at(level, hit, ModSounds.vanilla("entity.zombie.attack_wooden_door"), 0.55f, 0.55f + StoryDirector.RND.nextFloat() * 0.15f);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            level.getBlockState(door)), hit.x, hit.y, hit.z, 6, 0.25, 0.4, 0.25, 0.04);
            if (Care.idle(c, now)) {
                Care.oneShot(server, c, "hit", null);
            }
        }
        if (!s.due(STEP_AT, now)) {
            return;
        }
        switch (step) {
            case DOOR -> {
                if (door != null) {
                    claws(server, level, door, true);
                }
                next(s, now, Step.WINDOWS, 6 * 20);
            }
            case WINDOWS -> {
                // Up to three windows near the door get claw marks, and feathers drop where he stands.
                int n = 0;
                for (House.Opening o : House.openings(server)) {
                    // distSqr below 64 keeps windows within 8 blocks of the door. After three, the
                    // rest are skipped.
                    if (!o.door() && door != null && o.wall().distSqr(door) < 64 && n < 3) {
                        claws(server, level, o.wall(), false);
                        n++;
                    }
                }
                Vec3 sill = c.position().add(0, 0.2, 0);
                for (int i = 0; i < 3; i++) {
                    // Each feather lands within 0.6 blocks on X and Z of where he stands.
                    Story.dropStoryItem(level, sill.add((StoryDirector.RND.nextDouble() - 0.5) * 1.2, 0,
                            (StoryDirector.RND.nextDouble() - 0.5) * 1.2), new ItemStack(Items.FEATHER),
                            Vec3.ZERO);
                }
                Story.probe("house_claws", "door + " + n + " windows");
                next(s, now, Step.LEAVE, 2 * 20);
            }
            case LEAVE -> leave(server, s, now, c);
        }
    }

    /**
     * Claw-mark decals on the outer face of an opening, facing its outward direction:
     * two on a door, one on a window (on the solid block beside it when there is one).
     */
    static void claws(MinecraftServer server, ServerLevel level, BlockPos wall, boolean door) {
        Direction out = null;
        for (House.Opening o : House.openings(server)) {
            if (o.wall().equals(wall)) {
                out = o.out();
                break;
            }
        }
        if (out == null) {
            // The facing comes only from the current openings list.
            return; // the opening is gone: no floating marks
        }
        float yaw = out.toYRot();
        // 0.51 places the decal 0.01 beyond the block face on the outward side.
        Vec3 face = Vec3.atCenterOf(wall).add(out.getStepX() * 0.51, 0, out.getStepZ() * 0.51);
        if (door) {
            Gore.decal(level, face.add(0, -0.10, 0), "claw_marks", 0.9f, yaw, true, CLAW_LIFE);
            Gore.decal(level, face.add(0, 0.9, 0), "claw_marks", 0.8f, yaw + 15, true, CLAW_LIFE);
            return;
        }
        // Prefer the solid, non-glass frame block beside the window; otherwise mark the window itself.
        Direction side = out.getClockWise();
        // Only the clockwise neighbour is checked as a frame.
        BlockPos frame = wall.relative(side);
        BlockPos target = !level.getBlockState(frame).getCollisionShape(level, frame).isEmpty()
                && !HomeWindow.glass(level.getBlockState(frame)) ? frame : wall;
        Vec3 f = Vec3.atCenterOf(target).add(out.getStepX() * 0.51, 0, out.getStepZ() * 0.51);
        Gore.decal(level, f, "claw_marks", 0.7f, yaw, true, CLAW_LIFE);
    }

    static void next(StorySession s, long now, Step step, long ticks) {
        s.setTimer(STEP, step.ordinal());
        s.setTimer(STEP_AT, now + ticks);
    }

    /** Whether the point is within 40 degrees of the player's view and a visual-shape ray reaches it. */
    static boolean seesThroughGlass(ServerPlayer p, Vec3 point) {
        Vec3 eye = p.getEyePosition();
        Vec3 to = point.subtract(eye);
        double dist = to.length();
        // A point at the eye would divide by zero below.
        if (dist < 1.0e-3) {
            return false;
        }
        // cos 40° is about 0.766. The view vector and `to`/dist are both unit length, so a smaller
        // dot product means more than 40° off-centre.
        if (p.getViewVector(1).dot(to) / dist < Math.cos(Math.toRadians(40))) {
            return false;
        }
        // Traces visual shapes, not collision. A hit within 0.8 of the point counts as reaching
        // it, so the block the point sits on does not block the view.
        HitResult hit = p.level().clip(new ClipContext(eye, point,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, p));
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceTo(point) < 0.8;
    }

    static void caught(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, ServerPlayer p) {
        s.once(CAUGHT);
        c.clearAction();
        // The freeze: body turned away from the viewer, head turned to face them.
        float face = (float) Story.yawTo(c.getX(), c.getZ(), p.getX(), p.getZ());
        // Body 120° away from the viewer while the head turns straight to them.
        c.setYRot(face - 120);
        c.setYBodyRot(face - 120);
        c.setYHeadRot(face);
        // Flag 128 is set for the freeze. leave and recover both clear it.
        c.setFlag(PodkidyshEntity.FLAG_HEAD_TWIST, true);
        ModSounds.at((ServerLevel) c.level(), c.position().add(0, c.getBbHeight() * 0.8, 0), ModSounds.SNIFF, 0.7f, 0.7f);
        // He leaves a moment later.
        next(s, now, Step.LEAVE, 30);
        Story.probe("house_caught", String.format(Locale.ROOT, "by %s d=%.1f", p.getGameProfile().name(), p.distanceTo(c)));
    }

    static void leave(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        c.setFlag(PodkidyshEntity.FLAG_HEAD_TWIST, false);
        c.clearAction();
        s.flags.remove(ACTIVE);
        s.once(DONE);
        ServerPlayer to = Story.player(server, Orders.addressee(s));
        // He follows the addressee if online, otherwise the session favourite.
        c.releaseOrFollow(OWNER, to != null ? to.getUUID() : s.favorite);
        Story.probe("house_left", s.has(CAUGHT) ? "caught" : "unseen");
    }

    /** Ends a running episode and marks it done. */
    static void recover(MinecraftServer server, StorySession s, PodkidyshEntity c, List<String> fixed) {
        // Does nothing unless an episode is running, so a finished one is not marked again.
        if (!s.has(ACTIVE)) {
            return;
        }
        s.flags.remove(ACTIVE);
        s.once(DONE);
        if (c != null) {
            c.setFlag(PodkidyshEntity.FLAG_HEAD_TWIST, false);
        }
        fixed.add("house scratching ended");
    }
}
