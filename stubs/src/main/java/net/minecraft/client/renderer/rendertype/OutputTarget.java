// Stand-in for Minecraft's OutputTarget: the render target a render type draws into; here only the main one.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

public final class OutputTarget {
    public static final OutputTarget MAIN_TARGET = new OutputTarget();

    private OutputTarget() {
    }

    public RenderTarget getRenderTarget() {
        return Minecraft.getInstance().getMainRenderTarget();
    }
}
