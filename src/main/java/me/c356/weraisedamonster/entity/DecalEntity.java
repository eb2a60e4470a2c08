/*
 * A display-only stain entity whose texture name, size and wall flag are kept in synced entity
 * data for the client. POOLS, SPLATS, FOOTPRINT and SMEAR hold texture names that callers can pass
 * to setDecal. Like a corpse, it takes no physics, damage or interaction, expires on the server
 * when a non-negative life runs out, and saves the life still left along with an owner tag.
 */
package me.c356.weraisedamonster.entity;

import java.util.List;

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
 * A purely visual blood decal: a texture name, a size and a floor/wall flag are
 * synced to the client. A non-negative life makes it discard itself after that
 * many ticks.
 */
public final class DecalEntity extends Entity {
    private static final EntityDataAccessor<String> DATA_TEXTURE =
            SynchedEntityData.defineId(DecalEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> DATA_SIZE =
            SynchedEntityData.defineId(DecalEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_WALL =
            SynchedEntityData.defineId(DecalEntity.class, EntityDataSerializers.BOOLEAN);

    /** Blood pool texture variants. */
    public static final List<String> POOLS =
            List.of("blood_pool_1", "blood_pool_2", "blood_pool_3");
    /** Blood splat texture variants. */
    public static final List<String> SPLATS =
            List.of("blood_splat_1", "blood_splat_2", "blood_splat_3");

    public static final String FOOTPRINT = "blood_footprint";
    public static final String SMEAR = "blood_smear";

    /**
     * -1 keeps the decal until something else removes it; the value is set by setLifeTicks or
     * loaded from the life key.
     */
    private int lifeTicks = -1;
    private String tag = "";

    public DecalEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The texture is empty until setDecal runs, and loading falls back to the same empty
        // value.
        builder.define(DATA_TEXTURE, "");
        builder.define(DATA_SIZE, 1.0f);
        builder.define(DATA_WALL, false);
    }

    public String texture() { return entityData.get(DATA_TEXTURE); }
    public float size() { return entityData.get(DATA_SIZE); }
    /** True when this decal was placed on a wall face. */
    public boolean wall() { return entityData.get(DATA_WALL); }

    /**
     * Sets all three synced values together. The texture is stored as given, with no check against
     * the name lists.
     */
    public DecalEntity setDecal(String texture, float size, boolean wall) {
        entityData.set(DATA_TEXTURE, texture);
        entityData.set(DATA_SIZE, size);
        entityData.set(DATA_WALL, wall);
        return this;
    }

    public DecalEntity setLifeTicks(int ticks) {
        this.lifeTicks = ticks;
        return this;
    }

    public String tag() { return tag; }

    public DecalEntity setTag(String tag) {
        this.tag = tag == null ? "" : tag;
        return this;
    }

    @Override
    public void tick() {
        super.tick();
        // Server-side expiry: with lifeTicks 100, the decal is discarded on the first tick where
        // tickCount reaches 100.
        if (!this.level().isClientSide() && lifeTicks >= 0 && this.tickCount >= lifeTicks) {
            this.discard(); // temporary stains expire on their own
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The squared distance is compared with (96 × view scale) squared, which is 9216 at scale
        // 1.
        double r = 96.0 * this.getViewScale();
        return distance < r * r;
    }

    /**
     * This and the overrides below keep the decal out of picking, projectile hits, piston pushes
     * and damage.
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
        return true; // a stain steps on nothing
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean skipAttackInteraction(Entity source) {
        return true; // attacks do nothing to the stain
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Missing keys load the same defaults that defineSynchedData sets; the life key is read
        // back as lifeTicks.
        entityData.set(DATA_TEXTURE, input.getStringOr("texture", ""));
        entityData.set(DATA_SIZE, input.getFloatOr("size", 1.0f));
        entityData.set(DATA_WALL, input.getBooleanOr("wall", false));
        this.lifeTicks = input.getIntOr("life", -1);
        this.tag = input.getStringOr("owner_tag", "");
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putString("texture", texture());
        output.putFloat("size", size());
        output.putBoolean("wall", wall());
        // Saves the remaining life: 100 set with 40 ticks lived saves 60. The saved value is never
        // below 0, and -1 is saved unchanged.
        output.putInt("life", lifeTicks < 0 ? -1 : Math.max(0, lifeTicks - this.tickCount));
        output.putString("owner_tag", tag);
    }
}
