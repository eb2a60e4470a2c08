// Stand-in for Mojang's blaze3d GpuBufferSlice: a byte range of a GpuBuffer.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
