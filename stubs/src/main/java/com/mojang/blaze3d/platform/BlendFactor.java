// Stand-in for Mojang's blaze3d BlendFactor.
package com.mojang.blaze3d.platform;

public enum BlendFactor {
    ZERO,
    ONE,
    SRC_ALPHA,
    ONE_MINUS_SRC_ALPHA
}
