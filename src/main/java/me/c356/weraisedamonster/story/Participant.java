/*
 * Holds one story player's identity, role, scars, eaten flag and per-stage order failure counts,
 * and converts them to and from an NBT compound tag; fromTag returns null when no UUID comes back
 * for the saved id.
 */
package me.c356.weraisedamonster.story;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * A player taking part in the story, with their role and record.
 */
public final class Participant {
    public final UUID uuid;
    public String name;
    /**
     * -1 means no role yet; isMama counts it, like every role except 1 and 3, as mama.
     */
    public int role = -1;
    public int scars;
    public boolean eaten;
    /** Order failures per stage (indices 1–4). */
    public final int[] orderFails = new int[5];

    public Participant(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public int fails(int stage) {
        // Stages outside 1–4, such as 0, read as zero failures instead of indexing out of range.
        return stage >= 1 && stage < orderFails.length ? orderFails[stage] : 0;
    }

    public int addFail(int stage) {
        // Clamps the stage into 1–4, so stage 0 counts under 1 and stage 7 under 4; returns the
        // new count.
        int st = Math.max(1, Math.min(orderFails.length - 1, stage));
        return ++orderFails[st];
    }

    public boolean isMama() {
        return role != 1 && role != 3;
    }

    public String variant() {
        return isMama() ? "mama" : "papa";
    }

    CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("uuid", uuid.toString());
        tag.putString("name", name == null ? "" : name);
        tag.putInt("role", role);
        tag.putInt("scars", scars);
        tag.putBoolean("eaten", eaten);
        tag.putIntArray("order_fails", orderFails.clone());
        return tag;
    }

    static Participant fromTag(CompoundTag tag) {
        UUID id = StorySession.uuid(tag.getStringOr("uuid", ""));
        if (id == null) return null;
        var p = new Participant(id, tag.getStringOr("name", ""));
        p.role = tag.getIntOr("role", -1);
        p.scars = tag.getIntOr("scars", 0);
        p.eaten = tag.getBooleanOr("eaten", false);
        int[] fails = tag.getIntArray("order_fails").orElse(new int[0]);
        // Copies at most five entries: shorter saved arrays leave the rest at zero, longer ones
        // are cut.
        System.arraycopy(fails, 0, p.orderFails, 0, Math.min(fails.length, p.orderFails.length));
        return p;
    }
}
