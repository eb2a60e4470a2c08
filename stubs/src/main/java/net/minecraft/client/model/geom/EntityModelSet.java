// Stand-in for Minecraft's EntityModelSet: bakes the part tree of a model layer.
package net.minecraft.client.model.geom;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.player.PlayerModel;

public class EntityModelSet {
    private static final Map<ModelLayerLocation, Supplier<ModelPart>> LAYERS = Map.of(ModelLayers.PLAYER, PlayerModel::createMesh);

    public ModelPart bakeLayer(ModelLayerLocation layer) {
        return LAYERS.get(layer).get();
    }
}
