// Stand-in for Mojang's blaze3d FilterMode.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
