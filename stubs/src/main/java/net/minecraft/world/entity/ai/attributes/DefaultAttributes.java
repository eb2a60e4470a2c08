// Stand-in for Minecraft's DefaultAttributes: the attribute supplier per living entity type (vanilla
// mobs get the plain mob set, the animals the mod hunts and feeds their own max health; mod types are
// added through Fabric's FabricDefaultAttributeRegistry).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    /** Vanilla mobs here walk at a farm animal's pace. */
    private static final AttributeSupplier MOB = Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.25).build();

    static {
        animal(EntityTypes.COW, 10);
        animal(EntityTypes.SHEEP, 8);
        animal(EntityTypes.PIG, 10);
        animal(EntityTypes.CHICKEN, 4);
        animal(EntityTypes.RABBIT, 3);
        animal(EntityTypes.WOLF, 8);
    }

    private DefaultAttributes() {}

    private static void animal(EntityType<? extends LivingEntity> type, double maxHealth) {
        SUPPLIERS.put(type, Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.MAX_HEALTH, maxHealth).build());
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        return SUPPLIERS.getOrDefault(type, MOB);
    }

    /** Where FabricDefaultAttributeRegistry.register puts a mod type's attributes. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
