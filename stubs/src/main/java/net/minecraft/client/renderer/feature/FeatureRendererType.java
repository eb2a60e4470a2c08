// Stand-in for Minecraft's FeatureRendererType: the key that ties submit nodes to their feature renderer.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.feature.submit.SubmitNode;

public final class FeatureRendererType<T extends SubmitNode> {
    private final String name;

    private FeatureRendererType(String name) {
        this.name = name;
    }

    public static <T extends SubmitNode> FeatureRendererType<T> create(String name) {
        return new FeatureRendererType<>(name);
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
