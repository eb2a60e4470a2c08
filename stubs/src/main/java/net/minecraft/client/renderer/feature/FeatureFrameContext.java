// Stand-in for Minecraft's FeatureFrameContext: what feature renderers may use while a frame is drawn.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.renderer.texture.TextureManager;

public record FeatureFrameContext(TextureManager textureManager, GpuTextureView lightmap) {
}
