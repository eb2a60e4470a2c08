/*
 * Queues a GLB model for drawing as one custom-geometry callback per primitive, each under that
 * primitive's own render type. Each callback runs at draw time: it combines the collector's pose
 * with the model's camera-space transform, has the model emit that primitive's vertices, and
 * reports timing and index count to RenderStats. The shorter overloads default to no per-node
 * light, GlbFx.NONE and zero tint.
 */
package me.c356.weraisedamonster.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import me.c356.weraisedamonster.animation.Pose;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;

import org.joml.Matrix4f;

/** Shared custom-geometry submit path for GLB models: one draw per primitive, each with its own render type and the shader-side fx. */
public final class GlbSubmit {
    private GlbSubmit() {}

    public static void submit(OrderedSubmitNodeCollector collector, PoseStack poseStack, ClientGlbModel model, Pose pose, Matrix4f toCamera, int light, float brightness) {
        submit(collector, poseStack, model, pose, toCamera, null, light, brightness);
    }

    public static void submit(OrderedSubmitNodeCollector collector, PoseStack poseStack, ClientGlbModel model, Pose pose, Matrix4f toCamera, int[] nodeLight, int light, float brightness) {
        submit(collector, poseStack, model, pose, toCamera, nodeLight, light, brightness, GlbFx.NONE);
    }

    public static void submit(OrderedSubmitNodeCollector collector, PoseStack poseStack, ClientGlbModel model, Pose pose, Matrix4f toCamera, int[] nodeLight, int light, float brightness, GlbFx fx) {
        submit(collector, poseStack, model, pose, toCamera, nodeLight, light, brightness, fx, 0f);
    }

    public static void submit(OrderedSubmitNodeCollector collector, PoseStack poseStack, ClientGlbModel model, Pose pose, Matrix4f toCamera, int[] nodeLight, int light, float brightness, GlbFx fx, float tint) {
        // a fully dissolved model draws nothing
        if (fx.dissolve() >= 0.999f) return;
        // Copied once here, so later changes the caller makes to toCamera do not reach the
        // deferred callbacks.
        Matrix4f local = new Matrix4f(toCamera);
        for (int i = 0; i < model.primitiveCount(); i++) {
            // Effectively final copy of the loop index, which the lambda needs to capture.
            int prim = i;
            collector.submitCustomGeometry(
                    poseStack, model.renderType(i), (p, buffer) -> {
                        // The time is measured inside the callback, so it covers only vertex
                        // emission.
                        long t0 = System.nanoTime();
                        // the collector's pose, applied at draw time, followed by the model's camera-space transform
                        Matrix4f toView = new Matrix4f(p.pose()).mul(local);
                        model.emitPrimitive(
                                prim, buffer, toView, pose, nodeLight, light, brightness, fx, tint
                        );
                        RenderStats.primitive(
                                System.nanoTime() - t0, model.mesh().primitives().get(prim).indices().length
                        );
                    }
            );
        }
    }
}
