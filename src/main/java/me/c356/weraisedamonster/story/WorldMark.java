package me.c356.weraisedamonster.story;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Records when a world was first seen and whether it was new at that time. */
public final class WorldMark extends SavedData {
    /** Game time below which a world counts as fresh when first seen. */
    static final long FRESH_TICKS = 12000L;

    /**
     * Stored in the overworld's data storage under weraisedamonster:world, and saved as a plain
     * compound tag.
     */
    public static final SavedDataType<WorldMark> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("weraisedamonster", "world"), WorldMark::new,
            CompoundTag.CODEC.xmap(WorldMark::fromTag, WorldMark::toTag), null);

    /** Overworld game time when this mark was first created, or -1 until then. */
    public long firstSeenGameTime = -1;

    /** Whether the world was younger than {@link #FRESH_TICKS} when first seen. */
    public boolean fresh;

    public static WorldMark get(MinecraftServer server) {
        WorldMark m = server.overworld().getDataStorage()
                .computeIfAbsent(TYPE);
        // -1 means never stamped, either a new mark or a tag without first_seen. The stamp is
        // written only once.
        if (m.firstSeenGameTime < 0) {
            m.firstSeenGameTime = server.overworld().getGameTime();
            // 12000 ticks is ten minutes at 20 ticks per second.
            m.fresh = m.firstSeenGameTime < FRESH_TICKS;
            m.setDirty();
        }
        return m;
    }

    static WorldMark fromTag(CompoundTag t) {
        WorldMark m = new WorldMark();
        // Missing keys read as unstamped and not fresh, so get stamps them on first use.
        m.firstSeenGameTime = t.getLongOr("first_seen", -1);
        m.fresh = t.getBooleanOr("fresh", false);
        return m;
    }

    CompoundTag toTag() {
        CompoundTag t = new CompoundTag();
        t.putLong("first_seen", firstSeenGameTime);
        t.putBoolean("fresh", fresh);
        return t;
    }
}
