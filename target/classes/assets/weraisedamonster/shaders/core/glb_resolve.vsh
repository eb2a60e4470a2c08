#version 330

layout(std140) uniform GlbResolve {
    vec4 Rect; // NDC centre xy, half extents zw
    vec4 Info; // supersample factor, tile width, tile height
};

out vec2 texCoord;

void main() {
    // Two triangles over the tile, no vertex buffer.
    const vec2 corners[6] = vec2[](vec2(-1, -1), vec2(1, -1), vec2(1, 1), vec2(-1, -1), vec2(1, 1), vec2(-1, 1));
    vec2 p = corners[gl_VertexID];
    texCoord = p * 0.5 + 0.5;
    gl_Position = vec4(Rect.xy + p * Rect.zw, 0.0, 1.0);
}
