// Stand-in for Minecraft's LivingEntity: health (synched), attributes, body/head rotation, hands,
// walking input, sleeping, and hurt (with its sound)/death with Fabric's ALLOW_DAMAGE / ALLOW_DEATH / AFTER_DEATH
// events.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID =
            SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDimensions SLEEPING_DIMENSIONS = EntityDimensions.fixed(0.2f, 0.2f);

    private final AttributeSupplier attributeDefaults;
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final CombatTracker combatTracker = new CombatTracker(this);
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;
    private BlockPos sleepingPos;
    protected boolean dead;
    public int deathTime;
    public int hurtTime;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    private float speed;
    public float zza;
    private boolean walking;
    public float yya;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributeDefaults = DefaultAttributes.getSupplier(type);
        this.setHealth(this.getMaxHealth());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEALTH_ID, 1.0f);
    }

    // ---- attributes and health ----

    /** The entity's instance of the attribute, made from its type's defaults on first use. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(
                attributeDefaults.hasAttribute(a) ? attributeDefaults.getBaseValue(a) : a.value().getDefaultValue()));
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return getAttribute(attribute).getValue();
    }

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Mth.clamp(health, 0.0f, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0f;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0f;
    }

    public boolean isBaby() {
        return false;
    }

    public CombatTracker getCombatTracker() {
        return combatTracker;
    }

    // ---- rotation and size ----

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    @Override
    public void setOldPosAndRot() {
        super.setOldPosAndRot();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return pose == Pose.SLEEPING ? SLEEPING_DIMENSIONS : getDefaultDimensions(pose);
    }

    public EntityDimensions getDefaultDimensions(Pose pose) {
        return getType().getDimensions();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive();
    }

    /** Pushing another entity aside; this host does not resolve entity collisions. */
    protected void doPush(Entity entity) {
    }

    /** On a ladder, vine or other climbable block; this host's block set has none. */
    public boolean onClimbable() {
        return false;
    }

    // ---- hands ----

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack; else offHand = stack;
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    // ---- walking ----

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    public void setYya(float yya) {
        this.yya = yya;
    }

    // ---- sleeping ----

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    /** Lies down on the bed block: sleeping pose, feet at the bed's centre. */
    public void startSleeping(BlockPos pos) {
        this.sleepingPos = pos;
        setPose(Pose.SLEEPING);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setDeltaMovement(Vec3.ZERO);
    }

    public void stopSleeping() {
        if (sleepingPos == null) return;
        BlockPos bed = sleepingPos;
        sleepingPos = null;
        setPose(Pose.STANDING);
        setPos(bed.getX() + 0.5, bed.getY() + 0.5625, bed.getZ() + 0.5);
    }

    // ---- ticking ----

    /** Ages and moves like any entity, then thinks (server side), walks by its input, and dies away. */
    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying()) {
            tickDeath();
            return;
        }
        if (!level().isClientSide()) serverAiStep();
        travel();
    }

    protected void serverAiStep() {
    }

    /** A living entity moves in travel(), after it has thought. */
    @Override
    protected void applyMotion() {
    }

    /**
     * Walking: one step along the body's facing by the forward input, plus the vertical input; that
     * step is then the entity's motion, and it stops when the input does. Without input, any motion
     * it was given (a push) moves it and dies down.
     */
    protected void travel() {
        if (zza == 0.0f && yya == 0.0f) {
            if (walking) setDeltaMovement(Vec3.ZERO);
            walking = false;
            super.applyMotion();
            return;
        }
        double yaw = Math.toRadians(getYRot());
        Vec3 step = new Vec3(-Math.sin(yaw) * zza, yya, Math.cos(yaw) * zza);
        setPos(position().add(step));
        setDeltaMovement(step);
        walking = true;
        yBodyRot = getYRot();
    }

    /** A dead non-player lies for 20 ticks, then is removed. */
    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    // ---- damage and death ----

    /**
     * Takes damage unless invulnerable to it or vetoed by an ALLOW_DAMAGE listener; damage that would
     * kill asks ALLOW_DEATH first (a veto leaves 1 health), then dies.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        if (isSleeping()) stopSleeping();
        combatTracker.recordDamage(source, amount);
        setHealth(getHealth() - amount);
        hurtTime = 10;
        hurtMarked = true;
        if (isDeadOrDying()) {
            if (!ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) {
                setHealth(1.0f);
            } else {
                die(source);
            }
        }
        SoundEvent hurt = getHurtSound(source);
        if (!isDeadOrDying() && hurt != null && !isSilent()) {
            level.playSound(null, getX(), getY(), getZ(), hurt, SoundSource.NEUTRAL, 1.0f, 1.0f);
        }
        return true;
    }

    /** The sound it makes when hurt and not killed; of these this host has only the player's. */
    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    /** Dies once: drops its loot and fires AFTER_DEATH. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        dead = true;
        if (level() instanceof ServerLevel sl) dropAllDeathLoot(sl, source);
        if (!level().isClientSide()) ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
    }

    /** Drops a stack where the entity stands. */
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + 0.5, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // ---- save and load ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", getHealth());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        setHealth(input.getFloatOr("Health", getMaxHealth()));
    }
}
