// Stand-in for Fabric API's AttachmentType: a kind of data a mod attaches to entities (kept by the stand-in
// Entity), with how it is saved and whether it survives a player's death.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

public interface AttachmentType<A> {
    Identifier identifier();

    /** The codec the value is saved with along with its entity, or null when it is not saved. */
    Codec<A> persistenceCodec();

    default boolean isPersistent() {
        return persistenceCodec() != null;
    }

    /** Makes the value for getAttachedOrCreate, or null when the type has none. */
    Supplier<A> initializer();

    /** True when the new player object that replaces a dead one takes the value over. */
    boolean copyOnDeath();
}
