#version 330

#moj_import <weraisedamonster:glb_skin.glsl>

uniform sampler2D Sampler0;
uniform sampler2D Sampler2;
uniform sampler2D DissolveMaskSampler;
#ifndef EMISSIVE
uniform sampler2D PatchMaskSampler;
#endif
#ifdef SSAA
uniform sampler2D WorldDepthSampler;
#endif

in vec2 texCoord0;
in vec3 normal;
in vec4 screenPos;
in float bloodMask;
in vec2 fur;

out vec4 fragColor;

void main() {
    if (texture(DissolveMaskSampler, texCoord0).r > Dissolve.x) discard;
#ifdef SSAA
    // The offscreen target has no world in it: hide what the world covers.
    vec2 screenUv = screenPos.xy / screenPos.w * 0.5 + 0.5;
    if (texture(WorldDepthSampler, screenUv).r > gl_FragCoord.z) discard;
#endif
    vec4 color = texture(Sampler0, texCoord0);
#ifdef EMISSIVE
    fragColor = vec4(color.rgb * Dissolve.w, 1.0);
#else
    color.rgb = mix(color.rgb, Patches.yzw, texture(PatchMaskSampler, texCoord0).r * Patches.x);
    color.rgb = mix(color.rgb, vec3(0.35, 0.02, 0.02), bloodMask);
    color.rgb = mix(color.rgb, Tint.rgb, Tint.a);
    color.rgb *= mix(1.0, 0.7 + 0.3 * fur.y, fur.x * Light.w);
    float shade = 0.6 + 0.4 * max(dot(normal, normalize(vec3(0.2, 1.0, -0.7))), 0.0);
    vec3 light = texelFetch(Sampler2, ivec2(Light.xy) / 16, 0).rgb * Light.z * shade;
    color.rgb = mix(color.rgb * light, vec3(0.55, 0.6, 0.65), Dissolve.y);
    color.rgb = mix(color.rgb, color.rgb * vec3(0.6, 0.7, 1.0), Dissolve.z);
    fragColor = vec4(color.rgb, 1.0);
#endif
}
