/*
 * A display-only effect entity whose kind, radius, height and lifetime are synced to clients. The
 * kind is a string such as FLAMES, SHOCKWAVE, EMBERS or SMOKE. Callers set it up with setFx and
 * setLifeTicks, and the server discards it once its tick count reaches that life. Because
 * shouldBeSaved returns false, it is left out of world saves and its read and write hooks store
 * nothing.
 */
package me.c356.weraisedamonster.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A purely visual, time-limited effects node. One entity class for several effect
 * kinds, selected by {@code kind}; never saved with the world.
 */
public final class FxEntity extends Entity {
    public static final String FLAMES = "flames";
    public static final String SHOCKWAVE = "shockwave";
    public static final String EMBERS = "embers";
    public static final String SMOKE = "smoke";
    private static final EntityDataAccessor<String> DATA_KIND =
            SynchedEntityData.defineId(FxEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(FxEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_HEIGHT =
            SynchedEntityData.defineId(FxEntity.class, EntityDataSerializers.FLOAT);
    // lifetime, synced so the client knows it too
    private static final EntityDataAccessor<Integer> DATA_LIFE =
            SynchedEntityData.defineId(FxEntity.class, EntityDataSerializers.INT);

    /**
     * The server-side countdown, where -1 means no expiry. It is kept apart from DATA_LIFE, which
     * clients read through life().
     */
    private int lifeTicks = -1;

    public FxEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // A new effect defaults to flames with radius 1 and height 3, and has no lifetime until
        // the setters run.
        builder.define(DATA_KIND, FLAMES);
        builder.define(DATA_RADIUS, 1f);
        builder.define(DATA_HEIGHT, 3f);
        builder.define(DATA_LIFE, -1);
    }

    public String kind() { return entityData.get(DATA_KIND); }
    public float radius() { return entityData.get(DATA_RADIUS); }
    public float height() { return entityData.get(DATA_HEIGHT); }
    public int life() { return entityData.get(DATA_LIFE); }

    public FxEntity setFx(String kind, float radius, float height) {
        entityData.set(DATA_KIND, kind);
        entityData.set(DATA_RADIUS, radius);
        entityData.set(DATA_HEIGHT, height);
        return this;
    }

    /** Lives this many ticks then discards; the value is also synced to clients. */
    public FxEntity setLifeTicks(int ticks) {
        this.lifeTicks = ticks;
        // Without this, clients would see life() stay at -1 whatever the server set.
        entityData.set(DATA_LIFE, ticks);
        return this;
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server removes the effect; for example, setLifeTicks(40) discards it once
        // tickCount reaches 40.
        if (!this.level().isClientSide() && lifeTicks >= 0 && this.tickCount >= lifeTicks) {
            this.discard();
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Twice the stain range: 192 blocks times view scale, compared squared, which is 36864 at
        // scale 1.
        double r = 192.0 * this.getViewScale();
        return distance < r * r;
    }

    @Override
    public boolean shouldBeSaved() {
        return false; // transient; never persisted with the world
    }

    /**
     * This and the overrides below make the effect inert to picking, projectiles, pistons, block
     * triggers and damage.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean skipAttackInteraction(Entity source) {
        return true;
    }

    /**
     * Left empty because shouldBeSaved keeps the effect out of saves, so there is nothing to
     * restore.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
