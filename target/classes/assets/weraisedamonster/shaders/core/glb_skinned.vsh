#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>
#moj_import <weraisedamonster:glb_skin.glsl>

in vec3 Position;
in vec2 UV0;
in vec4 Normal;
in uvec4 JointIdx;
in vec4 JointWt;
in vec4 FurData;

out vec2 texCoord0;
out vec3 normal;
out vec4 screenPos;
out float bloodMask;
out vec2 fur;

void main() {
    mat4 skin = Palette[JointIdx.x] * JointWt.x + Palette[JointIdx.y] * JointWt.y
              + Palette[JointIdx.z] * JointWt.z + Palette[JointIdx.w] * JointWt.w;
    screenPos = ProjMat * ModelViewMat * Model * skin * vec4(Position, 1.0);
    gl_Position = vec4(screenPos.xy * ClipXform.xy + ClipXform.zw * screenPos.w, screenPos.zw);
    texCoord0 = UV0;
    normal = normalize(mat3(NormalMat) * mat3(skin) * Normal.xyz);
    bloodMask = 0.0;
    for (int k = 0; k < 4; k++) {
        if (BloodJoints[k] >= 0 && JointIdx.x == uint(BloodJoints[k])) bloodMask = Blood.x;
    }
    fur = FurData.xy;
}
