// Stand-in for Minecraft's Property: a named block-state property with its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public abstract List<T> getPossibleValues();

    /** The value's name as written in block-state strings and NBT. */
    public abstract String getName(T value);

    public Optional<T> getValue(String valueName) {
        for (T v : getPossibleValues()) {
            if (getName(v).equals(valueName)) return Optional.of(v);
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return name;
    }
}
