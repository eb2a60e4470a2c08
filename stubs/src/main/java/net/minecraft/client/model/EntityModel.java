// Stand-in for Minecraft's EntityModel: a tree of parts posed from a render state each frame.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public class EntityModel<S extends EntityRenderState> {
    protected final ModelPart root;

    public EntityModel(ModelPart root) {
        this.root = root;
    }

    /** Poses the parts for the state, starting from the initial pose. */
    public void setupAnim(S state) {
        root.resetPose();
    }
}
