// Stand-in for Mojang's blaze3d GpuBuffer: a buffer that holds its bytes in memory; nothing reaches a GPU.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Supplier;

public class GpuBuffer implements AutoCloseable {
    private final Supplier<String> label;
    private final int usage;
    private ByteBuffer data;

    public GpuBuffer(Supplier<String> label, int usage, ByteBuffer contents) {
        this.label = label;
        this.usage = usage;
        this.data = ByteBuffer.allocate(contents.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        this.data.put(contents.duplicate()).flip();
    }

    public String label() {
        return label.get();
    }

    public int usage() {
        return usage;
    }

    /** The bytes the buffer holds (empty once closed). */
    public ByteBuffer data() {
        return data;
    }

    public long size() {
        return data.capacity();
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    public GpuBufferSlice slice(long offset, long length) {
        return new GpuBufferSlice(this, offset, length);
    }

    public boolean isClosed() {
        return data.capacity() == 0;
    }

    @Override
    public void close() {
        data = ByteBuffer.allocate(0);
    }
}
