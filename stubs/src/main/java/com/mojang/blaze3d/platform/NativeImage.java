// Stand-in for Mojang's NativeImage: an RGBA image held as ABGR ints (R in the low byte, as the game's
// little-endian RGBA bytes read), decoded from PNG with javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    public enum Format {
        RGBA
    }

    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(Format format, int width, int height, boolean zeroed) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public NativeImage(int width, int height, boolean zeroed) {
        this(Format.RGBA, width, height, zeroed);
    }

    public static NativeImage read(InputStream in) throws IOException {
        return read(Format.RGBA, in);
    }

    /** Decodes a PNG (any colour type) into RGBA; unreadable data throws IOException. */
    public static NativeImage read(Format format, InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Could not load image: not a readable PNG");
        NativeImage out = new NativeImage(format, img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < out.height; y++)
            for (int x = 0; x < out.width; x++) out.setPixel(x, y, img.getRGB(x, y));
        return out;
    }

    public Format format() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The pixel as ARGB (alpha in the top byte). */
    public int getPixel(int x, int y) {
        return abgrToArgb(pixels[index(x, y)]);
    }

    public void setPixel(int x, int y, int argb) {
        pixels[index(x, y)] = abgrToArgb(argb);
    }

    public int getPixelABGR(int x, int y) {
        return pixels[index(x, y)];
    }

    public void setPixelABGR(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    /** A copy of all pixels, row-major, as ABGR ints. */
    public int[] getPixelsABGR() {
        return pixels.clone();
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
        }
        return y * width + x;
    }

    /** Swaps the red and blue bytes; the same swap turns ABGR back into ARGB. */
    static int abgrToArgb(int c) {
        return (c & 0xFF00FF00) | (c >> 16 & 0xFF) | (c & 0xFF) << 16;
    }

    @Override
    public void close() {
        pixels = new int[0];
    }
}
