// Stand-in for Mojang's blaze3d PrimitiveTopology.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    TRIANGLES,
    QUADS
}
