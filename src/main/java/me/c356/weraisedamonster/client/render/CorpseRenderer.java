/*
 * Draws a CorpseEntity as a vanilla living-entity model. extractRenderState asks
 * VanillaCorpses.lying to build a lying, bloodied LivingEntityRenderState from the corpse's
 * animal, look, position, yaw and blood, and stores it on State. submit passes that inner state to
 * VanillaCorpses.submit after the base renderer's own submission.
 */
package me.c356.weraisedamonster.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import me.c356.weraisedamonster.entity.CorpseEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.AABB;

/**
 * The thing lying on the floor: the corpse's animal drawn lying and bloodied through
 * VanillaCorpses, with submit() overridden directly.
 */
public final class CorpseRenderer extends EntityRenderer<CorpseEntity, CorpseRenderer.State> {

    public static final class State extends EntityRenderState {
        /**
         * Holds the vanilla state built during extraction. It is null when VanillaCorpses.lying
         * returns null, and then no body is drawn.
         */
        LivingEntityRenderState inner;
    }

    public CorpseRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected AABB getBoundingBoxForCulling(CorpseEntity entity) {
        // Culling uses the entity box grown by 1.5 on every side, because the body drawn through
        // VanillaCorpses is not sized by this entity's box.
        return entity.getBoundingBox().inflate(1.5);
    }

    @Override
    public void extractRenderState(CorpseEntity entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        // partialTicks is passed through, so any interpolation is left to VanillaCorpses.lying.
        state.inner = VanillaCorpses.lying(entity.animal(), entity.look(), entity.position(), entity.getYRot(), entity.blood(), partialTicks);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        // Without an inner state, only the base EntityRenderer submission happens.
        if (state.inner != null) {
            VanillaCorpses.submit(state.inner, camera, 0.0, 0.0, 0.0, poseStack, collector);
        }
    }
}
