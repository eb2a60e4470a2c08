package me.c356.weraisedamonster.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

/**
 * A collision-free entity that carries one glTF model and one animation clip.
 *
 * The model/clip live in synched data, so every property can be set while the
 * entity is still un-spawned (builder-style setters) and reaches the client in
 * the spawn packet.
 *
 * {@code noPhysics} is forced on and block triggers are ignored, so the prop
 * does not interact with the world around it.
 */
public final class GlbPropEntity extends Entity {

    /**
     * Every accessor declared here needs a matching default in defineSynchedData, because reading
     * or setting a key that was never defined fails.
     */
    private static final EntityDataAccessor<String> DATA_ASSET = SynchedEntityData.defineId(GlbPropEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_CLIP = SynchedEntityData.defineId(GlbPropEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_CLIP_START = SynchedEntityData.defineId(GlbPropEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_LOOP = SynchedEntityData.defineId(GlbPropEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_SCALE = SynchedEntityData.defineId(GlbPropEntity.class, EntityDataSerializers.FLOAT);
    /** 0 = no FX: normal pose animation plays. */
    private static final EntityDataAccessor<Integer> DATA_FX = SynchedEntityData.defineId(GlbPropEntity.class, EntityDataSerializers.INT);
    /** Tick the FX began, same anchor as DATA_CLIP_START. */
    private static final EntityDataAccessor<Integer> DATA_FX_START = SynchedEntityData.defineId(GlbPropEntity.class, EntityDataSerializers.INT);
    /** Comma-separated node names the model hides. */
    private static final EntityDataAccessor<String> DATA_HIDDEN = SynchedEntityData.defineId(GlbPropEntity.class, EntityDataSerializers.STRING);

    /**
     * A cube hitbox edge, in blocks; 0 means no hitbox. When positive it sizes
     * {@link #getDimensions} and makes the prop {@link #isPickable pickable}.
     */
    private static final EntityDataAccessor<Float> DATA_HITBOX = SynchedEntityData.defineId(GlbPropEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Codes stored in DATA_FX; FX_NONE matches the synched default of 0.
     */
    public static final int FX_NONE = 0;
    public static final int FX_TAG_COOL = 1;
    public static final int FX_DISSOLVE = 2;
    public static final int FX_GHOST = 3;
    public static final int FX_HATCHLING = 4;

    /** When set, only this player is sent the prop; null means everyone. */
    private java.util.UUID viewer;

    /**
     * -1 means no time limit; otherwise the server discards the prop once tickCount reaches this
     * value.
     */
    private int lifeTicks = -1;
    /** Freeform bookkeeping tag (e.g. a scene prefix). */
    private String tag = "";

    public GlbPropEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Set in the constructor so the prop never runs a tick with physics on.
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults: no asset or clip, looping on, scale 1, no FX, nothing hidden, and a hitbox of
        // 0, which keeps the type's dimensions and leaves the prop unpickable.
        builder.define(DATA_ASSET, "");
        builder.define(DATA_CLIP, "");
        builder.define(DATA_CLIP_START, 0);
        builder.define(DATA_LOOP, true);
        builder.define(DATA_SCALE, 1.0f);
        builder.define(DATA_FX, 0);
        builder.define(DATA_FX_START, 0);
        builder.define(DATA_HIDDEN, "");
        builder.define(DATA_HITBOX, 0.0f);
    }

    /** A synced hitbox size changes the bounding box, so dimensions must re-derive when it arrives. */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_HITBOX.equals(key)) {
            this.refreshDimensions();
        }
    }

    /** A positive hitbox makes a sized cube; zero keeps the type's default dimensions. */
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        float hb = hitbox();
        // A fixed cube, so a hitbox of 0.5 gives a 0.5 by 0.5 box whatever the entity's scale.
        return hb > 0 ? EntityDimensions.fixed(hb, hb) : super.getDimensions(pose);
    }

    public float hitbox() { return entityData.get(DATA_HITBOX); }

    public GlbPropEntity setHitbox(float s) {
        // A negative size clamps to 0, which means no hitbox.
        this.entityData.set(DATA_HITBOX, Math.max(0, s));
        this.refreshDimensions();
        return this;
    }

    public String asset() { return entityData.get(DATA_ASSET); }
    public String clip() { return entityData.get(DATA_CLIP); }
    public int clipStartTick() { return entityData.get(DATA_CLIP_START); }
    public boolean loop() { return entityData.get(DATA_LOOP); }
    public float modelScale() { return entityData.get(DATA_SCALE); }
    public int fx() { return entityData.get(DATA_FX); }
    public int fxStartTick() { return entityData.get(DATA_FX_START); }
    public String hiddenNodes() { return entityData.get(DATA_HIDDEN); }

    public String tag() { return tag; }

    public GlbPropEntity setTag(String tag) {
        // Null is stored as "" so the saved tag is never null.
        this.tag = tag == null ? "" : tag;
        return this;
    }

    public GlbPropEntity setViewer(java.util.UUID player) {
        this.viewer = player;
        return this;
    }

    /** Only the viewer, if one is set, is sent this entity. */
    public boolean broadcastToPlayer(net.minecraft.server.level.ServerPlayer player) {
        // With a viewer set, every other player is left out of tracking for this prop.
        return viewer == null || viewer.equals(player.getUUID());
    }

    public boolean hasViewer() {
        return viewer != null;
    }

    /**
     * A negative value means the prop never expires; the count runs against tickCount.
     */
    public GlbPropEntity setLifeTicks(int lifeTicks) {
        this.lifeTicks = lifeTicks;
        return this;
    }

    /**
     * Point the prop at a model and a clip; the clip starts at the current
     * game time.
     */
    public GlbPropEntity setModel(String asset, String clip, boolean loop) {
        entityData.set(DATA_ASSET, asset);
        // DATA_CLIP_START anchors the clip to the level's game time.
        entityData.set(DATA_CLIP, clip == null ? "" : clip);
        entityData.set(DATA_LOOP, loop);
        entityData.set(DATA_CLIP_START, (int) level().getGameTime());
        return this;
    }

    public GlbPropEntity setModelScale(float scale) {
        entityData.set(DATA_SCALE, scale);
        return this;
    }

    public GlbPropEntity setFx(int fx) {
        entityData.set(DATA_FX, fx);
        // The FX start is restamped on every call, even when the FX value does not change.
        entityData.set(DATA_FX_START, (int) level().getGameTime());
        return this;
    }

    /** Comma-separated node names to hide; empty/null unhides everything. */
    public GlbPropEntity setHiddenNodes(String nodes) {
        entityData.set(DATA_HIDDEN, nodes == null ? "" : nodes);
        return this;
    }

    /** Large but finite render radius, scaled by the view scale. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distSqr) {
        // At a view scale of 1 the radius is 128 blocks; it is compared squared, so the cutoff is
        // 16384.
        double r = 128.0 * getViewScale();
        return distSqr < r * r;
    }

    @Override
    public void tick() {
        super.tick();
        // Runs on the server only; clients drop their copy when the server discards it. Because
        // the check is >=, a life of 0 discards on the first tick.
        if (!level().isClientSide() && lifeTicks >= 0 && tickCount >= lifeTicks) {
            discard();
        }
    }

    // ---- zero collision, zero effects --------------------------------------

    @Override
    public boolean isPickable() { return hitbox() > 0; }
    @Override
    public boolean canBeHitByProjectile() { return false; }
    @Override
    public net.minecraft.world.level.material.PushReaction getPistonPushReaction() {
        // Pistons leave the prop in place.
        return net.minecraft.world.level.material.PushReaction.IGNORE;
    }
    /** Suppresses step-on/brush/trigger callbacks from block movement. */
    @Override
    public boolean isIgnoringBlockTriggers() { return true; }
    /** Fully invulnerable. */
    @Override
    public boolean hurtServer(net.minecraft.server.level.ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Returning false means no damage is ever applied.
        return false;
    }
    /** Attacks on the prop are always skipped. */
    @Override
    public boolean skipAttackInteraction(net.minecraft.world.entity.Entity attacker) { return true; }

    // ---- persistence: the model travels with the entity --------------------

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        // Missing keys fall back to the same defaults as defineSynchedData.
        entityData.set(DATA_ASSET, input.getStringOr("asset", ""));
        entityData.set(DATA_CLIP, input.getStringOr("clip", ""));
        entityData.set(DATA_LOOP, input.getBooleanOr("loop", true));
        entityData.set(DATA_CLIP_START, input.getIntOr("clip_start", 0));
        entityData.set(DATA_FX_START, input.getIntOr("fx_start", 0));
        entityData.set(DATA_SCALE, input.getFloatOr("scale", 1.0f));
        entityData.set(DATA_FX, input.getIntOr("fx", 0));
        entityData.set(DATA_HIDDEN, input.getStringOr("hidden", ""));
        entityData.set(DATA_HITBOX, input.getFloatOr("hitbox", 0.0f));
        // The saved value is the remaining life. For example, a life of 200 saved at tickCount 150
        // stores 50. After loading, tickCount starts again from 0, so the prop ends 50 ticks
        // later.
        lifeTicks = input.getIntOr("life", -1);
        tag = input.getStringOr("owner_tag", "");
        String v = input.getStringOr("viewer", "");
        viewer = v.isEmpty() ? null : java.util.UUID.fromString(v);
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        output.putString("asset", asset());
        output.putString("clip", clip());
        output.putBoolean("loop", loop());
        output.putInt("clip_start", clipStartTick());
        output.putInt("fx_start", fxStartTick());
        output.putFloat("scale", modelScale());
        output.putInt("fx", fx());
        output.putString("hidden", hiddenNodes());
        output.putFloat("hitbox", hitbox());
        // Lifetime is a deadline; persist the remaining ticks since the age
        // restarts when the entity is loaded again.
        output.putInt("life", lifeTicks < 0 ? -1 : Math.max(0, lifeTicks - tickCount));
        output.putString("owner_tag", tag);
        if (viewer != null) output.putString("viewer", viewer.toString());
    }
}
