// Stand-in for Minecraft's BindGroupLayouts: the shared sampler layouts pipelines bind.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BindGroupLayout;

public final class BindGroupLayouts {
    public static final BindGroupLayout SAMPLER0 = BindGroupLayout.builder().withSampler("Sampler0").build();
    public static final BindGroupLayout SAMPLER0_SAMPLER2 =
            BindGroupLayout.builder().withSampler("Sampler0").withSampler("Sampler2").build();
    public static final BindGroupLayout DISSOLVE_MASK_SAMPLER =
            BindGroupLayout.builder().withSampler("DissolveMaskSampler").build();

    private BindGroupLayouts() {
    }
}
