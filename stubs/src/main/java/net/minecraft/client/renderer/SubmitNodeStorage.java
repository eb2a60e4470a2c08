// Stand-in for Minecraft's SubmitNodeStorage: keeps one frame's submissions and then draws them: custom
// geometry is written into a vertex sink that keeps nothing, models and items are dropped, and feature
// nodes go to their feature renderers. Nothing reaches a screen.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.SubmitRenderPhases;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeStorage implements SubmitNodeCollector {
    private record CustomGeometry(PoseStack.Pose pose, RenderType renderType, CustomGeometryRenderer renderer) {
    }

    private final List<CustomGeometry> customGeometry = new ArrayList<>();
    private final List<SubmitNode> customNodes = new ArrayList<>();

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        // The order is ignored and everything lands in one list, where Minecraft keeps separate
        // collections drawn by ascending order.
        return this;
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        customGeometry.add(new CustomGeometry(poseStack.last().copy(), renderType, renderer));
    }

    /**
     * Models are dropped here; Minecraft queues them for its model feature renderer.
     */
    @Override
    public <S extends EntityRenderState> void submitModel(EntityModel<? super S> model, S state, PoseStack poseStack,
                                                          RenderType renderType, int light, int overlay, int color) {
    }

    /**
     * Items are dropped too.
     */
    @Override
    public void submitItem(PoseStack poseStack, ItemStackRenderState item, int light, int overlay, int outlineColor) {
    }

    @Override
    public void submitCustom(SubmitRenderPhases phase, SubmitNode node) {
        customNodes.add(node);
    }

    /** Draws everything submitted since the last call and forgets it. */
    public void endFrame(FeatureRenderDispatcher features, FeatureFrameContext context) {
        VertexConsumer sink = new Sink();
        for (CustomGeometry g : customGeometry) g.renderer().render(g.pose(), sink);
        features.render(context, customNodes);
        customGeometry.clear();
        customNodes.clear();
    }

    /**
     * Discards every vertex; Minecraft writes them into real buffers for the render type.
     */
    private static final class Sink implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
