// Stand-in for Minecraft's Fluids: the fluid kinds, registered with their tags.
package net.minecraft.world.level.material;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", List.of());
    public static final Fluid WATER = register("water", List.of(FluidTags.WATER));
    public static final Fluid LAVA = register("lava", List.of(FluidTags.LAVA));

    private Fluids() {}

    private static Fluid register(String name, List<TagKey<Fluid>> tags) {
        Fluid fluid = new Fluid();
        // Tags are bound here at registration, where Minecraft loads them from data packs.
        BuiltInRegistries.FLUID.register(ResourceKey.create(Registries.FLUID, Identifier.withDefaultNamespace(name)), fluid)
                .bindTags(tags);
        return fluid;
    }
}
