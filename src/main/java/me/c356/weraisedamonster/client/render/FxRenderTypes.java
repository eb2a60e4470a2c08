package me.c356.weraisedamonster.client.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * The additive render type for the fire effects (flames, shockwave, embers): their colour is added
 * to what is behind them, so black texels vanish and overlapping sprites brighten.
 */
public final class FxRenderTypes {
    /**
     * The entity snippet (its shader and vertex format, which FxRenderer's vertices fill) with
     * additive blending. Depth is tested but not written, so the sprites never hide each other.
     * FxRenderer writes quads with both windings, so culling stays on.
     */
    public static final RenderPipeline ADDITIVE = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("weraisedamonster", "pipeline/fx_additive"))
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .build();

    /** One render type per texture, kept for the life of the class; guarded by additive. */
    private static final Map<Identifier, RenderType> TYPES = new HashMap<>();

    private FxRenderTypes() {}

    /** Registers the additive pipeline; call once during client setup. */
    public static void init() {
        RenderPipelines.register(ADDITIVE);
    }

    /**
     * The additive render type for a texture, created once and cached. It uses the lightmap, and
     * FxRenderer gives every vertex full-bright light, so the effects ignore world lighting.
     */
    public static synchronized RenderType additive(Identifier texture) {
        return TYPES.computeIfAbsent(
                texture, tex -> RenderType.create(
                        "weraisedamonster_fx_additive", RenderSetup.builder(ADDITIVE)
                                .withTexture("Sampler0", tex)
                                .useLightmap()
                                .createRenderSetup()
                )
        );
    }
}
