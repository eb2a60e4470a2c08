// Stand-in for Mojang's blaze3d GpuTextureView: a range of mip levels of a GpuTexture.
package com.mojang.blaze3d.textures;

public record GpuTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
    public int getWidth(int mipLevel) {
        return texture.getWidth(baseMipLevel + mipLevel);
    }

    public int getHeight(int mipLevel) {
        return texture.getHeight(baseMipLevel + mipLevel);
    }
}
