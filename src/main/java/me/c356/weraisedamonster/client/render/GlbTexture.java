package me.c356.weraisedamonster.client.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import net.minecraft.client.renderer.texture.AbstractTexture;

/** A PNG texture for a GLB material with an explicit box-filtered mip chain, uploaded level by level. */
public final class GlbTexture extends AbstractTexture {
    /** CPU-side decode result: the mip levels, ready for upload. */
    public record Decoded(String label, NativeImage[] levels) implements AutoCloseable {
        @Override
        public void close() {
            // Closes every level, including the base image.
            for (NativeImage img : levels) img.close();
        }
    }

    /** PNG → mip chain, so a loader thread can do everything but the GPU upload. */
    public static Decoded decode(String label, byte[] png, int maxLevels) throws IOException {
        return decode(label, png, maxLevels, null);
    }

    public static Decoded decode(String label, byte[] png, int maxLevels, float[] factor) throws IOException {
        // Always decoded as RGBA whatever the PNG's own format. Unreadable data throws
        // IOException.
        NativeImage base = NativeImage.read(NativeImage.Format.RGBA, new ByteArrayInputStream(png));
        if (factor != null) applyFactor(base, factor);
        int levels = 1;
        int w = base.getWidth(), h = base.getHeight();
        // Halve until 1x1 or maxLevels. 256x64 with maxLevels 10 gives 9 levels (256x64 down to
        // 1x1). A maxLevels of 1 or less keeps only the base.
        while (levels < maxLevels && (w > 1 || h > 1)) {
            w = Math.max(1, w >> 1);
            h = Math.max(1, h >> 1);
            levels++;
        }
        NativeImage[] chain = new NativeImage[levels];
        chain[0] = base;
        for (int i = 1; i < levels; i++) chain[i] = downsample(chain[i - 1]);
        return new Decoded(label, chain);
    }

    /** Whether the factor actually changes the pixels (any channel differs from 1). */
    public static boolean isTinted(float[] factor) {
        if (factor == null) return false;
        // Values within 1e-4 of 1 count as untinted; a null factor is untinted.
        for (float f : factor) if (Math.abs(f - 1f) > 1e-4f) return true;
        return false;
    }

    /** glTF baseColorFactor in place: rgb is multiplied in LINEAR space, the sRGB image converted to linear and re-encoded on write; alpha scales
     * linearly. Per-channel LUTs avoid a Math.pow per pixel. */
    static void applyFactor(NativeImage img, float[] f) {
        // Three 256-entry tables for r, g and b. Alpha has no table because it scales linearly.
        int[] lut = new int[768];
        for (int c = 0; c < 3; c++) for (int v = 0; v < 256; v++) {
            double lin = srgbToLinear(v / 255.0) * f[c];
            // Clamped because a factor above 1 can push linear values past 1. With factor 0.5,
            // input 255 becomes linear 0.5, which re-encodes to about 0.735, stored as 188.
            lut[c * 256 + v] = (int) Math.round(Math.max(0.0, Math.min(1.0, linearToSrgb(lin))) * 255.0);
        }
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                // The factor must have at least four entries; f[3] scales alpha.
                int argb = img.getPixel(x, y); // AA RR GG BB, alpha top byte
                int a = (argb >>> 24) & 0xFF, r = (argb >>> 16) & 0xFF, g = (argb >>> 8) & 0xFF, b = argb & 0xFF;
                r = lut[r];
                g = lut[256 + g];
                b = lut[512 + b];
                // Alpha 200 with factor 0.5 becomes 100. Results are clamped to 0..255.
                a = Math.round(Math.max(0f, Math.min(255f, a * f[3])));
                img.setPixel(x, y, a << 24 | r << 16 | g << 8 | b);
            }
    }

    static double srgbToLinear(double c) {
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    static double linearToSrgb(double c) {
        return c <= 0.0031308 ? c * 12.92 : 1.055 * Math.pow(c, 1.0 / 2.4) - 0.055;
    }

    /** 2x2 box filter with rounding, per channel. Mip levels must match the base format, so this stays RGBA/8-bit. */
    private static NativeImage downsample(NativeImage src) {
        int sw = src.getWidth(), sh = src.getHeight();
        int dw = Math.max(1, sw >> 1), dh = Math.max(1, sh >> 1);
        // Each byte is averaged on its own, so the ABGR channel order needs no unpacking.
        int[] in = src.getPixelsABGR();
        NativeImage dst = new NativeImage(NativeImage.Format.RGBA, dw, dh, false);
        for (int y = 0; y < dh; y++) {
            // Clamping repeats the last row and column on odd or 1-pixel sides. At width 1, x0 and
            // x1 are both 0.
            int y0 = Math.min(sh - 1, y * 2), y1 = Math.min(sh - 1, y * 2 + 1);
            for (int x = 0; x < dw; x++) {
                int x0 = Math.min(sw - 1, x * 2), x1 = Math.min(sw - 1, x * 2 + 1);
                int a = in[y0 * sw + x0], b = in[y0 * sw + x1], c = in[y1 * sw + x0], d = in[y1 * sw + x1];
                int out = 0;
                for (int shift = 0; shift < 32; shift += 8) {
                    int sum = ((a >>> shift) & 0xFF) + ((b >>> shift) & 0xFF) + ((c >>> shift) & 0xFF) + ((d >>> shift) & 0xFF);
                    // Adding 2 before dividing by 4 rounds to nearest: a sum of 7 gives 2, a sum
                    // of 5 gives 1.
                    out |= (((sum + 2) >> 2)) << shift;
                }
                dst.setPixelABGR(x, y, out);
            }
        }
        return dst;
    }

    public GlbTexture(Decoded decoded) {
        GpuDevice device = RenderSystem.getDevice();
        NativeImage base = decoded.levels()[0];
        // The mip count matches the decoded chain, so every level below has a slot.
        texture = device.createTexture(
                decoded.label(), 5, GpuFormat.RGBA8_UNORM,
                base.getWidth(), base.getHeight(), 1, decoded.levels().length
        );
        textureView = device.createTextureView(texture);
        sampler = RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR, true);
        CommandEncoder encoder = device.createCommandEncoder();
        // Each level uploads to its own mip index. The decoded images are not closed here; the
        // Decoded stays the caller's to close.
        for (int level = 0; level < decoded.levels().length; level++)
            encoder.writeToTexture(texture, decoded.levels()[level], level, 0, 0, 0);
    }
}
