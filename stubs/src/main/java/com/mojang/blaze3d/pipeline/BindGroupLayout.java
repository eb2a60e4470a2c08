// Stand-in for Mojang's blaze3d BindGroupLayout: the named uniforms and samplers a pipeline binds.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;

import java.util.ArrayList;
import java.util.List;

public record BindGroupLayout(List<Entry> entries) {
    /** One binding: a uniform block (type set) or a sampler (type null). */
    public record Entry(String name, UniformType uniformType) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder withUniform(String name, UniformType type) {
            entries.add(new Entry(name, type));
            return this;
        }

        public Builder withSampler(String name) {
            entries.add(new Entry(name, null));
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(List.copyOf(entries));
        }
    }
}
