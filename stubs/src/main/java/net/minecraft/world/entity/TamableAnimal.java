// Stand-in for Minecraft's TamableAnimal: an animal with an owner, tame and sitting states.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class TamableAnimal extends Animal {
    private boolean tame;
    private boolean orderedToSit;
    private boolean inSittingPose;
    private EntityReference<LivingEntity> owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() {
        return tame;
    }

    public void setTame(boolean tame, boolean applyTamingSideEffects) {
        // The second argument is ignored here, whereas in Minecraft passing true also applies the
        // taming side effects.
        this.tame = tame;
    }

    public void tame(Player player) {
        // Minecraft also fires the tame-animal advancement trigger for a server player, which this
        // stub does not.
        setTame(true, true);
        setOwnerReference(EntityReference.of(player.getUUID()));
    }

    public EntityReference<LivingEntity> getOwnerReference() {
        return owner;
    }

    public void setOwnerReference(EntityReference<LivingEntity> owner) {
        this.owner = owner;
    }

    /** The owner when it is in this level. */
    public LivingEntity getOwner() {
        return owner == null ? null : owner.getEntity(level(), LivingEntity.class);
    }

    public boolean isOwnedBy(LivingEntity entity) {
        return owner != null && entity.getUUID().equals(owner.getUUID());
    }

    public boolean isOrderedToSit() {
        return orderedToSit;
    }

    public void setOrderedToSit(boolean orderedToSit) {
        this.orderedToSit = orderedToSit;
    }

    public void setInSittingPose(boolean inSittingPose) {
        this.inSittingPose = inSittingPose;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (owner != null) output.putString("Owner", owner.getUUID().toString());
        output.putBoolean("Sitting", orderedToSit);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        String id = input.getStringOr("Owner", "");
        owner = id.isEmpty() ? null : EntityReference.of(java.util.UUID.fromString(id));
        tame = owner != null;
        orderedToSit = input.getBooleanOr("Sitting", false);
        inSittingPose = orderedToSit;
    }
}
