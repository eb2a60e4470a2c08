// The GlbSkin block (std140, 12528 bytes), written by GlbFeatureRenderer.SkinBlock.
layout(std140) uniform GlbSkin {
    mat4 Model;
    vec4 Dissolve;      // threshold (1 - dissolve), haze, moon tint, glow strength
    vec4 Light;         // block light, sky light (0..240), brightness, fur strength
    vec4 Tint;          // rgb, a = strength
    vec4 ClipXform;     // scale xy, offset zw
    vec4 Patches;       // amount, r, g, b
    vec4 Blood;         // x = amount
    ivec4 BloodJoints;  // -1 = none
    mat4 NormalMat;
    mat4 Palette[192];  // skin joints, then rigid nodes
};
