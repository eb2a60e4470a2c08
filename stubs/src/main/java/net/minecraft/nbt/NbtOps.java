// Stand-in for Minecraft's NbtOps: lets codecs write and read NBT tags.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input.asString().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a string: " + input));
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        // Only a ListTag streams in this stub, and anything else is reported as not a list; the
        // game's NbtOps also streams byte, int and long array tags element by element.
        return input instanceof ListTag list ? DataResult.success(list.stream()) : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag tag)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> out = new LinkedHashMap<>();
        for (String key : tag.keySet()) out.put(key, tag.get(key));
        return DataResult.success(out);
    }
}
