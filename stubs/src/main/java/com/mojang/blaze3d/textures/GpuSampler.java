// Stand-in for Mojang's blaze3d GpuSampler: filtering and wrapping of a texture read.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter, boolean repeat, boolean mipmaps) {
}
