/*
 * Draws a block entity as a cached GLB skull model turned to match the block's facing. Rendering
 * runs in two steps: extractRenderState copies the FACING yaw into State, then submit builds a
 * local transform from that State alone, so anything the draw needs must be copied into State
 * first. If "podkidysh_skull" is not in GlbModelCache, submit draws nothing.
 */
package me.c356.weraisedamonster.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import me.c356.weraisedamonster.block.CharredSkullBlock;
import me.c356.weraisedamonster.block.CharredSkullBlockEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class SkullRenderer implements BlockEntityRenderer<CharredSkullBlockEntity, SkullRenderer.State> {
    public static final class State extends BlockEntityRenderState {
        float yaw;
    }

    public SkullRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(CharredSkullBlockEntity be, State state, float partialTicks, Vec3 cameraPosition, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTicks, cameraPosition, breakProgress);
        // Reads the block's FACING property and stores its yaw in degrees.
        state.yaw = ((Direction) be.getBlockState().getValue(CharredSkullBlock.FACING)).toYRot();
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        LoadedGlb skull = GlbModelCache.INSTANCE.get("podkidysh_skull");
        if (skull == null) return;

        // Moves to the block's horizontal centre (x and z 0.5, y 0), turns about Y by 180 minus
        // the facing yaw, then scales to 90%; a facing yaw of 90 gives a 90-degree turn.
        Matrix4f local = new Matrix4f()
                .translate(0.5f, 0.0f, 0.5f)
                .rotateY((float) Math.toRadians(180.0f - state.yaw))
                .scale(0.9f);
        GlbDrawer.draw(collector, poseStack, skull, null, skull.restPose(), local, state.lightCoords, GlbDrawer.Fx.NONE);
    }
}
