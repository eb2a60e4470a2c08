// Stand-in for Fabric API's ServerLivingEntityEvents: fired by the stand-in LivingEntity when it is hurt
// (ALLOW_DAMAGE, before any damage is applied), when a hit would kill it (ALLOW_DEATH) and after it died
// (AFTER_DEATH). An ALLOW_* call stops at the first listener that returns false and gives false.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
    private ServerLivingEntityEvents() {}

    public static final Event<AllowDamage> ALLOW_DAMAGE = EventFactory.createArrayBacked(AllowDamage.class,
            listeners -> (entity, source, amount) -> {
                for (AllowDamage l : listeners) {
                    if (!l.allowDamage(entity, source, amount)) return false;
                }
                return true;
            });

    public static final Event<AllowDeath> ALLOW_DEATH = EventFactory.createArrayBacked(AllowDeath.class,
            listeners -> (entity, source, amount) -> {
                for (AllowDeath l : listeners) {
                    if (!l.allowDeath(entity, source, amount)) return false;
                }
                return true;
            });

    public static final Event<AfterDeath> AFTER_DEATH = EventFactory.createArrayBacked(AfterDeath.class,
            listeners -> (entity, source) -> {
                for (AfterDeath l : listeners) l.afterDeath(entity, source);
            });

    @FunctionalInterface
    public interface AllowDamage {
        boolean allowDamage(LivingEntity entity, DamageSource source, float amount);
    }

    @FunctionalInterface
    public interface AllowDeath {
        /** amount: the damage of the killing hit. */
        boolean allowDeath(LivingEntity entity, DamageSource source, float amount);
    }

    @FunctionalInterface
    public interface AfterDeath {
        void afterDeath(LivingEntity entity, DamageSource source);
    }
}
