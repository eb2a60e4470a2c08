package me.c356.weraisedamonster.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import me.c356.weraisedamonster.entity.DecalEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

/**
 * Renders a {@link me.c356.weraisedamonster.entity.DecalEntity} as one lifted, textured quad sized
 * by the entity, either upright on a wall or flat on the floor, rotated by the entity's yaw and
 * drawn with {@code RenderTypes.entityTranslucent} at the entity's light level.
 */
public final class DecalRenderer extends EntityRenderer<DecalEntity, DecalRenderer.State> {
    /**
     * Surface offset of the quad, keeping it from z-fighting with the surface behind it.
     */
    static final float LIFT = 0.012f;

    public static final class State extends EntityRenderState {
        String texture = "";
        float size;
        boolean wall;
        float yaw;
    }

    public DecalRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected AABB getBoundingBoxForCulling(DecalEntity entity) {
        // The quad can reach beyond the entity's own box; widen the cull box to the drawn footprint.
        return entity.getBoundingBox().inflate(entity.size() / 2f + 0.1f);
    }

    @Override
    public void extractRenderState(DecalEntity entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.texture = entity.texture();
        state.size = entity.size();
        state.wall = entity.wall();
        state.yaw = entity.getYRot();
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        // An empty texture id draws no quad; the base submit has already run.
        if (state.texture.isEmpty()) return;
        Identifier tex = Identifier.fromNamespaceAndPath(
                "weraisedamonster", "textures/decal/" + state.texture + ".png");
        // This is the half-extent. Size 1.5 spans -0.75 to 0.75 on both axes.
        float h = state.size / 2f;
        int light = state.lightCoords;
        // This push must pair with the pop below so the yaw rotation does not leak into later
        // submissions.
        poseStack.pushPose();
        // Orient the quad by the entity's yaw.
        poseStack.mulPose(Axis.YP.rotationDegrees(-state.yaw));
        collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(tex), (pose, vc) -> {
            if (state.wall) {
                // Vertical quad facing +Z.
                vertex(vc, pose, -h, -h, LIFT, 0, 1, 0, 0, 1, light);
                vertex(vc, pose, h, -h, LIFT, 1, 1, 0, 0, 1, light);
                vertex(vc, pose, h, h, LIFT, 1, 0, 0, 0, 1, light);
                vertex(vc, pose, -h, h, LIFT, 0, 0, 0, 0, 1, light);
            } else {
                // Horizontal quad facing up.
                vertex(vc, pose, -h, LIFT, h, 0, 1, 0, 1, 0, light);
                vertex(vc, pose, h, LIFT, h, 1, 1, 0, 1, 0, light);
                vertex(vc, pose, h, LIFT, -h, 1, 0, 0, 1, 0, light);
                vertex(vc, pose, -h, LIFT, -h, 0, 0, 0, 1, 0, light);
            }
        });
        poseStack.popPose();
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
            float u, float v, float nx, float ny, float nz, int light) {
        // Opaque white vertex colour leaves tint and alpha entirely to the texture.
        vc.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}
