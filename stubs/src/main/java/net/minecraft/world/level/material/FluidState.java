// Stand-in for Minecraft's FluidState: the fluid in a block space (source fluids only here).
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public boolean is(TagKey<Fluid> tag) {
        return BuiltInRegistries.FLUID.wrapAsHolder(fluid).is(tag);
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + "}";
    }
}
