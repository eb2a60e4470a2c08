#version 330

layout(std140) uniform GlbResolve {
    vec4 Rect;
    vec4 Info;
};

uniform sampler2D InSampler;
#ifdef DEPTH
uniform sampler2D DepthSampler;
#endif

in vec2 texCoord;

out vec4 fragColor;

void main() {
    // Box filter over the n x n samples behind this pixel.
    int n = int(Info.x);
    ivec2 base = ivec2(texCoord * Info.yz) * n;
    vec4 sum = vec4(0.0);
    float depth = 0.0;
    for (int y = 0; y < n; y++) {
        for (int x = 0; x < n; x++) {
            sum += texelFetch(InSampler, base + ivec2(x, y), 0);
#ifdef DEPTH
            depth = max(depth, texelFetch(DepthSampler, base + ivec2(x, y), 0).r);
#endif
        }
    }
#ifdef DEPTH
    // The target was cleared to 0: nothing drawn here.
    if (depth <= 0.0) discard;
    gl_FragDepth = depth;
#endif
    fragColor = sum / float(n * n); // premultiplied
}
