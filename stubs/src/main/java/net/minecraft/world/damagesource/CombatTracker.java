// Stand-in for Minecraft's CombatTracker: remembers the damage an entity took, for its death message.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    private final LivingEntity mob;
    private DamageSource lastSource;

    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    public void recordDamage(DamageSource source, float amount) {
        this.lastSource = source;
    }

    public Component getDeathMessage() {
        if (lastSource == null) return Component.translatable("death.attack.generic", mob.getDisplayName());
        return lastSource.getLocalizedDeathMessage(mob);
    }
}
