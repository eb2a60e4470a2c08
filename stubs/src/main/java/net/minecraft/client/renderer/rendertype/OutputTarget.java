// Stand-in for Minecraft's OutputTarget: names the render target a render type draws into.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

public final class OutputTarget {
    public static final OutputTarget MAIN_TARGET = new OutputTarget("main_target", () -> Minecraft.getInstance().getMainRenderTarget());

    private final String name;
    private final Supplier<RenderTarget> target;

    public OutputTarget(String name, Supplier<RenderTarget> target) {
        this.name = name;
        this.target = target;
    }

    public RenderTarget getRenderTarget() {
        return target.get();
    }

    @Override
    public String toString() {
        return name;
    }
}
