// Stand-in for Mojang's RenderSystem: the one in-memory GpuDevice, its sampler cache, the per-frame
// dynamic uniforms, the model-view matrix and the output overrides.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.renderer.DynamicUniforms;

import org.joml.Matrix4f;

public final class RenderSystem {
    /** When set, passes draw into these instead of the main target's attachments. */
    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;

    private static GpuDevice device;
    private static SamplerCache samplerCache;
    private static DynamicUniforms dynamicUniforms;
    private static final Matrix4f MODEL_VIEW = new Matrix4f();

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        if (device == null) device = new GpuDevice();
        return device;
    }

    public static SamplerCache getSamplerCache() {
        if (samplerCache == null) samplerCache = new SamplerCache();
        return samplerCache;
    }

    public static DynamicUniforms getDynamicUniforms() {
        if (dynamicUniforms == null) dynamicUniforms = new DynamicUniforms();
        return dynamicUniforms;
    }

    public static void setModelViewMatrix(Matrix4f matrix) {
        MODEL_VIEW.set(matrix);
    }

    public static Matrix4f getModelViewMatrixCopy() {
        return new Matrix4f(MODEL_VIEW);
    }

    /** Binds the engine-wide uniform blocks every pipeline reads (their contents are not modelled). */
    public static void bindDefaultUniforms(RenderPass pass) {
    }
}
