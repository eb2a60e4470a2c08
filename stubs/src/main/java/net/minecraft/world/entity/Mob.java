// Stand-in for Minecraft's Mob: a living entity with AI: goals, navigation and move/look/jump controls,
// run each server tick unless the mob has no AI; plus persistence, leash and target (a living attacker that
// hurt it).
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final PathNavigation navigation;
    protected MoveControl moveControl;
    protected LookControl lookControl;
    protected JumpControl jumpControl;
    private boolean persistenceRequired;
    private boolean noAi;
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
    }

    /**
     * Only five attributes are built here, whereas Minecraft builds this on the full living-entity
     * set, which also includes armor among others.
     */
    public static AttributeSupplier.Builder createMobAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.FOLLOW_RANGE, 16.0)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.KNOCKBACK_RESISTANCE);
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    /** Walking speed; a mob's forward input follows it. */
    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }

    /** Goals, then the path, then the mob's own step, then the controls that turn and drive it. */
    @Override
    protected void serverAiStep() {
        // Unlike Minecraft's Mob, no sensing or target-selector step runs before the goals.
        if (noAi) return;
        goalSelector.tick();
        navigation.tick();
        customServerAiStep((ServerLevel) level());
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    protected void customServerAiStep(ServerLevel level) {
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public boolean removeWhenFarAway(double distanceSqr) {
        return true;
    }

    public boolean requiresCustomPersistence() {
        return false;
    }

    public boolean canBeLeashed() {
        return true;
    }

    /** No leads exist in this host, so no mob is ever leashed. */
    public boolean isLeashed() {
        return false;
    }

    public Entity getLeashHolder() {
        return null;
    }

    /**
     * The body is empty here, whereas in Minecraft this detaches the leash and drops the lead.
     */
    public void dropLeash() {
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    /** A hurt mob turns on the living attacker that hurt it. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Minecraft's Mob does not set its target on being hurt; its targets come from target
        // goals.
        if (!super.hurtServer(level, source, amount)) return false;
        if (source.getEntity() instanceof LivingEntity attacker && attacker != this && isAlive()) setTarget(attacker);
        return true;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("PersistenceRequired", persistenceRequired);
        output.putBoolean("NoAI", noAi);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        noAi = input.getBooleanOr("NoAI", false);
    }
}
