// Stand-in for Mojang's blaze3d GpuDevice: allocates textures and buffers in memory and counts the
// passes and draw calls recorded on it. Nothing is drawn.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class GpuDevice {
    int renderPasses;
    int drawCalls;

    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        return new GpuTexture(label, usage, format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture, 0, texture.getMipLevels());
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        return new GpuBuffer(label, usage, data);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label, usage, ByteBuffer.allocate((int) size));
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder(this);
    }

    /** Render passes opened on this device so far. */
    public int renderPasses() {
        return renderPasses;
    }

    /** Draw calls recorded (and dropped) on this device so far. */
    public int drawCalls() {
        return drawCalls;
    }
}
