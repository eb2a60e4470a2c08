// Stand-in for Minecraft's DynamicUniforms: per-frame transform blocks (a model-view matrix each).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import org.joml.Matrix4f;

public class DynamicUniforms {
    private final DynamicUniformStorage<Transform> transforms = new DynamicUniformStorage<>("Dynamic Transforms UBO", 64, 64);

    private record Transform(Matrix4f modelView) implements DynamicUniformStorage.DynamicUniform {
        @Override
        public void write(java.nio.ByteBuffer buffer) {
            float[] m = new float[16];
            modelView.get(m);
            for (float f : m) buffer.putFloat(f);
        }
    }

    /**
     * Only the model-view is kept here; Minecraft's transform block also carries colour modulator,
     * model offset and texture matrix.
     */
    public GpuBufferSlice writeTransform(Matrix4f modelView) {
        return transforms.writeUniform(new Transform(new Matrix4f(modelView)));
    }

    /** Called once a frame is finished. */
    public void reset() {
        transforms.endFrame();
    }
}
