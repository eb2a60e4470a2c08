#version 150

#moj_import <minecraft:dynamictransforms.glsl>

uniform sampler2D Sampler0;
uniform sampler2D DissolveMaskSampler;

in vec4 vertexColor;
in vec4 lightColor;
in vec2 texCoord0;
in vec2 hazeTint;

out vec4 fragColor;

void main() {
    // Vertex alpha is 1 - dissolve: mask texels above it are burnt away.
    if (vertexColor.a <= 0.0 || texture(DissolveMaskSampler, texCoord0).r > vertexColor.a) discard;
    vec4 color = texture(Sampler0, texCoord0) * vec4(vertexColor.rgb, 1.0) * lightColor * ColorModulator;
    color.rgb = mix(color.rgb, vec3(0.55, 0.6, 0.65), hazeTint.x);
    color.rgb = mix(color.rgb, color.rgb * vec3(0.6, 0.7, 1.0), hazeTint.y);
    fragColor = vec4(color.rgb, 1.0);
}
