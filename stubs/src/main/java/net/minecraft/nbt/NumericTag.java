// Stand-in for Minecraft's NumericTag: a tag holding a number, readable as any numeric type.
package net.minecraft.nbt;

import java.util.Optional;

public interface NumericTag extends Tag {
    Number box();

    @Override
    default Optional<Number> asNumber() {
        return Optional.of(box());
    }

    /** Numbers are immutable, so a copy is the tag itself. */
    @Override
    default NumericTag copy() {
        return this;
    }
}
