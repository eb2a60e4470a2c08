// Stand-in for Mojang's blaze3d TextureTarget: a render target allocated at construction.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, boolean useDepth, GpuFormat format) {
        super(label, useDepth);
        createBuffers(width, height, format);
    }
}
