// Stand-in for Mojang's blaze3d SamplerCache: one shared sampler per filter/wrap combination.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.HashMap;
import java.util.Map;

public class SamplerCache {
    private final Map<GpuSampler, GpuSampler> samplers = new HashMap<>();

    public GpuSampler getClampToEdge(FilterMode filter) {
        return get(new GpuSampler(filter, false, false));
    }

    public GpuSampler getRepeat(FilterMode filter, boolean mipmaps) {
        return get(new GpuSampler(filter, true, mipmaps));
    }

    private GpuSampler get(GpuSampler key) {
        return samplers.computeIfAbsent(key, k -> k);
    }
}
