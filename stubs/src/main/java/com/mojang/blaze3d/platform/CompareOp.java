// Stand-in for Mojang's blaze3d CompareOp: depth comparisons.
package com.mojang.blaze3d.platform;

public enum CompareOp {
    ALWAYS_PASS,
    LESS_THAN_OR_EQUAL,
    GREATER_THAN_OR_EQUAL
}
