// Stand-in for Mojang's blaze3d GpuTexture: a texture whose mip levels are byte arrays in memory.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

public class GpuTexture implements AutoCloseable {
    private final int width;
    private final int height;
    private final byte[][] mips;
    private boolean closed;

    public GpuTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        this.width = width;
        this.height = height;
        this.mips = new byte[mipLevels][];
        for (int i = 0; i < mipLevels; i++) {
            mips[i] = new byte[getWidth(i) * getHeight(i) * depthOrLayers * format.size()];
        }
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    public int getMipLevels() {
        return mips.length;
    }

    /** The bytes of one mip level (row-major, tightly packed). */
    public byte[] mip(int level) {
        return mips[level];
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
        for (int i = 0; i < mips.length; i++) mips[i] = new byte[0];
    }
}
