/*
 * A non-living display entity that keeps an animal type id, a look string, a pose and a blood
 * amount in synced entity data so clients can draw remains. It has no physics and cannot be
 * damaged, picked, hit by projectiles or pushed by pistons. Creators chain setAnimal, setLifeTicks
 * and setTag. On the server, tick discards the corpse once tickCount reaches a non-negative life,
 * and saving stores only the life still left, together with the owner tag.
 */
package me.c356.weraisedamonster.entity;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A purely visual animal corpse: the animal type id, the look-relevant NBT copied
 * from the living animal, a pose and a blood amount are synced to the client.
 *
 * <p>A non-negative life makes the corpse discard itself after that many ticks;
 * -1 keeps it until something else removes it.
 */
public final class CorpseEntity extends Entity {
    /**
     * The default pose for new corpses and for loaded ones that lack a saved pose; no other pose
     * value is named here.
     */
    public static final int LYING = 0;

    private static final EntityDataAccessor<String> DATA_TYPE =
            SynchedEntityData.defineId(CorpseEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_LOOK =
            SynchedEntityData.defineId(CorpseEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_POSE =
            SynchedEntityData.defineId(CorpseEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_BLOOD =
            SynchedEntityData.defineId(CorpseEntity.class, EntityDataSerializers.FLOAT);

    /**
     * -1 means no expiry; the value is set only through setLifeTicks or loaded from the life key.
     */
    private int lifeTicks = -1;
    /**
     * Saved as owner_tag. It is never null, because setTag and loading both fall back to an empty
     * string.
     */
    private String tag = "";

    public CorpseEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults match the fallbacks in readAdditionalSaveData, so a corpse whose save
        // data lacks keys looks like a freshly made one.
        builder.define(DATA_TYPE, "minecraft:sheep");
        builder.define(DATA_LOOK, "");
        builder.define(DATA_POSE, LYING);
        builder.define(DATA_BLOOD, 1.0f);
    }

    public String animal() { return entityData.get(DATA_TYPE); }
    public String look() { return entityData.get(DATA_LOOK); }
    public int corpsePose() { return entityData.get(DATA_POSE); }
    public float blood() { return entityData.get(DATA_BLOOD); }

    /**
     * Writes all four synced values at once. A null look is stored as an empty string, while
     * typeId is passed through as given.
     */
    public CorpseEntity setAnimal(String typeId, String look, int pose, float blood) {
        entityData.set(DATA_TYPE, typeId);
        entityData.set(DATA_LOOK, look == null ? "" : look);
        entityData.set(DATA_POSE, pose);
        entityData.set(DATA_BLOOD, blood);
        return this;
    }

    /** The look-relevant NBT keys copied from a living animal. {@link #lookOf} returns
     *  an empty string when none of them are present. */
    static final Set<String> LOOK_KEYS =
            Set.of("variant", "Color", "Sheared", "sound_variant");

    /**
     * Serialises the whole animal, without its id, into a tag while discarding problems, then
     * copies only the LOOK_KEYS that are present. It returns the SNBT text of that subset; an
     * animal with none of the keys yields an empty string.
     */
    public static String lookOf(LivingEntity animal) {
        var out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                animal.registryAccess());
        animal.saveWithoutId(out);
        CompoundTag all = out.buildResult();
        CompoundTag keep = new CompoundTag();
        for (String k : LOOK_KEYS) {
            if (all.contains(k)) {
                keep.put(k, all.get(k));
            }
        }
        return keep.isEmpty() ? "" : keep.toString();
    }

    public CorpseEntity setLifeTicks(int ticks) {
        this.lifeTicks = ticks;
        return this;
    }

    public String tag() { return tag; }

    public CorpseEntity setTag(String tag) {
        this.tag = tag == null ? "" : tag;
        return this;
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server discards. With lifeTicks 200, the corpse is removed on the first tick
        // where tickCount reaches 200.
        if (!this.level().isClientSide() && lifeTicks >= 0 && this.tickCount >= lifeTicks) {
            this.discard(); // limited-life corpses expire on their own
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so it is compared with (96 × view scale) squared,
        // which is 9216 at scale 1.
        double r = 96.0 * this.getViewScale();
        return distance < r * r;
    }

    /**
     * This and the overrides below make the corpse inert: no picking, no projectile hits, no
     * piston push, no block triggers and no damage.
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
        return true; // attacks do nothing to the remains
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        entityData.set(DATA_TYPE, input.getStringOr("animal", "minecraft:sheep"));
        entityData.set(DATA_LOOK, input.getStringOr("look", ""));
        entityData.set(DATA_POSE, input.getIntOr("corpse_pose", LYING));
        entityData.set(DATA_BLOOD, input.getFloatOr("blood", 1.0f));
        this.lifeTicks = input.getIntOr("life", -1);
        this.tag = input.getStringOr("owner_tag", "");
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putString("animal", animal());
        output.putString("look", look());
        output.putInt("corpse_pose", corpsePose());
        output.putFloat("blood", blood());
        // Stores the life still left rather than the original value: life 200 after 150 ticks
        // saves 50, an overdue corpse saves 0, and -1 stays -1.
        output.putInt("life", lifeTicks < 0 ? -1 : Math.max(0, lifeTicks - this.tickCount));
        output.putString("owner_tag", tag);
    }
}
