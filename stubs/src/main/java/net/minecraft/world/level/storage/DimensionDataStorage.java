// Stand-in for Minecraft's DimensionDataStorage: a level's saved data by type. The live objects are kept while
// the server runs; a save writes the changed ones to NBT through their type's codec and drops them all, and
// an object is read back from its NBT the first time it is asked for again.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();
    /** What was saved, by the type's id (the game keeps it in a file per id). */
    private final Map<Identifier, Tag> saved = new HashMap<>();

    /** The data of this type: decoded from what was saved, or else made by the type's constructor (to be saved). */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type, t -> {
            Tag tag = saved.get(type.id());
            if (tag != null) return type.codec().parse(NbtOps.INSTANCE, tag).getOrThrow();
            T data = type.constructor().get();
            data.setDirty();
            return data;
        });
    }

    /** Writes each changed object through its type's codec, then drops the live objects. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void save() {
        for (Map.Entry<SavedDataType<?>, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            Codec codec = e.getKey().codec();
            saved.put(e.getKey().id(), (Tag) codec.encodeStart(NbtOps.INSTANCE, e.getValue()).getOrThrow());
            e.getValue().setDirty(false);
        }
        cache.clear();
    }
}
