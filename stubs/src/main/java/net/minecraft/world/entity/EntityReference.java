// Stand-in for Minecraft's EntityReference: a reference to an entity by UUID, resolved in a level.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public final class EntityReference<S> {
    private final UUID uuid;

    private EntityReference(UUID uuid) {
        this.uuid = uuid;
    }

    public static <S> EntityReference<S> of(UUID uuid) {
        return new EntityReference<>(uuid);
    }

    public UUID getUUID() {
        return uuid;
    }

    /** The referenced entity when it is in the level and of the given class, else null. */
    public S getEntity(Level level, Class<S> type) {
        Entity e = level.getEntity(uuid);
        return type.isInstance(e) ? type.cast(e) : null;
    }
}
