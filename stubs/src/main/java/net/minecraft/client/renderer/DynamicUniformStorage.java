// Stand-in for Minecraft's DynamicUniformStorage: fixed-size uniform blocks written one after another into
// an in-memory GpuBuffer during a frame; the buffer doubles when full and is reused after endFrame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

public class DynamicUniformStorage<T extends DynamicUniformStorage.DynamicUniform> implements AutoCloseable {
    /** A value that writes itself as one uniform block at the buffer's position. */
    public interface DynamicUniform {
        void write(ByteBuffer buffer);
    }

    private final String label;
    private final int blockSize;
    private GpuBuffer buffer;
    private int capacity;
    private int used;

    public DynamicUniformStorage(String label, int blockSize, int capacity) {
        this.label = label;
        this.blockSize = blockSize;
        this.capacity = Math.max(1, capacity);
        this.buffer = allocate(this.capacity);
    }

    private GpuBuffer allocate(int blocks) {
        return RenderSystem.getDevice().createBuffer(() -> label, 136, (long) blocks * blockSize);
    }

    public GpuBufferSlice writeUniform(T value) {
        if (used == capacity) {
            // Slices handed out earlier keep pointing at the old buffer, which stays intact.
            capacity *= 2;
            buffer = allocate(capacity);
            used = 0;
        }
        int offset = used * blockSize;
        ByteBuffer b = buffer.data().duplicate();
        b.position(offset);
        value.write(b);
        used++;
        return buffer.slice(offset, blockSize);
    }

    /** Blocks written this frame are done with; the next frame starts at the beginning again. */
    public void endFrame() {
        used = 0;
    }

    @Override
    public void close() {
        buffer.close();
    }
}
