// Stand-in for Minecraft's EntityTypeTest: picks out entities of one kind and casts them.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> cls) {
        return entity -> cls.isInstance(entity) ? cls.cast(entity) : null;
    }

    /** The entity as T, or null when it is not one. */
    T tryCast(B entity);
}
