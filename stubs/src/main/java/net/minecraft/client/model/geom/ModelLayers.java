// Stand-in for Minecraft's ModelLayers: the model layers the renderers bake.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public final class ModelLayers {
    public static final ModelLayerLocation PLAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("minecraft", "player"), "main");

    private ModelLayers() {
    }
}
