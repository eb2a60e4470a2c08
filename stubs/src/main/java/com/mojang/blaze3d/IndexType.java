// Stand-in for Mojang's blaze3d IndexType: the index element size of an index buffer.
package com.mojang.blaze3d;

public enum IndexType {
    SHORT,
    INT
}
