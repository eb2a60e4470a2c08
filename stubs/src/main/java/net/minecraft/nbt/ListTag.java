// Stand-in for Minecraft's ListTag: an ordered NBT list.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public Tag set(int i, Tag tag) {
        return list.set(i, tag);
    }

    @Override
    public void add(int i, Tag tag) {
        list.add(i, tag);
    }

    @Override
    public Tag remove(int i) {
        return list.remove(i);
    }

    @Override
    public int size() {
        return list.size();
    }

    public Optional<CompoundTag> getCompound(int i) {
        return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int i) {
        return getCompound(i).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(int i) {
        return i >= 0 && i < size() && get(i) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    public ListTag getListOrEmpty(int i) {
        return getList(i).orElseGet(ListTag::new);
    }

    private Optional<Number> number(int i) {
        return i >= 0 && i < size() ? get(i).asNumber() : Optional.empty();
    }

    public int getIntOr(int i, int fallback) {
        return number(i).map(Number::intValue).orElse(fallback);
    }

    @Override
    public ListTag copy() {
        ListTag out = new ListTag();
        for (Tag t : list) out.add(t.copy());
        return out;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i > 0 ? "," : "").append(list.get(i));
        return b.append(']').toString();
    }
}
