// Stand-in for Mojang's blaze3d CommandEncoder: texture uploads copy the pixels into the texture's
// bytes; render passes only record what is bound and drawn.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4f;

public class CommandEncoder {
    private final GpuDevice device;

    CommandEncoder(GpuDevice device) {
        this.device = device;
    }

    /** Copies the whole image into the given mip level at (destX, destY), 4 bytes per pixel in R, G, B, A order. */
    public void writeToTexture(GpuTexture texture, NativeImage image, int mipLevel, int depthOrLayer, int destX, int destY) {
        byte[] dst = texture.mip(mipLevel);
        int tw = texture.getWidth(mipLevel);
        int layer = depthOrLayer * tw * texture.getHeight(mipLevel) * 4;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int abgr = image.getPixelABGR(x, y);
                int o = layer + ((destY + y) * tw + destX + x) * 4;
                dst[o] = (byte) abgr;
                dst[o + 1] = (byte) (abgr >> 8);
                dst[o + 2] = (byte) (abgr >> 16);
                dst[o + 3] = (byte) (abgr >> 24);
            }
        }
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4f> clearColor) {
        return createRenderPass(label, color, clearColor, null, OptionalDouble.empty());
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4f> clearColor,
                                       GpuTextureView depth, OptionalDouble clearDepth) {
        device.renderPasses++;
        return new RenderPass(device, label.get());
    }
}
