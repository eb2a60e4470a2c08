// Stand-in for Mojang's VertexFormat: named attributes in order, each with its format and byte offset.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.GpuFormat;

import java.util.ArrayList;
import java.util.List;

public record VertexFormat(int binding, List<Attribute> attributes, int vertexSize) {
    public record Attribute(String name, GpuFormat format, int offset) {
    }

    public int getVertexSize() {
        return vertexSize;
    }

    /** A format for the given vertex-buffer binding. */
    public static Builder builder(int binding) {
        return new Builder(binding);
    }

    public static final class Builder {
        private final int binding;
        private final List<Attribute> attributes = new ArrayList<>();
        private int offset;

        Builder(int binding) {
            this.binding = binding;
        }

        public Builder addAttribute(String name, GpuFormat format) {
            attributes.add(new Attribute(name, format, offset));
            offset += format.size();
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(binding, List.copyOf(attributes), offset);
        }
    }
}
