/*
 * Plays a mob that copies a player's UUID and profile name into synced data and keeps pose bits in
 * one synced int. On each server AI step it first checks its lifetime, then acts by mode: it holds
 * still, walks to a point and fires a one-shot callback on arrival, or follows a player found by
 * UUID. A player hit goes through hurtServer to shatter, which sends particles, calls the static
 * onShattered hook and discards the mob. All non-player damage is blocked by isInvulnerableTo.
 * Saving stores the remaining lifetime, so a deadline carries over when the entity is loaded
 * again.
 */
package me.c356.weraisedamonster.entity;

import java.util.function.Consumer;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A mob that wears a player's likeness and plays a scripted {@link #role() role}.
 * It can stay put, walk to a spot or chase a player, and shatters when a
 * player hits it.
 */
public class MimicEntity extends PathfinderMob {

    /**
     * The copied player's UUID, stored as text; an empty string means no copy, and copyOf parses
     * it.
     */
    private static final EntityDataAccessor<String> DATA_TARGET = SynchedEntityData.defineId(MimicEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_NAME = SynchedEntityData.defineId(MimicEntity.class, EntityDataSerializers.STRING);
    /**
     * Bit set built from the FLAG_ constants; each is a distinct power of two, so they combine
     * freely, e.g. LYING plus SITTING is 6.
     */
    private static final EntityDataAccessor<Integer> DATA_FLAGS = SynchedEntityData.defineId(MimicEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FACE_START = SynchedEntityData.defineId(MimicEntity.class, EntityDataSerializers.INT);

    /** Flag bits stored in DATA_FLAGS. */
    public static final int FLAG_FACE = 1;
    public static final int FLAG_LYING = 2;
    public static final int FLAG_SITTING = 4;
    public static final int FLAG_WRONG = 8;
    public static final int FLAG_CRAWL = 16;

    /** STAY holds position, GOTO walks to a target, CHASE follows a player. */
    public enum Mode { STAY, GOTO, CHASE }

    /**
     * target is read only in GOTO and chaseTarget only in CHASE; switching mode leaves the other
     * fields as they were.
     */
    private Mode mode = Mode.STAY;
    private Vec3 target;
    private java.util.UUID chaseTarget;
    private double speed = 1.0;
    /**
     * Negative means no limit; otherwise it is compared with tickCount in customServerAiStep.
     */
    private int lifeTicks = -1;
    private String role = "";
    private java.util.UUID viewer;

    /**
     * One-shot arrival callback; customServerAiStep clears it before running it.
     */
    private Consumer<MimicEntity> onArrive;

    public MimicEntity(EntityType<? extends MimicEntity> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this keeps the mimic from despawning on
        // its own.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                // Step up full blocks while walking.
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_TARGET, "");
        builder.define(DATA_NAME, "");
        builder.define(DATA_FLAGS, 0);
        builder.define(DATA_FACE_START, 0);
    }

    /** Copy a player's identity: UUID and profile name. */
    public void setCopyOf(ServerPlayer player) {
        this.entityData.set(DATA_TARGET, player.getUUID().toString());
        this.entityData.set(DATA_NAME, player.getGameProfile().name());
    }

    public java.util.Optional<java.util.UUID> copyOf() {
        String s = this.entityData.get(DATA_TARGET);
        // UUID.fromString throws on malformed text, which can come from the unchecked copy_of save
        // value; such text reads as no copy.
        try {
            return s.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(java.util.UUID.fromString(s));
        } catch (IllegalArgumentException e) {
            return java.util.Optional.empty();
        }
    }

    public String copyName() {
        return this.entityData.get(DATA_NAME);
    }

    public boolean hasFlag(int flag) {
        return (this.entityData.get(DATA_FLAGS) & flag) != 0;
    }

    public void setFlag(int flag, boolean on) {
        int v = this.entityData.get(DATA_FLAGS);
        // Sets or clears only the given bits, e.g. v = 5 (FACE and SITTING): clearing SITTING
        // gives 1, setting LYING gives 7.
        this.entityData.set(DATA_FLAGS, on ? (v | flag) : (v & ~flag));
        // Only turning FACE on stamps the start tick, so calling this again while FACE is already
        // on restarts the stamp; turning it off keeps the old tick.
        if (flag == FLAG_FACE && on) {
            this.entityData.set(DATA_FACE_START, (int) this.level().getGameTime());
        }
    }

    /** Game tick the face flag was last turned on (0 = never). */
    public int faceStartTick() {
        return this.entityData.get(DATA_FACE_START);
    }

    /** The script slot this body plays. */
    public String role() {
        return role;
    }

    public MimicEntity setRole(String role) {
        this.role = role == null ? "" : role;
        return this;
    }

    public MimicEntity setViewer(java.util.UUID player) {
        this.viewer = player;
        return this;
    }

    /**
     * True for every player when no viewer is set, otherwise only for the player with the matching
     * UUID.
     */
    public boolean broadcastToPlayer(ServerPlayer player) {
        return viewer == null || viewer.equals(player.getUUID());
    }

    public boolean hasViewer() {
        return viewer != null;
    }

    public MimicEntity setLifeTicks(int lifeTicks) {
        this.lifeTicks = lifeTicks;
        return this;
    }

    /** Hold position. */
    public void stay() {
        this.mode = Mode.STAY;
        // Stopping the current path keeps the mob from finishing a GOTO or CHASE walk.
        this.getNavigation().stop();
    }

    /**
     * Walk to a spot; the consumer fires once on arrival so the caller can
     * chain the next step instead of polling across ticks.
     */
    public void goTo(Vec3 pos, double speed, Consumer<MimicEntity> onArrive) {
        this.mode = Mode.GOTO;
        this.target = pos;
        this.speed = speed;
        this.onArrive = onArrive;
    }

    /** Follow the given player. */
    public void chase(java.util.UUID player, double speed) {
        this.mode = Mode.CHASE;
        this.chaseTarget = player;
        this.speed = speed;
    }

    public Mode mode() {
        return mode;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Strict comparison, e.g. lifeTicks 100 discards on the step where tickCount is 101. The
        // return skips all movement for a mob that has just been removed.
        if (lifeTicks >= 0 && tickCount > lifeTicks) {
            discard();
            return;
        }
        switch (mode) {
            case STAY -> this.getNavigation().stop();
            case GOTO -> {
                if (target != null) {
                    // Arrival means within 1.4 blocks. The callback is copied and cleared before
                    // it runs, so a callback that calls goTo again keeps its new onArrive.
                    if (this.position().distanceTo(target) < 1.4) {
                        this.getNavigation().stop();
                        if (onArrive != null) {
                            var a = onArrive;
                            onArrive = null;
                            a.accept(this);
                        }
                    } else if (this.getNavigation().isDone() || tickCount % 20 == 0) {
                        // Re-path once a second, or as soon as the current path is done.
                        this.getNavigation().moveTo(target.x, target.y, target.z, speed);
                    }
                }
            }
            // The player is looked up by UUID on every step. If they are offline or in another
            // level, nothing is issued and the navigation keeps any earlier path.
            case CHASE -> {
                ServerPlayer p = chaseTarget == null
                        ? null
                        : level.getServer().getPlayerList().getPlayer(chaseTarget);
                if (p != null && p.level() == level) {
                    this.getNavigation().moveTo(p, speed);
                    this.getLookControl().setLookAt(p, 40.0f, 40.0f);
                }
            }
        }
    }

    /** Any hit by a player shatters the mimic; it never takes damage. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // The flag is set before shatter, so the onShattered hook can already read hitByPlayer()
        // as true. Returning false reports that no damage was applied.
        if (source.getEntity() instanceof Player) {
            hitByPlayer = true;
            shatter(level);
        }
        return false;
    }

    /** Set once a player has struck this mimic. */
    private boolean hitByPlayer;

    public boolean hitByPlayer() {
        return hitByPlayer;
    }

    /** Feather and poof particles, notify {@link #onShattered}, then remove. */
    public void shatter(ServerLevel level) {
        // 40 feather item particles and 12 poof particles spread around a point one block above
        // the feet.
        level.sendParticles(new net.minecraft.core.particles.ItemParticleOption(
                net.minecraft.core.particles.ParticleTypes.ITEM, net.minecraft.world.item.Items.FEATHER),
                getX(), getY() + 1.0, getZ(), 40, 0.35, 0.6, 0.35, 0.08);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                getX(), getY() + 1.0, getZ(), 12, 0.3, 0.5, 0.3, 0.02);
        // The hook is static, so one consumer is shared by every mimic; when it is null,
        // shattering only shows particles and removes the mob.
        if (onShattered != null) {
            onShattered.accept(this);
        }
        this.discard();
    }

    /** Called whenever a mimic shatters. */
    public static java.util.function.Consumer<MimicEntity> onShattered;

    /** Only damage from players gets through. */
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Every non-player source is refused here, so only player hits reach hurtServer, and those
        // shatter the mimic.
        return !(source.getEntity() instanceof Player);
    }

    /** discard(), not die(), so no death animation and no loot. */
    public void kill(ServerLevel level) {
        this.discard();
    }

    /** Falling out of the world just removes the mimic. */
    @Override
    protected void onBelowWorld() {
        this.discard();
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    /** Lying mimics can't be pushed. */
    @Override
    public boolean isPushable() {
        return !hasFlag(FLAG_LYING);
    }

    /**
     * Left empty, so the mimic never pushes entities it touches, even when isPushable lets others
     * push it.
     */
    @Override
    protected void doPush(Entity entity) {
    }

    /** Never despawns. */
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    /** No death loot. */
    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Written only when DATA_TARGET parses as a UUID; empty or malformed text leaves the key
        // out.
        this.copyOf().ifPresent(u -> output.putString("copy_of", u.toString()));
        output.putString("copy_name", this.copyName());
        output.putInt("flags", this.entityData.get(DATA_FLAGS));
        output.putInt("face_start", this.entityData.get(DATA_FACE_START));
        output.putString("role", role);
        // Saves the remaining ticks, e.g. lifeTicks 200 at tickCount 150 saves 50, and an expired
        // one saves 0. After loading, tickCount restarts and counts against that remainder.
        output.putInt("life", lifeTicks < 0 ? -1 : Math.max(0, lifeTicks - tickCount));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing or empty key leaves DATA_TARGET at the value it already holds, the empty
        // default on a fresh entity.
        String u = input.getStringOr("copy_of", "");
        if (!u.isEmpty()) {
            this.entityData.set(DATA_TARGET, u);
        }
        this.entityData.set(DATA_NAME, input.getStringOr("copy_name", ""));
        this.entityData.set(DATA_FLAGS, input.getIntOr("flags", 0));
        this.entityData.set(DATA_FACE_START, input.getIntOr("face_start", 0));
        role = input.getStringOr("role", "");
        lifeTicks = input.getIntOr("life", -1);
    }
}
