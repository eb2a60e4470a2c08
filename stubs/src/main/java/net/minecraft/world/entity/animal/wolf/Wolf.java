// Stand-in for Minecraft's Wolf: a tamable dog that can tilt its head with interest, and that runs at the
// living target it has and bites it.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Wolf extends TamableAnimal {
    private static final float BITE_DAMAGE = 4.0f;
    /** Ticks between bites. */
    private static final int BITE_INTERVAL = 20;
    private boolean interested;
    private String variant = "minecraft:pale";
    private String soundVariant = "minecraft:classic";
    private int biteCooldown;

    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    public void setIsInterested(boolean interested) {
        this.interested = interested;
    }

    /** With a living target in its level it runs at it and bites it when within reach; a gone target is dropped. */
    @Override
    protected void customServerAiStep(ServerLevel level) {
        LivingEntity target = getTarget();
        if (target == null) return;
        if (!target.isAlive() || target.level() != level) {
            setTarget(null);
            return;
        }
        getLookControl().setLookAt(target);
        if (biteCooldown > 0) biteCooldown--;
        if (distanceToSqr(target) > 4.0) {
            if (getNavigation().isDone() || tickCount % 10 == 0) getNavigation().moveTo(target, 1.2);
        } else if (biteCooldown == 0) {
            biteCooldown = BITE_INTERVAL;
            target.hurtServer(level, damageSources().mobAttack(this), BITE_DAMAGE);
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("variant", variant);
        output.putString("sound_variant", soundVariant);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        variant = input.getStringOr("variant", variant);
        soundVariant = input.getStringOr("sound_variant", soundVariant);
    }
}
