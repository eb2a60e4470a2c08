// Stand-in for Minecraft's ModelFeatureRenderer; only its block-breaking overlay type is used.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

public final class ModelFeatureRenderer {
    /** The block-breaking crack drawn over a block entity: its stage and the camera-space pose. */
    public record CrumblingOverlay(int progress, PoseStack.Pose cameraPose) {
    }

    private ModelFeatureRenderer() {
    }
}
