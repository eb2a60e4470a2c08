package me.c356.weraisedamonster.entity;

import java.util.ArrayDeque;
import java.util.UUID;
import java.util.function.Consumer;

import me.c356.weraisedamonster.animation.LocomotionPick;
import me.c356.weraisedamonster.animation.RigAsset;
import me.c356.weraisedamonster.assets.ActionFallback;
import me.c356.weraisedamonster.assets.AssetIds;
import me.c356.weraisedamonster.assets.ServerRigs;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.story.Beats;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The creature's entity: synced stage, flags, actions and appearance, plus its
 * follow and scripted movement. Its hitbox is sized per stage.
 */
public class PodkidyshEntity extends PathfinderMob {
    private static final EntityDataAccessor<Integer> DATA_STAGE = SynchedEntityData.defineId(PodkidyshEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> DATA_ACTION = SynchedEntityData.defineId(PodkidyshEntity.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_ACTION_START = SynchedEntityData.defineId(PodkidyshEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_ACTION_LOOP = SynchedEntityData.defineId(PodkidyshEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_FLAGS = SynchedEntityData.defineId(PodkidyshEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TALK_START = SynchedEntityData.defineId(PodkidyshEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TALK_TICKS = SynchedEntityData.defineId(PodkidyshEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<ItemStack> DATA_CARRIED = SynchedEntityData.defineId(PodkidyshEntity.class,
            EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Integer> DATA_PATCHES = SynchedEntityData.defineId(PodkidyshEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_PATCH_RGB = SynchedEntityData.defineId(PodkidyshEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_DISSOLVE_START = SynchedEntityData.defineId(PodkidyshEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_STAGE = SynchedEntityData.defineId(PodkidyshEntity.class,
            EntityDataSerializers.INT);
    /** Carrier's entity id while a player carries it on their shoulder, -1 otherwise. */
    private static final EntityDataAccessor<Integer> DATA_SHOULDER = SynchedEntityData.defineId(PodkidyshEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> DATA_PATCH_OWNER = SynchedEntityData.defineId(PodkidyshEntity.class,
            EntityDataSerializers.STRING);

    // Bit flags, stored as one int so they sync as a single field.
    public static final int FLAG_BLOOD = 1;
    public static final int FLAG_CLAW_BROKEN = 1 << 1;
    public static final int FLAG_HIDDEN = 1 << 2;
    /** Transient: not written to the save. */
    public static final int FLAG_BURNING = 1 << 3;
    /** Transient: not written to the save. */
    public static final int FLAG_SMOKE = 1 << 4;
    /** Face mode: body and head are pinned to the yaw, no turn cap while following. */
    public static final int FLAG_FACE = 1 << 5;
    /** Egg phase. */
    public static final int FLAG_EGG = 1 << 6;
    /** One-off head spin. */
    public static final int FLAG_HEAD_TWIST = 1 << 7;
    /** Head held 180° over the back — while moving, yaw is flipped and it walks backwards. */
    public static final int FLAG_HEAD_BACK = 1 << 8;

    /** Per-stage hitbox [width, height], index = stage-1. */
    static final float[][] SIZE = {
        {0.6f, 0.8f}, {0.6f, 1.0f}, {0.6f, 1.8f}, {1.0f, 2.6f}, {1.6f, 3.5f}
    };

    /** Default stage speeds, index = stage-1. */
    static final double[] SPEED = {0.26, 0.28, 0.24, 0.25, 0.30};
    /** Server yaw turn cap (deg/tick) per stage — baby snaps fast, big turns slow. */
    static final float[] TURN_PER_TICK = {40f, 30f, 16f, 14f, 12f};
    /**
     * May stay null; every use checks for null first.
     */
    public static Hooks hooks;

    /** Callbacks the story layer hands in. */
    public interface Hooks {
        void onHurt(PodkidyshEntity creature, DamageSource source, float amount);
        void onTeleportToParent(PodkidyshEntity creature, ServerPlayer player, boolean wasLocked);
        /** May a recovery teleport land here? */
        default boolean mayHop(PodkidyshEntity creature, Vec3 to) { return true; }
        /** Is this block one the creature must never stand on or path through?
         *  Drives its pathfinder. */
        default boolean forbidden(PodkidyshEntity creature, int x, int y, int z) { return false; }
    }

    public enum Mode {
        /** Walk to the parent and keep a few blocks of distance. */
        FOLLOW,
        /** Stand still. */
        STAY,
        /** Walk to a fixed point. */
        GOTO,
        /** Lead the parent to a point, waiting when they fall behind. */
        GUIDE,
        /** Hunt a specific player. */
        CHASE,
        /** Out of the world: invisible, not pickable, ignores hits. */
        HIDDEN
    }

    private Mode mode = Mode.FOLLOW;
    private UUID followTarget;
    private Vec3 moveTarget;
    /** Distance walked since the last jingle — a little sound on a cadence. */
    private double walkedSinceJingle;
    private Consumer<PodkidyshEntity> onArrive;
    /** Speed multiplier for GOTO/CHASE/GUIDE — scripts scale it up or down. */
    private double speedFactor = 1.0;

    private final ArrayDeque<Vec3> trail = new ArrayDeque<>();
    private double bestDistance = Double.MAX_VALUE;
    private int bestAt;
    private Vec3 mamaAtBest;

    /**
     * Samples are one second apart, so the window spans about 3 s.
     */
    static final int STUCK_WINDOW = 3;
    static final double STUCK_MOVE = 0.5;

    /** Grace ticks after a non-looping action's clip ends before it returns to idle. */
    static final int ACTION_GRACE = 40;

    /** UUID of the player carrying it on their shoulder, null otherwise. */
    private UUID shoulderCarrier;
    /** Shoulder offset from the carrier's feet (blocks). */
    public static final double SHOULDER_SIDE = 0.4;
    public static final double SHOULDER_UP = 1.47;
    public static final double SHOULDER_UP_CROUCH = 1.27;
    /** Default patch tint (0xD8A27E). */
    public static final int DEFAULT_SKIN = 0xD8A27E;

    /** Whether the creature opens doors. The goal is registered only when
     *  this first turns on. */
    private boolean opensDoors;
    private OpenDoorGoal doorGoal;
    /** Default scene lease length, in ticks. */
    public static final long DEFAULT_HOLD_TICKS = 1200L;

    public PodkidyshEntity(EntityType<? extends PodkidyshEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        this.setNoGravity(false);
        // Caps turning speed while following.
        this.moveControl = new SmoothMoveControl(this);
    }

    /** Walking routes: cells the house deny-zone forbids are BLOCKED, and each
     *  followed path is smoothed by cutting straight to reachable nodes. */
    @Override
    protected PathNavigation createNavigation(Level level) {
        var nav = new GroundPathNavigation(this, level) {
            @Override
            protected PathFinder createPathFinder(int maxVisitedNodes) {
                // Assigning the navigation's own nodeEvaluator makes vanilla node handling use
                // this evaluator as well.
                this.nodeEvaluator = new HouseAwareEvaluator();
                this.nodeEvaluator.setCanPassDoors(true);
                return new PathFinder(nodeEvaluator, maxVisitedNodes);
            }

            @Override
            protected void followThePath() {
                // Smoothing runs after vanilla has advanced the path this tick.
                super.followThePath();
                smoothPath(this.path);
            }
        };
        nav.setCanFloat(true);
        return nav;
    }

    /** Wade, never swim: jump while the water is deeper than {@link #swimDepth()},
     *  or while in lava. */
    private void tickSwim() {
        if (hasFlag(FLAG_HIDDEN) || isNoGravity() || isPassenger()) return;
        boolean deep = isInWater() && getFluidHeight(FluidTags.WATER) > swimDepth();
        // An 80% chance per tick keeps it bobbing rather than jumping on a fixed beat.
        if ((deep || isInLava()) && getRandom().nextFloat() < 0.8f) {
            getJumpControl().jump();
        }
    }

    /** How deep the creature may walk before it jump-wades: the vanilla jump
     *  threshold or 45% of its height, whichever is larger. */
    public double swimDepth() {
        // Example: stage 5 (height 3.5) wades through water up to 1.575 blocks deep.
        return Math.max(this.getFluidJumpThreshold(), this.getBbHeight() * 0.45);
    }

    static final class HouseAwareEvaluator extends WalkNodeEvaluator {
        @Override
        public PathType getPathTypeOfMob(
                PathfindingContext context,
                int x, int y, int z, Mob mob) {
            // The hook is checked first, so a forbidden cell is blocked even when it holds leaves.
            if (mob instanceof PodkidyshEntity c && hooks != null && hooks.forbidden(c, x, y, z)) {
                return PathType.BLOCKED;
            }
            var type = super.getPathTypeOfMob(context, x, y, z, mob);
            // The big form walks THROUGH the tree line — leaves are clutter, not walls.
            if (type == PathType.LEAVES
                    && mob instanceof PodkidyshEntity c && c.stage() >= 4) {
                return PathType.OPEN;
            }
            return type;
        }
    }

    /** Whether the hooks forbid this block to the creature. */
    public boolean forbiddenAt(BlockPos p) {
        return hooks != null && hooks.forbidden(this, p.getX(), p.getY(), p.getZ());
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 40.0)
            .add(Attributes.MOVEMENT_SPEED, SPEED[0])
            .add(Attributes.FOLLOW_RANGE, 64.0)
            .add(Attributes.STEP_HEIGHT, 1.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every accessor of this class, including DATA_FACE_OF and DATA_ATTACH declared further
        // down, must be defined here before get or set works on it.
        builder.define(DATA_STAGE, 1);
        builder.define(DATA_ACTION, "");
        builder.define(DATA_ACTION_START, 0);
        builder.define(DATA_ACTION_LOOP, false);
        builder.define(DATA_FLAGS, 0);
        builder.define(DATA_TALK_START, 0);
        builder.define(DATA_TALK_TICKS, 0);
        builder.define(DATA_CARRIED, ItemStack.EMPTY);
        builder.define(DATA_DISSOLVE_START, 0);
        builder.define(DATA_VISUAL_STAGE, 0);
        builder.define(DATA_PATCHES, 0);
        builder.define(DATA_PATCH_RGB, DEFAULT_SKIN);
        builder.define(DATA_PATCH_OWNER, "");
        builder.define(DATA_FACE_OF, "");
        builder.define(DATA_ATTACH, "");
        builder.define(DATA_SHOULDER, -1);
    }

    public int stage() {
        // The clamp keeps the SIZE, SPEED and TURN_PER_TICK indexes within 0–4, even for a bad
        // synced value.
        return Mth.clamp(entityData.get(DATA_STAGE), 1, 5);
    }

    /** What the model wears — equals {@link #stage()} unless a valid visual stage is set. */
    public int visualStage() {
        int v = entityData.get(DATA_VISUAL_STAGE);
        // The default 0, or any value outside 1–5, means it shows the real stage.
        return v >= 1 && v <= 5 ? v : stage();
    }

    public void setStage(int stage) {
        stage = Mth.clamp(stage, 1, 5);
        this.entityData.set(DATA_STAGE, stage);
        // Base movement speed tracks the stage.
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(SPEED[stage - 1]);
        this.refreshDimensions();
    }

    public void setVisualStage(int stage) {
        this.entityData.set(DATA_VISUAL_STAGE, stage);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // Clients derive the hitbox from the synced stage, so they must recompute it when the
        // stage arrives.
        if (DATA_STAGE.equals(accessor)) {
            this.refreshDimensions();
        }
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        float[] s = SIZE[stage() - 1];
        return EntityDimensions.scalable(s[0], s[1]);
    }

    public boolean hasFlag(int flag) {
        return (entityData.get(DATA_FLAGS) & flag) != 0;
    }

    // ---- shoulder carry (noclip, parked on the player) ----

    /** Carrier entity id straight from synced data, -1 for none —
     *  safe on the client, where {@link #shoulderCarrier} is never set. */
    public int shoulderCarrierId() { return entityData.get(DATA_SHOULDER); }

    public UUID shoulderCarrier() { return shoulderCarrier; }

    public boolean onShoulder() { return shoulderCarrierId() >= 0; }

    /** Park it on a player's shoulder (noclip, no gravity, STAY), or set it down
     *  (carrier == null). */
    public void setShoulder(Player carrier) {
        this.shoulderCarrier = carrier == null ? null : carrier.getUUID();
        this.entityData.set(DATA_SHOULDER, carrier == null ? -1 : carrier.getId());
        // Noclip and no gravity keep it from colliding with or falling off the carrier.
        this.noPhysics = carrier != null;
        this.setNoGravity(carrier != null);
        this.setDeltaMovement(Vec3.ZERO);
        this.fallDistance = 0;
        if (carrier != null) {
            // setMode also drops any scene lease.
            this.setMode(Mode.STAY);
            Vec3 at = shoulderPos(carrier, 1f);
            this.setPos(at.x, at.y, at.z);
        }
    }

    /** World position of a carrier's shoulder, interpolated by the partial tick. */
    public static Vec3 shoulderPos(Entity carrier, float partial) {
        double x = Mth.lerp(partial, carrier.xo, carrier.getX());
        double y = Mth.lerp(partial, carrier.yo, carrier.getY());
        double z = Mth.lerp(partial, carrier.zo, carrier.getZ());
        float yaw = carrier instanceof LivingEntity le
            ? Mth.rotLerp(partial, le.yBodyRotO, le.yBodyRot)
            : carrier.getYRot();
        double r = Math.toRadians(yaw);
        double up = carrier.isCrouching() ? SHOULDER_UP_CROUCH : SHOULDER_UP;
        // Example: yaw 0 puts it 0.4 toward −X and 1.47 above the feet, or 1.27 when crouching.
        return new Vec3(x - Math.cos(r) * SHOULDER_SIDE, y + up, z - Math.sin(r) * SHOULDER_SIDE);
    }

    @Override
    public void tick() {
        // Runs before super.tick(), so movement this tick starts from the shoulder position.
        if (!level().isClientSide() && shoulderCarrier != null && level() instanceof ServerLevel sl) {
            var carrier = sl.getServer().getPlayerList().getPlayer(shoulderCarrier);
            // A player who respawns or changes dimension gets a new entity id, so the synced id is
            // refreshed from the UUID.
            if (carrier != null && carrier.getId() != shoulderCarrierId()) {
                entityData.set(DATA_SHOULDER, carrier.getId());
            }
            // If the carrier is offline, in another level or dead, it stays where it is, still
            // without physics or gravity.
            if (carrier != null && carrier.level() == sl && carrier.isAlive()) {
                Vec3 at = shoulderPos(carrier, 1f);
                this.setPos(at.x, at.y, at.z);
                this.setDeltaMovement(Vec3.ZERO);
                this.setYRot(carrier.yBodyRot);
                this.yBodyRot = carrier.yBodyRot;
                this.yHeadRot = carrier.yBodyRot; // face where the carrier's body faces
                this.fallDistance = 0;
            }
        }
        super.tick();
        // Expiry is only checked every 10 ticks, so an action may run up to 9 ticks past its
        // limit.
        if (!level().isClientSide() && this.tickCount % 10 == 0) expireAction();
        // Face mode pins body and head to the yaw.
        if (hasFlag(FLAG_FACE)) {
            this.yBodyRot = this.getYRot();
            this.yHeadRot = this.getYRot();
        }
    }

    public void setFlag(int flag, boolean on) {
        int f = entityData.get(DATA_FLAGS);
        entityData.set(DATA_FLAGS, on ? f | flag : f & ~flag);
    }

    public int flags() {
        return entityData.get(DATA_FLAGS);
    }

    /** True while hidden. */
    @Override
    public boolean isInvisible() {
        return hasFlag(FLAG_HIDDEN) || super.isInvisible();
    }

    // ---- one-shot action from a script ----

    /** Clip name currently playing, or empty for looping idle. */
    public String action() {
        return entityData.get(DATA_ACTION);
    }

    public int actionStartTick() {
        return entityData.get(DATA_ACTION_START);
    }

    /** True if the current action loops instead of expiring. */
    public boolean actionLoop() {
        return entityData.get(DATA_ACTION_LOOP);
    }

    /**
     * Trigger an animation action. A looping clip holds; a non-looping clip
     * returns to idle once its length (plus grace) has passed. On the server a
     * clip the current stage's rig lacks is resolved to a fallback.
     */
    public void playAction(String clip, boolean loop) {
        // The fallback only applies on the server with a loaded rig; otherwise the name is stored
        // as given.
        if (!level().isClientSide() && clip != null && !clip.isEmpty()) {
            RigAsset rig = ServerRigs.rigOrNull(AssetIds.stage(visualStage()));
            if (rig != null) clip = ActionFallback.resolve(clip, rig::hasClip);
        }
        this.entityData.set(DATA_ACTION, clip == null ? "" : clip);
        this.entityData.set(DATA_ACTION_LOOP, loop);
        // Game time is truncated to int for syncing; expireAction subtracts it from the long game
        // time.
        this.entityData.set(DATA_ACTION_START, (int) this.level().getGameTime());
    }

    /** Returns to idle once a non-looping action outlives its clip. The style
     *  swaps ({@link LocomotionPick#HOLD}) bypass expiry entirely. Duration is the
     *  clip length from the server rig (2 s if unknown). */
    void expireAction() {
        String a = action();
        // Empty means already idle. Looping clips and the HOLD names never expire.
        if (a.isEmpty() || actionLoop() || LocomotionPick.HOLD.contains(a)) return;
        float seconds = ServerRigs.clipSeconds(AssetIds.stage(visualStage()), a, 2f);
        // Example: a 1.5 s clip is 30 ticks, plus 40 grace, so it returns to idle after 70 ticks.
        // A clip of unknown length counts as 2 s, giving 80 ticks.
        if (level().getGameTime() - actionStartTick() > Math.round(seconds * 20f) + ACTION_GRACE) {
            playAction("", false);
        }
    }

    // ---- patches ----

    public int patches() { return entityData.get(DATA_PATCHES); }

    public int patchRgb() { return entityData.get(DATA_PATCH_RGB); }

    public void setPatches(int level, int rgb) {
        // The level is clamped to 0–3, and the tint is kept to 24-bit RGB.
        entityData.set(DATA_PATCHES, Math.max(0, Math.min(3, level)));
        entityData.set(DATA_PATCH_RGB, rgb & 0xFFFFFF);
    }

    public String patchOwner() { return entityData.get(DATA_PATCH_OWNER); }

    public void setPatchOwner(String name) {
        entityData.set(DATA_PATCH_OWNER, name == null ? "" : name);
    }

    // ---- face overlay ----

    private static final EntityDataAccessor<String> DATA_FACE_OF = SynchedEntityData.defineId(
            PodkidyshEntity.class, EntityDataSerializers.STRING);

    /** Whose face the overlay shows; empty = none. */
    public String faceOf() { return entityData.get(DATA_FACE_OF); }

    public void setFaceOf(String name) {
        entityData.set(DATA_FACE_OF, name == null ? "" : name);
    }

    // ---- attachments ----

    /** Asset id of the attached prop's model (empty = none). */
    private static final EntityDataAccessor<String> DATA_ATTACH = SynchedEntityData.defineId(
            PodkidyshEntity.class, EntityDataSerializers.STRING);

    public String attached() { return entityData.get(DATA_ATTACH); }

    public void setAttached(String assetId) {
        entityData.set(DATA_ATTACH, assetId == null ? "" : assetId);
    }

    // ---- doors: no goal unless asked for ----

    /** Let the creature open doors. Server only; safe to call often. */
    public void setOpensDoors(boolean on) {
        // A repeated value is a no-op, and clients never change it.
        if (on == opensDoors || level().isClientSide()) return;
        opensDoors = on;
        setOpensDoorsQuiet(on);
        // The goal is created once. Turning doors off later only clears the navigation's door
        // flag, and the goal stays registered.
        if (on && doorGoal == null) {
            // Only stage 3 plays the door animation, and only when otherwise idle.
            doorGoal = new OpenDoorGoal(this, true) {
                @Override public void start() {
                    super.start();
                    if (stage() == 3 && action().isEmpty()) {
                        playAction("door_open", false);
                    }
                }
            };
            goalSelector.addGoal(1, doorGoal);
        }
    }

    /** Apply the door flag to the live nav without touching the goal; the
     *  stored {@link #opensDoors} setting still keeps doors enabled. */
    public void setOpensDoorsQuiet(boolean on) {
        if (getNavigation() instanceof GroundPathNavigation g) {
            // ORed with the stored setting, so a quiet "off" can't override an enabled setting.
            g.setCanOpenDoors(on || opensDoors);
        }
    }

    public boolean opensDoors() { return opensDoors; }

    /** Stop whatever action it's playing immediately. */
    public void clearAction() {
        if (!action().isEmpty()) playAction("", false);
    }

    // ---- speech: the model lip-syncs while talking ----

    public int talkStartTick() { return entityData.get(DATA_TALK_START); }

    public int talkTicks() { return entityData.get(DATA_TALK_TICKS); }

    /** Start talking at a specific tick, for the given number of ticks. */
    public void talkAt(long startTick, int ticks) {
        // Negative durations become 0. The start is truncated to int like the other synced ticks.
        entityData.set(DATA_TALK_TICKS, Math.max(0, ticks));
        entityData.set(DATA_TALK_START, (int) startTick);
    }

    /** Start talking now for the given number of ticks. */
    public void talk(int ticks) {
        entityData.set(DATA_TALK_TICKS, Math.max(0, ticks));
        entityData.set(DATA_TALK_START, (int) this.level().getGameTime());
    }

    // ---- carried item ----

    /** The stack it's holding, or empty. */
    public ItemStack carried() { return entityData.get(DATA_CARRIED); }

    public void setCarried(ItemStack stack) {
        // Stores a copy, so later changes to the caller's stack don't reach the synced value.
        entityData.set(DATA_CARRIED, stack == null ? ItemStack.EMPTY : stack.copy());
    }

    // ---- despawn-dissolve ----

    public int dissolveStartTick() { return entityData.get(DATA_DISSOLVE_START); }

    /** Mark it as going away — clients render the dissolve from this tick. */
    public void startDissolve() {
        // At least 1, so the default 0 keeps meaning "not dissolving".
        entityData.set(DATA_DISSOLVE_START, (int) Math.max(1, level().getGameTime()));
    }

    public Mode mode() {
        return mode;
    }

    /**
     * Behavior (re)switch — drops any scene lease on purpose: this is the force
     * channel. Owned movement uses {@link #hold} or the owner-tagged {@link #goTo}.
     */
    public void setMode(Mode mode) {
        applyMode(mode);
        this.owner = SceneOwner.unowned();
    }

    private void applyMode(Mode mode) {
        // modeSince only moves on a real change of mode.
        if (mode != this.mode) modeSince = this.level().getGameTime();
        this.mode = mode;
        this.onArrive = null;
        this.idleSpot = null;
        this.speedFactor = 1.0;
        // The hidden flag always follows the mode.
        setFlag(FLAG_HIDDEN, mode == Mode.HIDDEN);
        this.getNavigation().stop();
        resetStuck();
    }

    /**
     * Owned behavior: runs the mode and leases it to {@code owner} until
     * {@code untilTick}. The mode is only re-applied on a genuine change; a null
     * owner is a plain {@link #setMode}.
     */
    public void hold(String owner, Mode mode, long untilTick) {
        if (owner == null) { setMode(mode); return; }
        // Re-applied also when the hidden flag disagrees with the mode, for example after setFlag
        // changed it directly.
        if (mode != this.mode || (mode == Mode.HIDDEN) != hasFlag(FLAG_HIDDEN)) {
            applyMode(mode); // a genuine mode change resets stuck/speed/leftovers
        }
        this.owner = SceneOwner.hold(owner, untilTick);
    }

    public void hold(String owner, Mode mode) {
        hold(owner, mode, this.level().getGameTime() + DEFAULT_HOLD_TICKS);
    }

    /** Unseat {@code owner}'s lease if it may; true on success. */
    public boolean release(String owner) {
        if (!this.owner.mayRelease(owner)) return false;
        this.owner = SceneOwner.unowned();
        return true;
    }

    /**
     * Unseat {@code owner} and only then follow {@code followTarget} (if given);
     * false, without following, when the release is refused.
     */
    public boolean release(String owner, UUID followTarget) {
        if (!release(owner)) return false;
        if (followTarget != null) follow(followTarget);
        return true;
    }

    /**
     * Release {@code owner} and follow {@code target}; if the release is refused,
     * still follow as long as nobody holds a lease and it isn't already following.
     */
    public void releaseOrFollow(String owner, UUID target) {
        // A refused release still follows, but only if no lease is held, it isn't already
        // following and a target is given.
        if (!release(owner, target) && !this.owner.held() && mode != Mode.FOLLOW && target != null) {
            follow(target);
        }
    }

    /** Who currently holds the lease. */
    public String sceneOwner() { return owner.owner(); }

    public long sceneUntil() { return owner.until(); }

    public SceneOwner owner() { return owner; }

    /** Game time the current mode was set. */
    public long modeSince() { return modeSince; }

    private SceneOwner owner = SceneOwner.NONE;
    private long modeSince;
    /**
     * Straight walking is only tried under this many blocks from the parent.
     */
    static final double DIRECT_MAX = 24.0;

    void resetStuck() {
        trail.clear();
        bestDistance = Double.MAX_VALUE;
        bestAt = this.tickCount;
        mamaAtBest = null;
    }

    /** Two independent signs: physically not moving (hard stuck), or moving but
     *  making no headway for too long while the parent stays put. */
    boolean stuck(ServerPlayer parent, double d) {
        // Position is sampled once a second and STUCK_WINDOW + 1 samples are kept. The oldest is
        // about 3 s old, and moving under STUCK_MOVE horizontally since then means hard stuck.
        if (this.tickCount % 20 == 0) {
            trail.addLast(this.position());
            while (trail.size() > STUCK_WINDOW + 1) trail.removeFirst();
        }
        // The best distance only improves by more than 1 block. Each improvement records where the
        // parent stood then.
        if (d < bestDistance - 1.0 || mamaAtBest == null) {
            bestDistance = d;
            bestAt = this.tickCount;
            mamaAtBest = parent.position();
        }
        // Already close — never treat that as stuck.
        if (d <= 5.0) return false;
        boolean still = trail.size() > STUCK_WINDOW
            && trail.peekFirst().subtract(this.position()).horizontalDistance() < STUCK_MOVE;
        // Moving without closing in on a parent who stayed put also counts.
        int patience = (MonsterConfig.get().lockedTeleportSeconds + 3) * 20;
        boolean noCloser = this.tickCount - bestAt > patience
            && parent.position().distanceTo(mamaAtBest) < 2.0;
        return still || noCloser;
    }

    public void follow(UUID parent) {
        this.followTarget = parent;
        if (mode != Mode.FOLLOW) setMode(Mode.FOLLOW);
        // Follow is a direct demand — it drops any scene lease.
        this.owner = SceneOwner.unowned();
    }

    public UUID followTarget() {
        return followTarget;
    }

    public void goTo(Vec3 target, double speed, Consumer<PodkidyshEntity> arrive) {
        startGoTo(target, speed, arrive);
        this.owner = SceneOwner.unowned(); // forced
    }

    /** Scripted move that leases the creature to {@code owner} until {@code untilTick}. */
    public void goTo(String owner, Vec3 target, double speed,
                     Consumer<PodkidyshEntity> arrive, long untilTick) {
        startGoTo(target, speed, arrive);
        this.owner = SceneOwner.hold(owner, untilTick);
    }

    public void goTo(String owner, Vec3 target, double speed, Consumer<PodkidyshEntity> arrive) {
        goTo(owner, target, speed, arrive, this.level().getGameTime() + DEFAULT_HOLD_TICKS);
    }

    private void startGoTo(Vec3 target, double speed, Consumer<PodkidyshEntity> arrive) {
        // Re-issuing the same destination keeps the stuck-escalation progress.
        if (mode != Mode.GOTO || moveTarget == null
                || moveTarget.distanceTo(target) > 2.0) {
            gotoBest = Double.MAX_VALUE;
            gotoStuck = 0;
        }
        applyMode(Mode.GOTO);
        this.moveTarget = target;
        this.speedFactor = speed;
        this.onArrive = arrive;
    }

    /**
     * Lead the parent to {@code target} — if they fall far behind, the creature
     * waits for them (and after a while walks back to fetch them), resuming the
     * walk once they catch up. {@code arrive} fires when the waypoint is reached.
     */
    public void guide(Vec3 target, UUID parent, Consumer<PodkidyshEntity> arrive) {
        setMode(Mode.GUIDE);
        this.followTarget = parent;
        this.moveTarget = target;
        this.guideLastWait = null; // wait-starts measure from this trip's first tick
        this.guideWaiting = false;
        this.guideWaitTicks = 0;
        this.onArrive = arrive;
        gotoBest = Double.MAX_VALUE;
        gotoStuck = 0;
    }

    public void chase(UUID target, double speed) {
        setMode(Mode.CHASE);
        this.followTarget = target;
        this.speedFactor = speed;
    }

    public Vec3 moveTarget() {
        return moveTarget;
    }

    /** Player it walks to / follows, resolved against the server. */
    public ServerPlayer followPlayer() {
        if (followTarget == null || !(level() instanceof ServerLevel sl)) return null;
        return sl.getServer().getPlayerList().getPlayer(followTarget);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        tickSwim();
        // The big form clears natural leaves in its way; persistent leaves survive.
        if (stage() >= 4 && this.tickCount % 4 == 0 && !hasFlag(FLAG_HIDDEN)) breakLeaves(level);
        ServerPlayer parent = followPlayer();
        switch (mode) {
            case FOLLOW -> tickFollow(level, parent);
            case STAY, HIDDEN -> this.getNavigation().stop();
            case GOTO -> tickGoTo(moveTarget, 1.0);
            case GUIDE -> tickGuide(parent);
            case CHASE -> {
                if (parent != null && parent.level() == level) {
                    this.getNavigation().moveTo(parent, speedFactor);
                    this.getLookControl().setLookAt(parent, 30f, 30f);
                }
            }
        }
        tickJingle(level);
    }

    // ---- follow-the-parent behavior ----

    /** Stage 3 keeps a fixed close gap; other stages use the configured gaps. */
    double followMin() {
        return stage() == 3 ? 1.2 : MonsterConfig.get().followMinDistance;
    }

    double followMax() {
        return stage() == 3 ? 1.5 : MonsterConfig.get().followMaxDistance;
    }

    private void tickFollow(ServerLevel level, ServerPlayer parent) {
        if (parent == null || parent.isSpectator() || !parent.isAlive()) {
            this.getNavigation().stop();
            return;
        }
        if (parent.level() != level) return;
        double d = this.distanceTo(parent);
        this.getLookControl().setLookAt(parent, 20f, 20f);

        // Held still: stop and watch the parent.
        if (stillNow()) {
            this.getNavigation().stop();
            this.getLookControl().setLookAt(parent, 30f, 30f);
            return;
        }

        // One-shot wander spot: stroll there until it expires, is reached, the
        // parent moves away from it, or a follow spot is set.
        if (idleSpot != null) {
            boolean abandon = this.level().getGameTime() > idleUntil
                || parent.position().distanceTo(idleSpot) > 8
                || followSpot != null
                || position().distanceTo(idleSpot) < 0.8;
            if (!abandon) {
                this.getLookControl().setLookAt(idleSpot.x, this.getEyeY(), idleSpot.z);
                if (this.getNavigation().isDone())
                    this.getNavigation().moveTo(idleSpot.x, idleSpot.y, idleSpot.z, STROLL);
                return;
            }
            idleSpot = null;
        }

        int tp = MonsterConfig.get().teleportDistance;

        // An ordered follow spot: hop there when far (if allowed), path there at
        // mid range, steer straight for the last stretch.
        if (followSpot != null) {
            double ds = this.position().distanceTo(followSpot);
            // Hops only when farther than teleportDistance, allowed by the hooks, and not onto a
            // forbidden cell.
            if (ds > tp && (hooks == null || hooks.mayHop(this, followSpot))
                    && !forbiddenAt(BlockPos.containing(followSpot))) {
                this.getNavigation().stop();
                teleportTo(followSpot.x, followSpot.y, followSpot.z);
            } else if (ds > 1.6) {
                if (this.getNavigation().isDone() || this.tickCount % 20 == 0) {
                    this.getNavigation().moveTo(followSpot.x, followSpot.y, followSpot.z, followSpeed(ds));
                }
            } else if (ds > 0.08) {
                // Fine positioning: pathfinding jitters within a node, so drive
                // straight at the spot.
                this.getNavigation().stop();
                this.getMoveControl().setWantedPosition(followSpot.x, followSpot.y, followSpot.z, 0.5);
            } else {
                this.getNavigation().stop();
            }
            // Stuck tracking is reset every tick a follow spot is active, so an old trail can't
            // trigger a teleport once the spot is cleared.
            resetStuck();
            return;
        }

        // Failsafe: too far from the parent — teleport next to them.
        if (d > tp && teleportNear(parent, false)) return;

        double max = followMax(), min = followMin();
        // Stage 3+ walks a straight line to the parent when the way is checked clear;
        // any doubt (walls, ledges, fluids, the house deny-zone, distance) falls back
        // to pathing.
        if (d > max && stage() >= 3 && d < DIRECT_MAX && directWalk(level, parent.position())) {
            this.getNavigation().stop();
            Vec3 to = parent.position();
            this.getMoveControl().setWantedPosition(to.x, to.y, to.z, followSpeed(d));
            // Force a fresh path plan once straight walking stops.
            followPathTo = Vec3.ZERO;
            if (stuck(parent, d)) teleportNear(parent, true);
            return;
        }
        if (d > max) {
            // Replan when the path ran out, or periodically once the parent has
            // moved away from where the path was planned for.
            if (this.getNavigation().isDone() || (tickCount % 20 == 0
                    && parent.position().distanceTo(followPathTo) > 1.5) && followReplan(parent))
            {
                this.getNavigation().moveTo(parent, followSpeed(d));
                followPathTo = parent.position();
                skipNodesBehind(parent.position());
            }
            if (stuck(parent, d)) teleportNear(parent, true);
        } else {
            resetStuck();
            if (d < min) this.getNavigation().stop();
        }
    }

    /** Replan only when the current path is nearly used up, or the parent moved
     *  well away from where it was planned for. */
    private boolean followReplan(ServerPlayer parent) {
        Path p = this.getNavigation().getPath();
        if (p == null || p.getEndNode() == null) return true;
        // Replan when the path's end is within 6 blocks, or the parent is more than 6 blocks from
        // where the path was planned.
        Vec3 end = Vec3.atBottomCenterOf(p.getEndNode().asBlockPos());
        return end.distanceTo(this.position()) < 6.0 || parent.position().distanceTo(followPathTo) > 6.0;
    }

    private int directCheckedAt = -100;
    private boolean directOk;
    static final int LOOK_AHEAD = 8;
    private Vec3 followSpot;

    /** {@link #walkable} cached for 5 ticks. */
    boolean directWalk(ServerLevel level, Vec3 goal) {
        // Cached for 5 ticks. The initial −100 makes the first call always compute.
        if (this.tickCount - directCheckedAt < 5) return directOk;
        directCheckedAt = this.tickCount;
        directOk = walkable(level, goal);
        return directOk;
    }

    /** Can it walk a straight line to {@code goal}? Samples every half block:
     *  solid floor (at most one step up or down), no fluids, no forbidden cells,
     *  and room for the body. */
    boolean walkable(ServerLevel level, Vec3 goal) {
        Vec3 from = this.position();
        Vec3 line = goal.subtract(from).multiply(1.0, 0.0, 1.0);
        double len = line.length();
        // A zero-length horizontal line, or a height gap over 1.2 blocks, never counts as
        // walkable. So a goal straight above or below always falls back to pathing.
        if (len < 0.001 || Math.abs(goal.y - from.y) > 1.2) return false;
        Vec3 dir = line.scale(1.0 / len);
        double y = from.y;
        AABB body = this.getBoundingBox();
        // Samples at 0.5, 1.0 and so on, strictly short of len. For len = 3 that gives five
        // samples; the goal point itself isn't sampled.
        for (double s = 0.5; s < len; s += 0.5) {
            double x = from.x + dir.x * s;
            double z = from.z + dir.z * s;
            BlockPos floor = BlockPos.containing(x, y - 0.5, z);
            // No sturdy floor: accept a one-block drop if the block below is sturdy, and track the
            // lower height.
            if (!this.level().getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
                BlockPos down = floor.below();
                if (!this.level().getBlockState(down).isFaceSturdy(level, down, Direction.UP)) return false;
                y -= 1.0;
            } else {
                BlockPos feet = floor.above();
                // Blocked at the feet: accept a one-block step up only if the cell above it is
                // clear.
                if (!level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()) {
                    if (!level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()) {
                        return false;
                    }
                    y += 1.0;
                }
            }
            BlockPos cell = BlockPos.containing(x, y, z);
            if (!level.getFluidState(cell).isEmpty() || !level.getFluidState(cell.below()).isEmpty()
                    || forbiddenAt(cell)) {
                return false;
            }
            // The body box is lifted 0.05 and shrunk by 0.05, so resting on the floor or brushing
            // a wall isn't a collision.
            if (!level.noCollision(this, body.move(x - from.x, y - from.y + 0.05, z - from.z).deflate(0.05))) {
                return false;
            }
        }
        // The tracked height must end within 1.2 blocks of the goal.
        return Math.abs(goal.y - y) <= 1.2;
    }

    /** Skips path nodes already reached, and every other tick jumps ahead to the
     *  farthest of the next {@link #LOOK_AHEAD} nodes that is straight-walkable. */
    void smoothPath(Path path) {
        if (path == null || path.isDone() || this.isInWater() || !(this.level() instanceof ServerLevel level)) return;
        int next = path.getNextNodeIndex();
        int last = path.getNodeCount() - 1;
        double reach = this.getBbWidth() / 2.0F + 0.5;
        // Skips nodes already within reach, which is half the width plus 0.5. For stage 5 (width
        // 1.6) that is 1.3 blocks. It never skips past the last node.
        while (next < last && path.getEntityPosAtNode(this, next).subtract(this.position()).horizontalDistance() < reach) {
            next++;
        }
        int best = next;
        if (this.tickCount % 2 == 0) {
            // Only every other tick, since walkable() samples blocks every half block. Candidates
            // must be within 1.2 blocks of its height.
            for (int k = next + 1; k <= Math.min(last, next + LOOK_AHEAD); k++) {
                Vec3 at = path.getEntityPosAtNode(this, k);
                if (Math.abs(at.y - this.getY()) <= 1.2 && walkable(level, at)) {
                    best = k;
                }
            }
        }
        // Only ever moves the index forward, never back onto nodes already passed.
        if (best > path.getNextNodeIndex()) {
            path.setNextNodeIndex(best);
        }
    }

    private long stillUntil = -1L;
    private Vec3 idleSpot;
    private long idleUntil;
    static final double CATCH_UP = 1.45;
    static final double CALM = 1.0;
    static final double STROLL = 0.8;

    public void holdStill(int ticks) {
        stillUntil = this.level().getGameTime() + ticks;
        idleSpot = null;
        this.getNavigation().stop();
    }

    public void setIdleSpot(Vec3 spot, int ticks) {
        idleSpot = spot;
        idleUntil = this.level().getGameTime() + ticks;
    }

    public boolean stillNow() {
        return this.level().getGameTime() < stillUntil;
    }

    public void setFollowSpot(Vec3 spot) {
        followSpot = spot;
    }

    public Vec3 followSpot() {
        return followSpot;
    }

    /** Destroys non-persistent leaves in the body box stretched along its motion. */
    private void breakLeaves(ServerLevel level) {
        Vec3 ahead = this.getDeltaMovement().multiply(1.0, 0.0, 1.0);
        // The box is stretched four ticks of horizontal motion ahead and widened 0.15 sideways.
        AABB box = this.getBoundingBox().expandTowards(ahead.scale(4.0)).inflate(0.15, 0.0, 0.15);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            BlockState st = level.getBlockState(p);
            if (st.getBlock() instanceof LeavesBlock && st.hasProperty(LeavesBlock.PERSISTENT)
                    && !st.getValue(LeavesBlock.PERSISTENT)) {
                level.destroyBlock(p, false, this);
            }
        }
    }

    /**
     * Multiplier on the base speed: CATCH_UP beyond 12 blocks, or beyond 8 while Beats.testOff is
     * set, otherwise CALM.
     */
    static double followSpeed(double d) {
        if (Beats.testOff) {
            return d > 8.0 ? CATCH_UP : CALM;
        }
        return d > 12.0 ? CATCH_UP : CALM;
    }

    private Vec3 followPathTo = Vec3.ZERO;
    /**
     * Degrees off the goal direction before slowing starts.
     */
    static final float TURN_SLOW_FROM = 25.0F;
    private Vec3 gotoPlannedFor;

    /** Advances past up to 3 next nodes that lie behind it relative to {@code goal}. */
    private void skipNodesBehind(Vec3 goal) {
        Path path = this.getNavigation().getPath();
        Vec3 toGoal = goal.subtract(this.position()).multiply(1.0, 0.0, 1.0);
        if (path == null || toGoal.lengthSqr() < 0.0001) return;
        // At most 3 nodes per call, and never the last node.
        for (int i = 0; i < 3 && !path.isDone() && path.getNextNodeIndex() < path.getNodeCount() - 1; i++) {
            Vec3 node = Vec3.atBottomCenterOf(path.getNextNodePos());
            Vec3 toNode = node.subtract(this.position()).multiply(1.0, 0.0, 1.0);
            // Stops at the first node that lies ahead, meaning a non-negative dot with the goal
            // direction, and is more than 0.2 blocks away (0.04 = 0.2²).
            if (toNode.dot(toGoal) >= 0.0 && toNode.lengthSqr() > 0.04) return;
            path.advance();
        }
    }

    /** Vanilla movement, plus: walking backwards with the head turned back, and
     *  while following a per-stage turn cap that slows it on sharp turns. */
    static final class SmoothMoveControl extends MoveControl {
        private final PodkidyshEntity owner;
        /** True while the yaw holds a 180° head-back flip. */
        private boolean flipped;

        SmoothMoveControl(PodkidyshEntity owner) {
            super(owner);
            this.owner = owner;
        }

        @Override
        public void tick() {
            // Captured before super.tick(), because vanilla MoveControl switches a MOVE_TO
            // operation back to WAIT while ticking.
            boolean moving = operation == MoveControl.Operation.MOVE_TO;
            // With the flag gone, the flipped yaw is simply where it now faces.
            if ((owner.flags() & FLAG_HEAD_BACK) == 0) flipped = false;
            // Vanilla turning starts from the travel heading, not the flipped one.
            if (moving && flipped) {
                owner.setYRot(owner.getYRot() - 180.0F);
                flipped = false;
            }
            float before = owner.getYRot();
            super.tick();
            // Flipping the yaw by 180° and negating the forward input makes it face away from
            // where it travels. It returns before the turn cap, so the cap never applies here.
            if (moving && (owner.flags() & FLAG_HEAD_BACK) != 0 && owner.getSpeed() > 0.0F) {
                owner.setYRot(owner.getYRot() + 180.0F);
                flipped = true;
                owner.setZza(-owner.getSpeed());
                return;
            }
            if ((owner.flags() & FLAG_FACE) != 0 || owner.mode() != Mode.FOLLOW) return;
            // The turn cap is skipped in face mode and in every mode except FOLLOW.
            float max = TURN_PER_TICK[owner.stage() - 1];
            // wrapDegrees takes the short way round, so turning from 350° to 10° counts as 20°,
            // not −340°. With stage 3's cap of 16, a 40° turn from vanilla is cut back to 16°.
            float delta = Mth.wrapDegrees(owner.getYRot() - before);
            if (Math.abs(delta) > max) {
                owner.setYRot(before + Math.copySign(max, delta));
            }
            if (!moving) return;
            double dx = wantedX - owner.getX();
            double dz = wantedZ - owner.getZ();
            if (dx * dx + dz * dz < 0.0001) return;
            // Yaw of the wanted point in Minecraft's convention, where 0° faces +Z. The factor is
            // degrees per radian.
            float want = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90.0F;
            float left = Math.abs(Mth.wrapDegrees(want - owner.getYRot()));
            // Still facing away from the goal: slow down by the cosine of the gap.
            if (left > TURN_SLOW_FROM) {
                // Example: a 60° gap gives cos = 0.5, so the speed halves. At 90° or more the
                // factor is clamped to 0, and it turns in place.
                owner.setSpeed(owner.getSpeed() * (float) Math.max(0.0, Math.cos(Math.toRadians(left))));
            }
        }
    }

    /** Walks to {@code target}, firing {@code onArrive} within 1.5 blocks. After
     *  100 ticks without progress it hops ahead onto ground, or else tries a detour. */
    private void tickGoTo(Vec3 target, double speed) {
        if (target == null) return;
        double d = this.position().distanceTo(target);
        if (d < 1.5) {
            this.getNavigation().stop();
            if (onArrive != null) {
                Consumer<PodkidyshEntity> a = onArrive;
                onArrive = null;
                a.accept(this);
            }
            return;
        }
        if (d < gotoBest - 0.5) {
            gotoBest = d;
            gotoStuck = 0;
            // The stage only resets once the current detour has run out, so the next escalation
            // starts again at stage 1.
            if (detourTicks <= 0) detourStage = 0;
        } else if (++gotoStuck > 100 && d > 4.0) {
            Vec3 hop = null;
            // Hop distances start at min(6, d − 1) and grow by 4 up to min(32, d). For d = 20 the
            // tries are 6, 10, 14 and 18.
            double ahead = Math.min(6.0, d - 1.0);
            while (hop == null && ahead <= Math.min(32.0, d)) {
                hop = groundAhead(target, ahead);
                ahead += 4.0;
            }
            if (hop != null && !forbiddenAt(BlockPos.containing(hop)) && (hooks == null || hooks.mayHop(this, hop))) {
                teleportTo(hop.x, hop.y, hop.z);
                this.getNavigation().stop();
            } else {
                // Each failed hop advances the detour stage 1 → 2 → 3 → 1. From 0 it goes to 1.
                detourStage = detourStage % 3 + 1;
                detourTicks = 160;
                this.getNavigation().stop();
            }
            // Resets the baseline, so the next escalation waits another 100 ticks from here.
            gotoBest = d;
            gotoStuck = 0;
        }
        if (detourTicks > 0) detourTicks--;
        // && binds tighter than ||. A finished path always replans; otherwise replanning happens
        // only on the once-a-second tick, and only if replanGoTo agrees.
        if (this.getNavigation().isDone() || this.tickCount % 20 == 0 && replanGoTo(target)) {
            // During a detour, head for the detour goal. Beyond 24 blocks, head for open ground 16
            // blocks toward the target, which keeps each path request short. Otherwise head for
            // the target itself.
            Vec3 goal = detourTicks > 0 ? detourGoal(target, d) : d > 24.0 ? groundAhead(target, 16.0) : target;
            if (goal == null) goal = target;
            this.getNavigation().moveTo(goal.x, goal.y, goal.z, speed * speedFactor);
            gotoPlannedFor = target;
        }
    }

    private boolean replanGoTo(Vec3 target) {
        // Replan during a detour, when the target moved more than 1 block from what was planned
        // for, or when there is no path.
        if (detourTicks > 0 || gotoPlannedFor == null || gotoPlannedFor.distanceTo(target) > 1.0) return true;
        Path p = this.getNavigation().getPath();
        if (p == null || p.getEndNode() == null) return true;
        Vec3 end = Vec3.atBottomCenterOf(p.getEndNode().asBlockPos());
        // A path that ends within 8 blocks of the creature but more than 1.5 from the target is a
        // partial one. It gets replanned before it runs out.
        return end.distanceTo(this.position()) < 8.0 && end.distanceTo(target) > 1.5;
    }

    private double gotoBest = Double.MAX_VALUE;
    private int gotoStuck;
    private int detourStage;
    private int detourTicks;
    private Vec3 guideLastWait;
    private boolean guideWaiting;
    private int guideWaitTicks;
    static final int GUIDE_FETCH_TICKS = 300;
    /**
     * May stay null; it is checked for null before each call.
     */
    public static Consumer<PodkidyshEntity> jingle;

    /** Detour stage 1 heads straight at the target (capped to 24 blocks when far);
     *  stages 2 and 3 sidestep 10 blocks left or right, onto the surface. */
    private Vec3 detourGoal(Vec3 target, double d) {
        if (detourStage == 1) {
            // Within 48 blocks it aims at the target; farther out it aims at the point 24 blocks
            // along the line.
            return d <= 48.0 ? target : this.position().add(target.subtract(this.position()).normalize().scale(24.0));
        }
        Vec3 dir = target.subtract(this.position()).multiply(1.0, 0.0, 1.0);
        if (dir.lengthSqr() < 1e-06) return target;
        dir = dir.normalize();
        // (−z, 0, x) is the travel direction turned 90°. Stage 2 steps +10 along it and stage 3
        // steps −10.
        Vec3 side = new Vec3(-dir.z, 0.0, dir.x).scale(detourStage == 2 ? 10.0 : -10.0);
        Vec3 p = this.position().add(side).add(dir.scale(4.0));
        if (this.level() instanceof ServerLevel sl) {
            // The heightmap Y is the first cell above the top motion-blocking, non-leaf block, so
            // the goal stands on that surface.
            int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(p.x),
                    (int) Math.floor(p.z));
            return new Vec3(Math.floor(p.x) + 0.5, y, Math.floor(p.z) + 0.5);
        }
        return p;
    }

    /** Open-sky ground {@code dist} blocks toward the target, trying sideways
     *  offsets; not on logs, leaves, fluids or a thin roof. Null if none. */
    private Vec3 groundAhead(Vec3 target, double dist) {
        if (!(this.level() instanceof ServerLevel sl)) return null;
        Vec3 dir = target.subtract(this.position()).multiply(1.0, 0.0, 1.0);
        if (dir.lengthSqr() < 1e-06) return null;
        dir = dir.normalize();
        Vec3 side = new Vec3(-dir.z, 0.0, dir.x);
        Vec3 base = this.position().add(dir.scale(dist));
        // Offsets alternate sides and widen by 2, up to 10 blocks off the line.
        for (int off : new int[]{0, 2, -2, 4, -4, 6, -6, 8, -8, 10, -10}) {
            int x = (int) Math.floor(base.x + side.x * off);
            int z = (int) Math.floor(base.z + side.z * off);
            int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos below = new BlockPos(x, y - 1, z);
            BlockState st = sl.getBlockState(below);
            // If either of the two blocks under the surface block lacks collision, the surface is
            // a thin cover over a gap, and it is rejected.
            boolean roof = sl.getBlockState(below.below()).getCollisionShape(sl, below.below()).isEmpty()
                    || sl.getBlockState(below.below(2)).getCollisionShape(sl, below.below(2)).isEmpty();
            if (!roof && !st.is(BlockTags.LOGS) && !st.is(BlockTags.LEAVES) && st.getFluidState().isEmpty()
                    && sl.getBlockState(below.above()).getCollisionShape(sl, below.above()).isEmpty()) {
                return new Vec3(x + 0.5, y, z + 0.5);
            }
        }
        return null;
    }

    private void tickGuide(ServerPlayer parent) {
        if (moveTarget == null) return;
        if (guideLastWait == null) guideLastWait = this.position();
        if (parent != null && parent.level() == this.level()) {
            double toParent = this.distanceTo(parent);
            // Very far away: teleport next to the parent, then measure the next wait from the
            // landing point.
            if (toParent > MonsterConfig.get().teleportDistance + 20) {
                teleportNear(parent, false);
                guideLastWait = this.position();
            }
            // The wait starts after leading more than 20 blocks from the last wait point, or once
            // the parent is over 20 blocks away.
            if (!guideWaiting && (this.position().distanceTo(guideLastWait) > 20.0 || toParent > 20.0)) {
                guideWaiting = true;
            }
            if (guideWaiting) {
                // The wait ends under 10 blocks. The gap between 20 and 10 keeps it from toggling
                // at one distance.
                if (toParent < 10.0) {
                    guideWaiting = false;
                    guideWaitTicks = 0;
                    guideLastWait = this.position();
                } else {
                    // Waited too long: go back and fetch the parent.
                    if (++guideWaitTicks > GUIDE_FETCH_TICKS) {
                        this.getLookControl().setLookAt(parent, 30f, 30f);
                        if (this.getNavigation().isDone() || this.tickCount % 20 == 0) {
                            this.getNavigation().moveTo(parent, 1.1);
                        }
                        return;
                    }
                    this.getNavigation().stop();
                    this.getLookControl().setLookAt(parent, 30f, 30f);
                    return;
                }
            }
        }
        // The walk itself reuses GOTO's arrival callback and stuck escalation.
        tickGoTo(moveTarget, 1.0);
    }

    public boolean guideWaiting() {
        return mode == Mode.GUIDE && guideWaiting;
    }

    private void tickJingle(ServerLevel level) {
        if (hasFlag(FLAG_HIDDEN)) return;
        double moved = this.getDeltaMovement().horizontalDistance();
        walkedSinceJingle += moved;
        // The horizontal motion of each tick is summed. Stages 1–2 chime every 0.9 blocks, larger
        // stages every 1.6. The counter resets to 0, dropping any remainder.
        double step = stage() <= 2 ? 0.9 : 1.6;
        if (walkedSinceJingle > step) {
            walkedSinceJingle = 0.0;
            if (jingle != null) jingle.accept(this);
        }
    }

    /** Teleports to standable ground a couple of blocks behind the parent, trying
     *  angles around their back and a few heights. */
    public boolean teleportNear(ServerPlayer parent, boolean wasLocked) {
        // The cast assumes a server level.
        ServerLevel level = (ServerLevel) this.level();
        Vec3 look = parent.getLookAngle();
        // Horizontal angle pointing opposite the parent's look direction, so the first tries land
        // behind them.
        double baseAngle = Math.atan2(-look.z, -look.x);
        for (int attempt = 0; attempt < 24; attempt++) {
            // Attempts fan out from directly behind the parent, alternating sides. Attempts 0 and
            // 1 both land on the base angle, 2 and 3 land at ±0.35 rad, 4 and 5 at ±0.7 rad, and
            // so on. The radius cycles through 2.2, 2.6 and 3.0. For example, attempt 5 lands at
            // base − 0.7 rad, 3.0 blocks out. The last pair reaches ±3.85 rad, which is past π, so
            // late attempts wrap round to the parent's front.
            double a = baseAngle + (attempt % 2 == 0 ? 1 : -1) * (attempt / 2) * 0.35;
            double r = 2.2 + attempt % 3 * 0.4;
            double x = parent.getX() + Math.cos(a) * r;
            double z = parent.getZ() + Math.sin(a) * r;
            // Heights are scanned from 2 above the parent's feet down to 3 below. The first
            // standable, allowed cell wins, so a higher floor is preferred.
            for (int dy = 2; dy >= -3; dy--) {
                BlockPos p = BlockPos.containing(x, parent.getY() + dy, z);
                if (canStandAt(level, p) && !forbiddenAt(p)
                        && (hooks == null || hooks.mayHop(this, new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5)))) {
                    this.getNavigation().stop();
                    teleportTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
                    lookAt(EntityAnchorArgument.Anchor.EYES, parent.getEyePosition());
                    resetStuck();
                    if (hooks != null) hooks.onTeleportToParent(this, parent, wasLocked);
                    return true;
                }
            }
        }
        return false;
    }

    /** Never dies in the void: back to the parent (or a random player), else to
     *  the surface at the world spawn. */
    protected void onBelowWorld() {
        if (!(this.level() instanceof ServerLevel sl)) return;
        ServerPlayer parent = followPlayer();
        if (parent == null) parent = sl.getRandomPlayer();
        this.setDeltaMovement(Vec3.ZERO);
        // Falls back to the world spawn when there is no player in this level, or no landing cell
        // near them.
        if (parent != null && parent.level() == sl && teleportNear(parent, false)) return;
        BlockPos spawn = sl.getRespawnData().pos();
        teleportTo(spawn.getX() + 0.5,
                sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ()),
                spawn.getZ() + 0.5);
    }

    public boolean canStandAt(ServerLevel level, BlockPos p) {
        BlockState below = level.getBlockState(p.below());
        if (!below.isFaceSturdy(level, p.below(), Direction.UP)) return false;
        float h = this.getBbHeight();
        // Checks ceil(height) cells of headroom, for example 4 for stage 5 (3.5) and 1 for stage 1
        // (0.8).
        for (int y = 0; y < Math.ceil(h); y++) {
            BlockState s = level.getBlockState(p.above(y));
            if (!s.getCollisionShape(level, p.above(y)).isEmpty() || !s.getFluidState().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Takes no damage; a player's hit only plays the hurt effect and notifies the hooks. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Hidden, it ignores every hit. Otherwise it always returns false, so no damage is ever
        // applied.
        if (hasFlag(FLAG_HIDDEN)) return false;
        if (source.getEntity() instanceof Player || source.getDirectEntity() instanceof Player) {
            level.broadcastDamageEvent(this, source);
            if (hooks != null) hooks.onHurt(this, source, amount);
        }
        return false;
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return true;
    }

    public void kill(ServerLevel level) {
        // Removed directly, with no death sequence or drops.
        this.remove(Entity.RemovalReason.KILLED);
    }

    public boolean fireImmune() {
        return true;
    }

    public boolean canBreatheUnderwater() {
        return true;
    }

    public boolean isPushable() {
        return false;
    }

    protected void doPush(Entity entity) {}

    public boolean canBeLeashed() {
        return false;
    }

    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    public boolean requiresCustomPersistence() {
        return true;
    }

    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean isPickable() {
        return !hasFlag(FLAG_HIDDEN) && !onShoulder() && super.isPickable();
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        // 160 blocks scaled by the view scale, compared squared against the squared distance.
        double r = 160.0 * getViewScale();
        return distance < r * r;
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("stage", stage());
        // The raw value is saved, so 0 still means "follow the stage" after loading.
        output.putInt("visual_stage", entityData.get(DATA_VISUAL_STAGE));
        // Burning and smoke are transient.
        output.putInt("flags", flags() & ~FLAG_BURNING & ~FLAG_SMOKE);
        output.putInt("patches", patches());
        output.putInt("patch_rgb", patchRgb());
        output.putString("patch_owner", patchOwner());
        output.putString("mode", mode.name());
        output.putInt("dissolve_start", dissolveStartTick());
        if (followTarget != null) {
            output.putString("follow", followTarget.toString());
        }
        if (moveTarget != null) {
            output.putDouble("tx", moveTarget.x);
            output.putDouble("ty", moveTarget.y);
            output.putDouble("tz", moveTarget.z);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Never loads parked on a shoulder.
        this.setNoGravity(false);
        this.noPhysics = false;
        // setStage also resets speed and hitbox for the loaded stage.
        setStage(input.getIntOr("stage", 1));
        entityData.set(DATA_VISUAL_STAGE, input.getIntOr("visual_stage", 0));
        entityData.set(DATA_FLAGS, input.getIntOr("flags", 0));
        entityData.set(DATA_PATCHES, input.getIntOr("patches", 0));
        entityData.set(DATA_PATCH_RGB, input.getIntOr("patch_rgb", DEFAULT_SKIN));
        entityData.set(DATA_PATCH_OWNER, input.getStringOr("patch_owner", ""));
        entityData.set(DATA_DISSOLVE_START, input.getIntOr("dissolve_start", 0));
        try {
            // The field is assigned directly, not through applyMode, so the hidden flag comes from
            // the saved flags. An unknown name falls back to FOLLOW.
            mode = Mode.valueOf(input.getStringOr("mode", Mode.FOLLOW.name()));
        } catch (IllegalArgumentException e) {
            mode = Mode.FOLLOW;
        }
        String f = input.getStringOr("follow", "");
        try {
            followTarget = f.isEmpty() ? null : UUID.fromString(f);
        } catch (IllegalArgumentException e) {
            followTarget = null;
        }
        // NaN marks a missing target; any number present restores it.
        double tx = input.getDoubleOr("tx", Double.NaN);
        if (!Double.isNaN(tx)) {
            moveTarget = new Vec3(tx, input.getDoubleOr("ty", 0.0), input.getDoubleOr("tz", 0.0));
        }
    }
}
