// Stand-in for Minecraft's DamageTypeTags: the damage type tags the mod tests.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageType;

/**
 * Defines only two of the game's damage type tags.
 */
public final class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY =
            TagKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace("bypasses_invulnerability"));
    public static final TagKey<DamageType> IS_EXPLOSION =
            TagKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace("is_explosion"));

    private DamageTypeTags() {}
}
