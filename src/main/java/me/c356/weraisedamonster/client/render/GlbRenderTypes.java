package me.c356.weraisedamonster.client.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/** The pipeline and render types for GLB models. Backface culling is off so thin meshes show from both sides. */
public final class GlbRenderTypes {
    /** Plain white texture slot. */
    public static final Identifier WHITE = Identifier.fromNamespaceAndPath("weraisedamonster", "glb/white");

    /** Shared dissolve threshold mask sampled by the GLB shader. */
    public static final Identifier DISSOLVE_MASK = Identifier.fromNamespaceAndPath("weraisedamonster", "textures/effect/dissolve_mask.png");

    /**
     * init() must register this pipeline before any render type built on it is drawn. It reuses
     * the entity snippet and adds only the dissolve mask layout and the disabled culling.
     */
    public static final RenderPipeline GLB = RenderPipeline.builder(
                    RenderPipelines.ENTITY_SNIPPET
            )
            .withLocation(Identifier.fromNamespaceAndPath("weraisedamonster", "pipeline/glb"))
            .withVertexShader(Identifier.fromNamespaceAndPath("weraisedamonster", "core/glb"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("weraisedamonster", "core/glb"))
            // the layout that carries `DissolveMaskSampler`, bound by the render types below
            .withBindGroupLayout(BindGroupLayouts.DISSOLVE_MASK_SAMPLER)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /**
     * Guarded by the synchronized glbSolid. It is never evicted, so it holds one entry per
     * distinct texture for the life of the class.
     */
    private static final Map<Identifier, RenderType> TYPES = new HashMap<>();

    private GlbRenderTypes() {}

    /** Registers the GLB pipeline. */
    public static void init() {
        // Call once during client setup, before glbSolid is used for drawing.
        RenderPipelines.register(GLB);
    }

    /** The render type for a texture, created once and cached. */
    public static synchronized RenderType glbSolid(Identifier texture) {
        // One RenderType per texture. Every type binds the same shared dissolve mask next to its
        // own Sampler0.
        return TYPES.computeIfAbsent(
                texture, tex -> RenderType.create(
                        "weraisedamonster_glb", RenderSetup.builder(GLB)
                                .withTexture("Sampler0", tex)
                                .withTexture("DissolveMaskSampler", DISSOLVE_MASK)
                                .useLightmap()
                                .createRenderSetup()
                )
        );
    }
}
