// Stand-in for Minecraft's Sheep: a sheep with its (saved) wool colour and sheared state.
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Sheep extends Animal {
    /**
     * Always white at first; Minecraft picks a random wool colour when a sheep spawns.
     */
    private DyeColor color = DyeColor.WHITE;
    private boolean sheared;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Color", color.getId());
        output.putBoolean("Sheared", sheared);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        color = DyeColor.byId(input.getIntOr("Color", 0));
        sheared = input.getBooleanOr("Sheared", false);
    }
}
