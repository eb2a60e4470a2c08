// Stand-in for Minecraft's StreamMemberEncoder: a value's own write method (value first, then buffer).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buf);
}
