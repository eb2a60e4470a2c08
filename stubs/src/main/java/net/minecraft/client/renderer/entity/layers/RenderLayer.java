// Stand-in for Minecraft's RenderLayer: something drawn over a living entity's model, such as a copy of
// the model with another texture.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public abstract class RenderLayer<S extends EntityRenderState, M extends EntityModel<? super S>> {
    private final RenderLayerParent<S, M> renderer;

    public RenderLayer(RenderLayerParent<S, M> renderer) {
        this.renderer = renderer;
    }

    public M getParentModel() {
        return renderer.getModel();
    }

    public abstract void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot);

    /** Submits the posed model again with another texture and an ARGB tint, unless the entity is invisible. */
    protected static <S extends LivingEntityRenderState> void coloredCutoutModelCopyLayerRender(
            EntityModel<S> model, Identifier texture, PoseStack poseStack, SubmitNodeCollector collector, int light,
            S state, int color, int order) {
        if (state.isInvisible) return;
        collector.order(order).submitModel(model, state, poseStack, RenderTypes.entityCutout(texture), light,
                LivingEntityRenderer.getOverlayCoords(state, 0.0F), color);
    }
}
