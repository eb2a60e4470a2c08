// Stand-in for Minecraft's DamageSources: makes the damage sources of the damage types used here.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static final Holder<DamageType> GENERIC = type("generic", Set.of());
    private static final Holder<DamageType> GENERIC_KILL =
            type("genericKill", Set.of(DamageTypeTags.BYPASSES_INVULNERABILITY));
    private static final Holder<DamageType> MOB_ATTACK = type("mob", Set.of());
    private static final Holder<DamageType> PLAYER_ATTACK = type("player", Set.of());
    private static final Holder<DamageType> EXPLOSION = type("explosion", Set.of(DamageTypeTags.IS_EXPLOSION));

    private final DamageSource generic = new DamageSource(GENERIC);
    private final DamageSource genericKill = new DamageSource(GENERIC_KILL);

    private static Holder<DamageType> type(String msgId, Set<net.minecraft.tags.TagKey<DamageType>> tags) {
        return Holder.direct(new DamageType(msgId, tags));
    }

    public DamageSource generic() {
        return generic;
    }

    public DamageSource genericKill() {
        return genericKill;
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource(MOB_ATTACK, mob);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource(PLAYER_ATTACK, player);
    }

    /**
     * Always the explosion type here, whatever the entities; the game gives the player-explosion
     * type when both the source and the cause are present.
     */
    public DamageSource explosion(Entity source, Entity cause) {
        return new DamageSource(EXPLOSION, source, cause);
    }
}
