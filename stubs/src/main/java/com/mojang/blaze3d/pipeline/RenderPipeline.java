// Stand-in for Mojang's blaze3d RenderPipeline: a described pipeline (shaders, defines, layouts, vertex
// bindings, blend and depth state) with its builder and snippets. Nothing is compiled.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location, Identifier vertexShader, Identifier fragmentShader,
                             List<String> shaderDefines, List<BindGroupLayout> bindGroupLayouts,
                             Map<Integer, VertexFormat> vertexBindings, PrimitiveTopology primitiveTopology,
                             boolean cull, Optional<DepthStencilState> depthStencilState,
                             ColorTargetState colorTargetState) {

    /** A partial pipeline shared by several pipelines; unset parts are null. */
    public record Snippet(Identifier vertexShader, Identifier fragmentShader, List<String> shaderDefines,
                          List<BindGroupLayout> bindGroupLayouts, Map<Integer, VertexFormat> vertexBindings,
                          PrimitiveTopology primitiveTopology, Optional<DepthStencilState> depthStencilState,
                          ColorTargetState colorTargetState) {
    }

    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        for (Snippet s : snippets) b.apply(s);
        return b;
    }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final List<String> defines = new ArrayList<>();
        private final List<BindGroupLayout> layouts = new ArrayList<>();
        private final Map<Integer, VertexFormat> bindings = new LinkedHashMap<>();
        private PrimitiveTopology topology;
        private boolean cull = true;
        private Optional<DepthStencilState> depth;
        private ColorTargetState colorTarget;

        void apply(Snippet s) {
            if (s.vertexShader() != null) vertexShader = s.vertexShader();
            if (s.fragmentShader() != null) fragmentShader = s.fragmentShader();
            if (s.shaderDefines() != null) defines.addAll(s.shaderDefines());
            if (s.bindGroupLayouts() != null) layouts.addAll(s.bindGroupLayouts());
            if (s.vertexBindings() != null) bindings.putAll(s.vertexBindings());
            if (s.primitiveTopology() != null) topology = s.primitiveTopology();
            if (s.depthStencilState() != null) depth = s.depthStencilState();
            if (s.colorTargetState() != null) colorTarget = s.colorTargetState();
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withShaderDefine(String define) {
            defines.add(define);
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            layouts.add(layout);
            return this;
        }

        public Builder withVertexBinding(int binding, VertexFormat format) {
            bindings.put(binding, format);
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.topology = topology;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depth = Optional.of(state);
            return this;
        }

        public Builder withDepthStencilState(Optional<DepthStencilState> state) {
            this.depth = state;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTarget = state;
            return this;
        }

        /**
         * Nothing is checked here, so a missing location or shader stays null in the record,
         * whereas the game's builder throws IllegalStateException when the location or a shader is
         * missing.
         */
        public RenderPipeline build() {
            return new RenderPipeline(location, vertexShader, fragmentShader, List.copyOf(defines),
                    List.copyOf(layouts), Map.copyOf(bindings),
                    topology == null ? PrimitiveTopology.TRIANGLES : topology, cull,
                    depth == null ? Optional.of(DepthStencilState.DEFAULT) : depth,
                    colorTarget == null ? new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, ColorTargetState.WRITE_ALL) : colorTarget);
        }

        public Snippet buildSnippet() {
            return new Snippet(vertexShader, fragmentShader, List.copyOf(defines), List.copyOf(layouts),
                    Map.copyOf(bindings), topology, depth, colorTarget);
        }
    }
}
