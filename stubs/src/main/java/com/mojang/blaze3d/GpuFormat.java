// Stand-in for Mojang's blaze3d GpuFormat: the texel/attribute formats the mod names, with their byte size.
package com.mojang.blaze3d;

public enum GpuFormat {
    RG32_FLOAT(8),
    RGB32_FLOAT(12),
    RGBA16_UNORM(8),
    RGBA8_SNORM(4),
    RGBA8_UINT(4),
    RGBA8_UNORM(4),
    DEPTH32(4);

    private final int size;

    GpuFormat(int size) {
        this.size = size;
    }

    /** Bytes per texel or per vertex attribute. */
    public int size() {
        return size;
    }
}
