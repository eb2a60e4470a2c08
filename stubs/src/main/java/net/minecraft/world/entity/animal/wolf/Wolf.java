// Stand-in for Minecraft's Wolf: a tamable dog that can tilt its head with interest.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Wolf extends TamableAnimal {
    private boolean interested;
    private String variant = "minecraft:pale";
    private String soundVariant = "minecraft:classic";

    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    public void setIsInterested(boolean interested) {
        this.interested = interested;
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
