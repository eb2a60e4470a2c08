// Stand-in for Minecraft's OrderedSubmitNodeCollector: where renderers queue what they draw this frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.SubmitRenderPhases;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface OrderedSubmitNodeCollector {
    /** Queues geometry written later, at draw time, by the renderer into a buffer of the render type. */
    void submitCustomGeometry(PoseStack poseStack, RenderType renderType, SubmitNodeCollector.CustomGeometryRenderer renderer);

    /** Queues a posed model drawn with the render type, packed light, overlay and ARGB tint. */
    <S extends EntityRenderState> void submitModel(EntityModel<? super S> model, S state, PoseStack poseStack,
                                                   RenderType renderType, int light, int overlay, int color);

    /** Queues an item model resolved into the render state. */
    void submitItem(PoseStack poseStack, ItemStackRenderState item, int light, int overlay, int outlineColor);

    /** Queues a node for the feature renderer of its type, in the given phase of the frame. */
    void submitCustom(SubmitRenderPhases phase, SubmitNode node);
}
