// Stand-in for Mojang's blaze3d RenderPass: records the pipeline, bindings and draw calls (counted on
// the device) and draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.HashMap;
import java.util.Map;

public class RenderPass implements AutoCloseable {
    private final GpuDevice device;
    private final String label;
    private final GpuTextureView colorTarget;
    private final GpuTextureView depthTarget;
    private RenderPipeline pipeline;
    private final Map<String, GpuTextureView> textures = new HashMap<>();
    private final Map<String, GpuBufferSlice> uniforms = new HashMap<>();
    private int draws;

    RenderPass(GpuDevice device, String label, GpuTextureView colorTarget, GpuTextureView depthTarget) {
        this.device = device;
        this.label = label;
        this.colorTarget = colorTarget;
        this.depthTarget = depthTarget;
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
        textures.put(name, texture);
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        uniforms.put(name, slice);
    }

    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
    }

    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
    }

    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        recordDraw();
    }

    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        recordDraw();
    }

    private void recordDraw() {
        draws++;
        device.drawCalls++;
    }

    public String label() {
        return label;
    }

    public int draws() {
        return draws;
    }

    @Override
    public void close() {
    }
}
