// Stand-in for Minecraft's Cow: a cow with its (saved) climate variant.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Cow extends AbstractCow {
    /**
     * This default is fixed; Minecraft picks the variant from the spawn biome.
     */
    private String variant = "minecraft:temperate";

    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("variant", variant);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        variant = input.getStringOr("variant", variant);
    }
}
