/*
 * Declares the vertex layout, the bind-group layouts and six render pipelines that draw skinned
 * GLB meshes and then resolve an offscreen render back onto a target. The four skinned pipelines
 * all run the same core/glb_skinned program and differ by the EMISSIVE and SSAA defines. Emissive
 * variants drop the patch-mask layout, use additive blending and test depth without writing it,
 * while SSAA variants add the world-depth sampler. Both resolve pipelines run core/glb_resolve:
 * one blends color with premultiplied alpha, the other uses the DEPTH define and writes only
 * depth. The vertex stride adds up to 12 + 8 + 4 + 4 + 8 + 4 = 40 bytes, matching the
 * SKINNED_FORMAT comment. Every field is built during static initialization, and init() hands the
 * pipelines to RenderPipelines.
 */
package me.c356.weraisedamonster.client.render.gpu;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * The GLB skinned-mesh pipelines: the base and additive emissive passes, their
 * SSAA variants, and the resolve passes. All skinned variants share the
 * {@code glb_skinned} program, selected by shader defines.
 */
public final class GlbPipelines {
    /** The maximum number of palette slots (skin joints + extra nodes). */
    public static final int MAX_JOINTS = 192;

    /**
     * The class holds only static constants and helpers, so the private constructor keeps it from
     * being instantiated.
     */
    private GlbPipelines() {
    }

    /**
     * Builds every pipeline location and shader path in the weraisedamonster namespace. For
     * example, id("core/glb_skinned") yields weraisedamonster:core/glb_skinned.
     */
    static Identifier id(String path) {
        // The vertex and fragment stages of each pipeline are given the same id, so one name
        // selects both halves of a program.
        return Identifier.fromNamespaceAndPath("weraisedamonster", path);
    }

    /** position(3f) uv(2f) normal(4×i8 snorm) joints(4×u8)
     *  weights(4×u16 unorm) furdata(4×u8 unorm). 40 bytes/vertex. */
    public static final VertexFormat SKINNED_FORMAT =
            VertexFormat.builder(0)
                    .addAttribute("Position", GpuFormat.RGB32_FLOAT)
                    .addAttribute("UV0", GpuFormat.RG32_FLOAT)
                    .addAttribute("Normal", GpuFormat.RGBA8_SNORM)
                    .addAttribute("JointIdx", GpuFormat.RGBA8_UINT)
                    .addAttribute("JointWt", GpuFormat.RGBA16_UNORM)
                    .addAttribute("FurData", GpuFormat.RGBA8_UNORM)
                    .build();

    /** The skinning UBO holding the joint palette. */
    public static final BindGroupLayout SKIN_LAYOUT =
            BindGroupLayout.builder()
                    .withUniform("GlbSkin", UniformType.UNIFORM_BUFFER)
                    .build();

    /** The model's painted patch mask. */
    public static final BindGroupLayout PATCH_LAYOUT =
            BindGroupLayout.builder()
                    .withSampler("PatchMaskSampler")
                    .build();

    /** The opaque pass: depth-tested and depth-writing, no culling. */
    public static final RenderPipeline SKINNED =
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_LIGHT_DIR_SNIPPET)
                    .withLocation(GlbPipelines.id("pipeline/glb_skinned"))
                    .withVertexShader(GlbPipelines.id("core/glb_skinned"))
                    .withFragmentShader(GlbPipelines.id("core/glb_skinned"))
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                    .withBindGroupLayout(BindGroupLayouts.DISSOLVE_MASK_SAMPLER)
                    .withBindGroupLayout(SKIN_LAYOUT)
                    .withBindGroupLayout(PATCH_LAYOUT)
                    .withVertexBinding(0, SKINNED_FORMAT)
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withDepthStencilState(DepthStencilState.DEFAULT)
                    .withCull(false)
                    .build();

    /** The additive emissive pass: depth-tested, no depth write. */
    public static final RenderPipeline SKINNED_EMISSIVE =
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_LIGHT_DIR_SNIPPET)
                    .withLocation(GlbPipelines.id("pipeline/glb_emissive"))
                    .withVertexShader(GlbPipelines.id("core/glb_skinned"))
                    .withFragmentShader(GlbPipelines.id("core/glb_skinned"))
                    .withShaderDefine("EMISSIVE")
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                    .withBindGroupLayout(BindGroupLayouts.DISSOLVE_MASK_SAMPLER)
                    .withBindGroupLayout(SKIN_LAYOUT)
                    .withVertexBinding(0, SKINNED_FORMAT)
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withCull(false)
                    .build();

    /** The current world depth, sampled by the SSAA pipelines. */
    public static final BindGroupLayout WORLD_DEPTH_LAYOUT =
            BindGroupLayout.builder()
                    .withSampler("WorldDepthSampler")
                    .build();

    /** The SSAA variants, mirroring SKINNED/SKINNED_EMISSIVE: one opaque,
     *  one additive. */
    public static final RenderPipeline SKINNED_SSAA =
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_LIGHT_DIR_SNIPPET)
                    .withLocation(GlbPipelines.id("pipeline/glb_skinned_ssaa"))
                    .withVertexShader(GlbPipelines.id("core/glb_skinned"))
                    .withFragmentShader(GlbPipelines.id("core/glb_skinned"))
                    .withShaderDefine("SSAA")
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                    .withBindGroupLayout(BindGroupLayouts.DISSOLVE_MASK_SAMPLER)
                    .withBindGroupLayout(SKIN_LAYOUT)
                    .withBindGroupLayout(PATCH_LAYOUT)
                    .withBindGroupLayout(WORLD_DEPTH_LAYOUT)
                    .withVertexBinding(0, SKINNED_FORMAT)
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withDepthStencilState(DepthStencilState.DEFAULT)
                    .withCull(false)
                    .build();

    /**
     * Sets both the EMISSIVE and SSAA defines. As in SKINNED_EMISSIVE, it leaves out PATCH_LAYOUT,
     * so WORLD_DEPTH_LAYOUT becomes the fourth layout here but the fifth in SKINNED_SSAA, after
     * the patch mask. Code that binds groups has to follow each pipeline's own list. Blending is
     * additive and depth uses GREATER_THAN_OR_EQUAL with writes off, so it adds light onto the
     * opaque SSAA pass without changing depth.
     */
    public static final RenderPipeline SKINNED_EMISSIVE_SSAA =
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_LIGHT_DIR_SNIPPET)
                    .withLocation(GlbPipelines.id("pipeline/glb_emissive_ssaa"))
                    .withVertexShader(GlbPipelines.id("core/glb_skinned"))
                    .withFragmentShader(GlbPipelines.id("core/glb_skinned"))
                    .withShaderDefine("EMISSIVE")
                    .withShaderDefine("SSAA")
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                    .withBindGroupLayout(BindGroupLayouts.DISSOLVE_MASK_SAMPLER)
                    .withBindGroupLayout(SKIN_LAYOUT)
                    .withBindGroupLayout(WORLD_DEPTH_LAYOUT)
                    .withVertexBinding(0, SKINNED_FORMAT)
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withCull(false)
                    .build();

    /** The resolve layout: a source sampler + the resolve UBO. */
    public static final BindGroupLayout RESOLVE_LAYOUT =
            BindGroupLayout.builder()
                    .withSampler("InSampler")
                    .withUniform("GlbResolve", UniformType.UNIFORM_BUFFER)
                    .build();

    /** Fullscreen resolve: premultiplied-alpha blend, no depth state. */
    public static final RenderPipeline RESOLVE =
            RenderPipeline.builder()
                    .withLocation(GlbPipelines.id("pipeline/glb_resolve"))
                    .withVertexShader(GlbPipelines.id("core/glb_resolve"))
                    .withFragmentShader(GlbPipelines.id("core/glb_resolve"))
                    .withBindGroupLayout(RESOLVE_LAYOUT)
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withColorTargetState(new ColorTargetState(
                            new BlendFunction(
                                    BlendFactor.ONE,
                                    BlendFactor.ONE_MINUS_SRC_ALPHA)))
                    .withDepthStencilState(Optional.empty())
                    .build();

    /** The resolve-with-depth layout: source + depth samplers + the same UBO. */
    public static final BindGroupLayout RESOLVE_DEPTH_LAYOUT =
            BindGroupLayout.builder()
                    .withSampler("InSampler")
                    .withSampler("DepthSampler")
                    .withUniform("GlbResolve", UniformType.UNIFORM_BUFFER)
                    .build();

    /** Depth resolve: writes depth only (GREATER_EQUAL, depth write on). */
    public static final RenderPipeline RESOLVE_DEPTH =
            RenderPipeline.builder()
                    .withLocation(GlbPipelines.id("pipeline/glb_resolve_depth"))
                    .withVertexShader(GlbPipelines.id("core/glb_resolve"))
                    .withFragmentShader(GlbPipelines.id("core/glb_resolve"))
                    .withShaderDefine("DEPTH")
                    .withBindGroupLayout(RESOLVE_DEPTH_LAYOUT)
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    // No blending and a zero write mask: color is left untouched.
                    .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0))
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
                    .build();

    /**
     * Registers each of the six pipelines once with RenderPipelines. Referencing the fields here
     * triggers static initialization, so the shared formats and layouts are already built before
     * any pipeline that uses them is registered.
     */
    public static void init() {
        // The two non-SSAA skinned pipelines share SKINNED_FORMAT on vertex binding 0 and the same
        // first three layouts. They differ in the patch-mask layout, blending and depth writes.
        RenderPipelines.register(SKINNED);
        RenderPipelines.register(SKINNED_EMISSIVE);
        // The SSAA pair uses the same program with the SSAA define and also needs
        // WORLD_DEPTH_LAYOUT bound.
        RenderPipelines.register(SKINNED_SSAA);
        RenderPipelines.register(SKINNED_EMISSIVE_SSAA);
        // RESOLVE has no depth-stencil state and blends ONE, ONE_MINUS_SRC_ALPHA. A source texel
        // with alpha 0 therefore adds its color and leaves the destination unchanged.
        RenderPipelines.register(RESOLVE);
        // RESOLVE_DEPTH has a color write mask of 0, so it writes nothing to color. It writes
        // depth only where the compare GREATER_THAN_OR_EQUAL passes against the existing depth.
        RenderPipelines.register(RESOLVE_DEPTH);
    }
}
