// Stand-in for Minecraft's ItemEntity: an item stack lying in the world. It falls and slides to rest,
// ages, despawns after five minutes unless its lifetime is unlimited, is picked up by a player who
// touches it once its pickup delay is over (heard), and is destroyed by enough damage.
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM =
            SynchedEntityData.defineId(ItemEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final int LIFETIME = 6000;
    private static final int INFINITE_LIFETIME = Short.MIN_VALUE;

    private int age;
    private int pickupDelay;
    private float health = 5.0f;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ITEM, ItemStack.EMPTY);
    }

    public ItemStack getItem() {
        return entityData.get(DATA_ITEM);
    }

    public void setItem(ItemStack stack) {
        entityData.set(DATA_ITEM, stack);
    }

    public int getAge() {
        return age;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public void setDefaultPickUpDelay() {
        setPickUpDelay(10);
    }

    public void setUnlimitedLifetime() {
        this.age = INFINITE_LIFETIME;
    }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        if (age != INFINITE_LIFETIME) age++;
        if (level().isClientSide()) return;
        if (getItem().isEmpty() || age >= LIFETIME) {
            discard();
            return;
        }
        if (pickupDelay == 0 && level() instanceof ServerLevel sl) {
            for (ServerPlayer p : sl.players()) {
                if (p.isAlive() && !p.isSpectator() && p.getBoundingBox().inflate(1.0, 0.5, 1.0).intersects(getBoundingBox())) {
                    playerTouch(p);
                    if (isRemoved()) return;
                }
            }
        }
    }

    /** Falls 0.04 a tick until a block holds it up; keeps 98% of its speed in the air, 59% lying. */
    @Override
    protected void applyMotion() {
        Vec3 d = isNoGravity() ? getDeltaMovement() : getDeltaMovement().add(0.0, -0.04, 0.0);
        boolean lying = !level().noCollision(this, getBoundingBox().move(0.0, d.y, 0.0));
        if (lying) d = new Vec3(d.x, 0.0, d.z);
        if (d.lengthSqr() < 1.0e-6) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        setPos(position().add(d));
        // Ground drag ignores block friction, unlike Minecraft, so items slide on ice as on any
        // other block.
        setDeltaMovement(d.multiply(lying ? 0.588 : 0.98, 0.98, lying ? 0.588 : 0.98));
    }

    /** The player takes as much of the stack as fits, which is heard; an emptied item entity goes away. */
    public void playerTouch(ServerPlayer player) {
        ItemStack stack = getItem();
        // Unlike Minecraft, this checks neither the pickup delay nor an owner or target; only tick
        // checks the delay.
        if (player.getInventory().add(stack)) {
            // The pitch is fixed at 1.0, while Minecraft picks a random pitch.
            level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("entity.item.pickup")),
                    SoundSource.PLAYERS, 0.2f, 1.0f);
        }
        if (stack.isEmpty()) discard();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source)) return false;
        health -= amount;
        if (health <= 0.0f) {
            getItem().getItem().onDestroyed(this);
            discard();
        }
        return true;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Minecraft also saves the stack, health, owner and thrower; here a reloaded item entity
        // is empty, so its next server tick discards it.
        output.putInt("Age", age);
        output.putInt("PickupDelay", pickupDelay);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        age = input.getIntOr("Age", 0);
        pickupDelay = input.getIntOr("PickupDelay", 0);
    }
}
