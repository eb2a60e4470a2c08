// Stand-in for Fabric API's AttachmentRegistry: creates and registers attachment types by identifier.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

public final class AttachmentRegistry {
    private static final Map<Identifier, AttachmentType<?>> TYPES = new HashMap<>();

    private AttachmentRegistry() {}

    public static <A> AttachmentType<A> create(Identifier id, Consumer<Builder<A>> consumer) {
        Builder<A> builder = new Builder<>();
        consumer.accept(builder);
        return builder.buildAndRegister(id);
    }

    /** The type registered under the id (to read saved attachments back), or null. */
    public static AttachmentType<?> get(Identifier id) {
        return TYPES.get(id);
    }

    public static final class Builder<A> {
        private Codec<A> codec;
        private boolean copyOnDeath;

        private Builder() {}

        /** Saves the value with its entity through the codec. */
        public Builder<A> persistent(Codec<A> codec) {
            this.codec = codec;
            return this;
        }

        /** The value passes to the player object that replaces a dead one. */
        public Builder<A> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<A> buildAndRegister(Identifier id) {
            AttachmentType<A> type = new Type<>(id, codec, null, copyOnDeath);
            TYPES.put(id, type);
            return type;
        }
    }

    private record Type<A>(Identifier identifier, Codec<A> persistenceCodec, Supplier<A> initializer,
                           boolean copyOnDeath) implements AttachmentType<A> {}
}
