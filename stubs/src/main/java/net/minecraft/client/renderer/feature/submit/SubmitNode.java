// Stand-in for Minecraft's SubmitNode: a piece of work queued for the feature renderer of its type.
package net.minecraft.client.renderer.feature.submit;

import net.minecraft.client.renderer.feature.FeatureRendererType;

public interface SubmitNode {
    FeatureRendererType<? extends SubmitNode> featureType();
}
