// Stand-in for Mojang's blaze3d RenderPass: takes the pipeline and bindings, counts the draw calls (here
// and on the device) and draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public class RenderPass implements AutoCloseable {
    private final GpuDevice device;
    private final String label;
    private int draws;

    RenderPass(GpuDevice device, String label) {
        this.device = device;
        this.label = label;
    }

    /**
     * The pipeline and bindings are dropped in this stub, so a draw is counted even with no
     * pipeline set; the game's pass keeps them for the draws that follow.
     */
    public void setPipeline(RenderPipeline pipeline) {
    }

    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
    }

    public void setUniform(String name, GpuBufferSlice slice) {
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
