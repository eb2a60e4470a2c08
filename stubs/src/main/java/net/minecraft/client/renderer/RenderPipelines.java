// Stand-in for Minecraft's RenderPipelines: the built-in snippets and pipelines the mod builds on, and the
// registry of pipelines (keyed by location) that custom ones join.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    private static final Map<Identifier, RenderPipeline> PIPELINES = new LinkedHashMap<>();

    public static final RenderPipeline.Snippet MATRICES_FOG_LIGHT_DIR_SNIPPET = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayout.builder()
                    .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                    .withUniform("Projection", UniformType.UNIFORM_BUFFER)
                    .withUniform("Fog", UniformType.UNIFORM_BUFFER)
                    .withUniform("Lighting", UniformType.UNIFORM_BUFFER)
                    .build())
            .buildSnippet();

    public static final RenderPipeline.Snippet ENTITY_SNIPPET = RenderPipeline.builder(MATRICES_FOG_LIGHT_DIR_SNIPPET)
            .withVertexShader(Identifier.fromNamespaceAndPath("minecraft", "core/entity"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("minecraft", "core/entity"))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
            .buildSnippet();

    /**
     * Unlike Minecraft's entity pipelines, these set no vertex format or quad mode.
     */
    public static final RenderPipeline ENTITY_CUTOUT = register(RenderPipeline.builder(ENTITY_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/entity_cutout"))
            .withShaderDefine("ALPHA_CUTOUT")
            .build());

    public static final RenderPipeline ENTITY_TRANSLUCENT = register(RenderPipeline.builder(ENTITY_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/entity_translucent"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false)
            .build());

    public static final RenderPipeline GUI_TEXTURED = register(RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/gui_textured"))
            .withVertexShader(Identifier.fromNamespaceAndPath("minecraft", "core/position_tex_color"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("minecraft", "core/position_tex_color"))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build());

    private RenderPipelines() {
    }

    public static RenderPipeline register(RenderPipeline pipeline) {
        PIPELINES.put(pipeline.location(), pipeline);
        return pipeline;
    }

    public static Map<Identifier, RenderPipeline> all() {
        return PIPELINES;
    }
}
