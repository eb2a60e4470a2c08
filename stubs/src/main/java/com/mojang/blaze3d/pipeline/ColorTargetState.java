// Stand-in for Mojang's blaze3d ColorTargetState: blending, format and write mask of a colour attachment.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blendFunction, GpuFormat format, int writeMask) {
    /** Every channel written. */
    public static final int WRITE_ALL = 0xF;

    public ColorTargetState(BlendFunction blendFunction) {
        this(Optional.of(blendFunction), GpuFormat.RGBA8_UNORM, WRITE_ALL);
    }
}
