// Stand-in for Minecraft's Entity: position, motion, rotation, box, synched data, tags, attachments,
// removal and save/load. tick() is the per-tick entry point the level calls; motion is applied plainly
// (position += deltaMovement, then damped), without gravity or block collision.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    /** Motion left after each tick; below this speed an entity stops. */
    private static final double DAMPING = 0.5;
    /** Where the persistent Fabric attachments are saved, by their ids. */
    private static final String ATTACHMENTS = "fabric:attachments";

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;

    public int tickCount;
    public boolean noPhysics;
    public boolean hurtMarked;
    public double fallDistance;
    private boolean noGravity;
    private boolean silent;
    private boolean shiftKeyDown;
    private Pose pose = Pose.STANDING;
    private Component customName;
    private RemovalReason removalReason;
    private final Set<String> tags = new LinkedHashSet<>();
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        // Only the subclass's entries go into the synched data here. The game's constructor first
        // defines the shared ones (flags, air supply, custom name, silent, no gravity, pose,
        // frozen ticks), which this stub keeps as plain fields or leaves out.
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    // ---- identity ----

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    /** The entity is now in this level (on changing dimension). */
    protected void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    // ---- entity tags ----

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    // ---- position, motion, rotation ----

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public int getBlockX() {
        return blockPosition().getX();
    }

    public int getBlockY() {
        return blockPosition().getY();
    }

    public int getBlockZ() {
        return blockPosition().getZ();
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = dimensions.makeBoundingBox(x, y, z);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** Places the entity and turns it, resetting the previous-tick values too. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void setOldPosAndRot() {
        xo = xOld = position.x;
        yo = yOld = position.y;
        zo = zOld = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public boolean teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        return true;
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void push(Vec3 motion) {
        setDeltaMovement(deltaMovement.add(motion));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYHeadRot() {
        return 0.0f;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    /** Unit vector of where the entity looks: yaw 0 faces +Z, pitch up is negative. */
    public Vec3 getLookAngle() {
        return calculateViewVector(getXRot(), getYRot());
    }

    /**
     * The partial tick is ignored here; the game interpolates between the previous and the current
     * rotation.
     */
    public Vec3 getViewVector(float partialTick) {
        return getLookAngle();
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }

    /** Turns to face the target from the eyes or the feet. */
    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x;
        double dy = target.y - from.y;
        double dz = target.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        setXRot((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
        // Neither angle is wrapped here, so the yaw can run from -270 to 90 degrees. For example,
        // dx = -1 and dz = -0.001 give about -179.9 - 90 = -269.9, where the game wraps both
        // angles into -180 to 180 and gets about 90.1.
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f);
        setYHeadRot(getYRot());
        xRotO = getXRot();
        yRotO = getYRot();
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    // ---- size and pose ----

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    /** Re-reads the dimensions for the current pose and rebuilds the box around the feet. */
    public void refreshDimensions() {
        this.dimensions = getDimensions(getPose());
        this.bb = dimensions.makeBoundingBox(position);
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
        refreshDimensions();
    }

    public double getViewScale() {
        return 1.0;
    }

    public boolean shouldRenderAtSqrDistance(double distanceSqr) {
        AABB box = getBoundingBox();
        double size = (box.maxX - box.minX + box.maxY - box.minY + box.maxZ - box.minZ) / 3.0;
        double r = size * 64.0 * getViewScale();
        return distanceSqr < r * r;
    }

    // ---- state flags ----

    /** Without gravity or jumping here, an entity stands on the ground unless it floats or passes through blocks. */
    public boolean onGround() {
        return !noGravity && !noPhysics;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** No invisibility effects exist in this host. */
    public boolean isInvisible() {
        return false;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    /** Sneaking: also switches between the standing and the crouching pose. */
    public void setShiftKeyDown(boolean down) {
        // The game's version only sets the sneaking flag; players change pose during their own
        // tick, not here.
        this.shiftKeyDown = down;
        if (pose == Pose.STANDING || pose == Pose.CROUCHING) setPose(down ? Pose.CROUCHING : Pose.STANDING);
    }

    public boolean isCrouching() {
        return pose == Pose.CROUCHING;
    }

    /** Players here have no movement input, so nobody sprints or swims. */
    public boolean isSprinting() {
        return false;
    }

    public boolean isSwimming() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    /**
     * Riding is absent here: both checks are fixed at false and stopRiding does nothing, where the
     * game tracks a vehicle and its passengers.
     */
    public boolean isPassenger() {
        return false;
    }

    public boolean isVehicle() {
        return false;
    }

    public void stopRiding() {
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return isPickable();
    }

    public boolean isIgnoringBlockTriggers() {
        return false;
    }

    public PushReaction getPistonPushReaction() {
        return PushReaction.NORMAL;
    }

    public void resetFallDistance() {
        this.fallDistance = 0.0;
    }

    // ---- fluids ----

    /** How deep the entity stands in the fluid: from its feet to the top of the fluid column. */
    public double getFluidHeight(TagKey<Fluid> fluid) {
        // Counts whole fluid blocks upward from the feet block, at most 16 above it, whatever
        // their fluid level. Feet at y 64.2 with water in blocks 64 to 66 give 67 - 64.2 = 2.8.
        // The game instead stores a height per fluid tag, updated each tick from the fluid
        // surfaces over the bounding box.
        BlockPos feet = blockPosition();
        if (!level.getFluidState(feet).is(fluid)) return 0.0;
        BlockPos top = feet;
        while (level.getFluidState(top.above()).is(fluid) && top.getY() - feet.getY() < 16) top = top.above();
        return top.getY() + 1.0 - getY();
    }

    public boolean isInWater() {
        return getFluidHeight(FluidTags.WATER) > 0.0;
    }

    public boolean isInLava() {
        return getFluidHeight(FluidTags.LAVA) > 0.0;
    }

    public double getFluidJumpThreshold() {
        return getEyeHeight() < 0.4 ? 0.0 : 0.4;
    }

    // ---- ticking ----

    /** One game tick: remembers the last position, ages, checks the void and applies the motion. */
    public void tick() {
        setOldPosAndRot();
        tickCount++;
        if (getY() < level.getMinY() - 64) onBelowWorld();
        applyMotion();
    }

    /** Moves by the current motion, then damps it. */
    protected void applyMotion() {
        Vec3 d = deltaMovement;
        if (d.lengthSqr() == 0.0) return;
        setPos(position.add(d));
        Vec3 next = d.scale(DAMPING);
        deltaMovement = next.lengthSqr() < 1.0e-6 ? Vec3.ZERO : next;
    }

    /** Falling out of the world removes the entity. */
    protected void onBelowWorld() {
        discard();
    }

    // ---- damage and interaction ----

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    /**
     * Only removal makes an entity invulnerable here. The game also honours the invulnerable flag
     * (unless the damage bypasses it) and lets fire-immune kinds ignore fire damage.
     */
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isRemoved();
    }

    /** True when an attack on this entity does nothing. */
    public boolean skipAttackInteraction(Entity attacker) {
        return false;
    }

    /** A player's right-click on this entity. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    // ---- removal ----

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    /** Marks the entity removed; the level drops it (and fires the unload event) when it next ticks. */
    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
    }

    /** Back in play after a removal that keeps the entity (a change of dimension). */
    public void unsetRemoved() {
        removalReason = null;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public boolean shouldBeSaved() {
        return !isRemoved() || removalReason.shouldSave();
    }

    // ---- save and load ----

    /** Writes the entity's common data (with the persistent attachments), then the kind's own data. */
    public void saveWithoutId(ValueOutput output) {
        // Key names and formats differ from the game's, which keeps Pos, Motion and Rotation
        // lists, the UUID as an int array and the name as a text component. Motion, fire, air and
        // fall distance are not saved here.
        output.putDouble("X", getX());
        output.putDouble("Y", getY());
        output.putDouble("Z", getZ());
        output.putFloat("Yaw", getYRot());
        output.putFloat("Pitch", getXRot());
        output.putString("UUID", uuid.toString());
        output.putBoolean("NoGravity", noGravity);
        output.putBoolean("Silent", silent);
        if (customName != null) output.putString("CustomName", customName.getString());
        output.store("Tags", Codec.STRING.listOf(), List.copyOf(tags));
        CompoundTag saved = new CompoundTag();
        for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) {
            Codec codec = e.getKey().persistenceCodec();
            if (codec != null) codec.encodeStart(NbtOps.INSTANCE, e.getValue()).result()
                    .ifPresent(t -> saved.put(e.getKey().identifier().toString(), (Tag) t));
        }
        if (!saved.isEmpty()) output.store(ATTACHMENTS, CompoundTag.CODEC, saved);
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        setPos(input.getDoubleOr("X", 0.0), input.getDoubleOr("Y", 0.0), input.getDoubleOr("Z", 0.0));
        setYRot(input.getFloatOr("Yaw", 0.0f));
        setXRot(input.getFloatOr("Pitch", 0.0f));
        setOldPosAndRot();
        String id = input.getStringOr("UUID", "");
        if (!id.isEmpty()) uuid = UUID.fromString(id);
        noGravity = input.getBooleanOr("NoGravity", false);
        silent = input.getBooleanOr("Silent", false);
        String name = input.getStringOr("CustomName", "");
        customName = name.isEmpty() ? null : Component.literal(name);
        tags.clear();
        input.read("Tags", Codec.STRING.listOf()).ifPresent(tags::addAll);
        input.read(ATTACHMENTS, CompoundTag.CODEC).ifPresent(saved -> {
            for (String key : saved.keySet()) {
                AttachmentType<?> type = AttachmentRegistry.get(Identifier.parse(key));
                if (type != null && type.isPersistent()) type.persistenceCodec().parse(NbtOps.INSTANCE, saved.get(key))
                        .result().ifPresent(v -> attachments.put(type, v));
            }
        });
        readAdditionalSaveData(input);
    }

    // ---- Fabric data attachments ----

    @SuppressWarnings("unchecked")
    public <A> A getAttached(AttachmentType<A> type) {
        return (A) attachments.get(type);
    }

    public <A> A getAttachedOrElse(AttachmentType<A> type, A defaultValue) {
        A v = getAttached(type);
        return v != null ? v : defaultValue;
    }

    public <A> A getAttachedOrCreate(AttachmentType<A> type, Supplier<A> initializer) {
        A v = getAttached(type);
        if (v == null) {
            v = initializer.get();
            setAttached(type, v);
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    public <A> A setAttached(AttachmentType<A> type, A value) {
        return (A) (value == null ? attachments.remove(type) : attachments.put(type, value));
    }

    public boolean hasAttached(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <A> A removeAttached(AttachmentType<A> type) {
        return (A) attachments.remove(type);
    }

    /** Takes over the attachments of the entity this one replaces: all of them, or after a death only those marked copy-on-death. */
    public void transferAttachments(Entity original, boolean all) {
        for (Map.Entry<AttachmentType<?>, Object> e : original.attachments.entrySet()) {
            if (all || e.getKey().copyOnDeath()) attachments.put(e.getKey(), e.getValue());
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id
                + String.format(", x=%.2f, y=%.2f, z=%.2f]", getX(), getY(), getZ());
    }

    /**
     * Only the save flag is kept here; in the game each reason also says whether the entity is
     * destroyed, which is true for KILLED and DISCARDED.
     */
    public enum RemovalReason {
        KILLED(false),
        DISCARDED(false),
        UNLOADED_TO_CHUNK(true),
        UNLOADED_WITH_PLAYER(false),
        CHANGED_DIMENSION(false);

        private final boolean save;

        RemovalReason(boolean save) {
            this.save = save;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
