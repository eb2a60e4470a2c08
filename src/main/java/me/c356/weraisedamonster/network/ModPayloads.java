/*
 * Defines the mod's custom play-phase payloads as records, each pairing a Type named under the
 * weraisedamonster namespace with a StreamCodec that writes fields in a fixed order and reads them
 * back in that same order. register() has to run before any of these payloads are sent or
 * received; it registers ShoulderDown as the one serverbound type and the other ten as
 * clientbound. String fields are capped by a maximum length given identically to writeUtf and
 * readUtf.
 */
package me.c356.weraisedamonster.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Custom payload types and their registration. */
public final class ModPayloads {
    /**
     * Only static members and nested records live here, so no instances are made.
     */
    private ModPayloads() {}

    /**
     * Every payload Type below builds its id here, so id("voice") gives the identifier
     * weraisedamonster:voice.
     */
    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("weraisedamonster", path);
    }

    /** Protocol version carried by the Hello payload. */
    public static final int PROTOCOL_VERSION = 8;

    /**
     * Clientbound only; its one field travels as a VarInt, so PROTOCOL_VERSION 8 takes a single
     * byte.
     */
    public record Hello(int protocol) implements CustomPacketPayload {
        public static final Type<Hello> TYPE = new Type<>(id("hello"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Hello> CODEC =
                CustomPacketPayload.codec((Hello p, RegistryFriendlyByteBuf b) -> b.writeVarInt(p.protocol),
                        (RegistryFriendlyByteBuf b) -> { int v = b.readVarInt();
                            // Skipping what remains lets a Hello carrying extra trailing fields
                            // still decode to just the protocol number, instead of leaving bytes
                            // unread after decoding.
                            b.skipBytes(b.readableBytes()); // discard any trailing bytes
                            return new Hello(v); });
        @Override public Type<Hello> type() { return TYPE; }
    }

    /** Server -> client: appearance setting (the S3 width). */
    public record Appearance(float s3Width) implements CustomPacketPayload {
        public static final Type<Appearance> TYPE = new Type<>(id("appearance"));
        /**
         * A raw 4-byte float in both directions; no range is enforced on the width.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Appearance> CODEC =
                CustomPacketPayload.codec((Appearance p, RegistryFriendlyByteBuf b) -> b.writeFloat(p.s3Width),
                        (RegistryFriendlyByteBuf b) -> new Appearance(b.readFloat()));
        @Override public Type<Appearance> type() { return TYPE; }
    }

    /** Server -> client: speak a voice line at an entity or position.
     *  flags combine WHISPER, MIMIC, WOBBLE and EAR. */
    public record Voice(String line, String variant, String arg, int entityId,
                        double x, double y, double z,
                        int stage, int flags, int ticks) implements CustomPacketPayload {
        /**
         * Powers of two so they can be OR-ed: WHISPER | WOBBLE is 5, and a receiver tests one with
         * flags & WOBBLE.
         */
        public static final int WHISPER = 1, MIMIC = 2, WOBBLE = 4, EAR = 8;
        public static final Type<Voice> TYPE = new Type<>(id("voice"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Voice> CODEC =
                CustomPacketPayload.codec((Voice p, RegistryFriendlyByteBuf b) -> {
                    // The caps 32, 32 and 64 are mirrored by readUtf below; writeUtf throws on a
                    // longer string, so callers must keep line and variant within 32 characters
                    // and arg within 64.
                    b.writeUtf(p.line, 32); b.writeUtf(p.variant, 32); b.writeUtf(p.arg, 64);
                    // Encoder and decoder must list fields in the same order: entityId, then x, y
                    // and z as full 8-byte doubles.
                    b.writeVarInt(p.entityId); b.writeDouble(p.x); b.writeDouble(p.y); b.writeDouble(p.z);
                    // stage, flags and ticks are VarInts, so small non-negative values take one
                    // byte each.
                    b.writeVarInt(p.stage); b.writeVarInt(p.flags); b.writeVarInt(p.ticks);
                }, (RegistryFriendlyByteBuf b) -> new Voice(b.readUtf(32), b.readUtf(32), b.readUtf(64),
                        b.readVarInt(), b.readDouble(), b.readDouble(), b.readDouble(),
                        b.readVarInt(), b.readVarInt(), b.readVarInt()));
        @Override public Type<Voice> type() { return TYPE; }
    }

    /** Server -> client: show a subtitle from a translation key and argument
     *  for the given number of seconds. */
    public record Subtitle(String key, String arg, float seconds) implements CustomPacketPayload {
        public static final Type<Subtitle> TYPE = new Type<>(id("subtitle"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Subtitle> CODEC =
                CustomPacketPayload.codec((Subtitle p, RegistryFriendlyByteBuf b) -> {
                    // The key may be up to 128 characters, twice the arg cap; seconds is a raw
                    // float.
                    b.writeUtf(p.key, 128); b.writeUtf(p.arg, 64); b.writeFloat(p.seconds);
                }, (RegistryFriendlyByteBuf b) -> new Subtitle(b.readUtf(128), b.readUtf(64), b.readFloat()));
        @Override public Type<Subtitle> type() { return TYPE; }
    }

    /** Server -> client: lock the camera onto an entity for the given seconds. */
    public record CameraLock(int entityId, float seconds) implements CustomPacketPayload {
        public static final Type<CameraLock> TYPE = new Type<>(id("camera_lock"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CameraLock> CODEC =
                CustomPacketPayload.codec((CameraLock p, RegistryFriendlyByteBuf b) -> {
                    // entityId goes as a VarInt, then the lock length as a float; the reader takes
                    // them in the same order.
                    b.writeVarInt(p.entityId); b.writeFloat(p.seconds);
                }, (RegistryFriendlyByteBuf b) -> new CameraLock(b.readVarInt(), b.readFloat()));
        @Override public Type<CameraLock> type() { return TYPE; }
    }

    /** Server -> client: a screen overlay effect of the given kind, duration
     *  and strength. */
    public record ScreenFx(String kind, float seconds, float strength) implements CustomPacketPayload {
        public static final Type<ScreenFx> TYPE = new Type<>(id("screen_fx"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ScreenFx> CODEC =
                CustomPacketPayload.codec((ScreenFx p, RegistryFriendlyByteBuf b) -> {
                    // kind is capped at 32 characters; seconds precedes strength on the wire,
                    // matching the record order.
                    b.writeUtf(p.kind, 32); b.writeFloat(p.seconds); b.writeFloat(p.strength);
                }, (RegistryFriendlyByteBuf b) -> new ScreenFx(b.readUtf(32), b.readFloat(), b.readFloat()));
        @Override public Type<ScreenFx> type() { return TYPE; }
    }

    /** Server -> client: turn bird ambience on or off. */
    public record Ambience(boolean birds) implements CustomPacketPayload {
        public static final Type<Ambience> TYPE = new Type<>(id("ambience"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Ambience> CODEC =
                CustomPacketPayload.codec((Ambience p, RegistryFriendlyByteBuf b) -> b.writeBoolean(p.birds),
                        (RegistryFriendlyByteBuf b) -> new Ambience(b.readBoolean()));
        @Override public Type<Ambience> type() { return TYPE; }
    }

    /** Server -> client: tint the sky with an ARGB colour for the given seconds. */
    public record SkyTint(int argb, float seconds) implements CustomPacketPayload {
        public static final Type<SkyTint> TYPE = new Type<>(id("sky_tint"));
        /**
         * composite pairs each codec with a record accessor and rebuilds via SkyTint::new; INT is
         * a fixed 4 bytes, so all ARGB bits, alpha included, survive, e.g. 0x80FF0000 arrives
         * unchanged.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SkyTint> CODEC =
                StreamCodec.composite(ByteBufCodecs.INT, SkyTint::argb,
                        ByteBufCodecs.FLOAT, SkyTint::seconds, SkyTint::new);
        @Override public Type<SkyTint> type() { return TYPE; }
    }

    /** Server -> client: an order countdown. flags combine STING, PAUSED and
     *  NO_TIMER. */
    public record Order(String kind, String addresseeName, float seconds, float total,
                        boolean forMe, int flags, long deadline,
                        String hint) implements CustomPacketPayload {
        /**
         * Bit flags in the same style as Voice: STING | PAUSED is 3, and NO_TIMER adds 4.
         */
        public static final int STING = 1, PAUSED = 2, NO_TIMER = 4;
        public static final Type<Order> TYPE = new Type<>(id("order"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Order> CODEC =
                CustomPacketPayload.codec((Order p, RegistryFriendlyByteBuf b) -> {
                    b.writeUtf(p.kind, 32); b.writeUtf(p.addresseeName, 64);
                    b.writeFloat(p.seconds); b.writeFloat(p.total); b.writeBoolean(p.forMe);
                    // deadline is a VarLong, so it may be any long; the reader expects it after
                    // flags and before hint.
                    b.writeVarInt(p.flags); b.writeVarLong(p.deadline);
                    b.writeUtf(p.hint, 64);
                }, (RegistryFriendlyByteBuf b) -> new Order(b.readUtf(32), b.readUtf(64),
                        b.readFloat(), b.readFloat(), b.readBoolean(), b.readVarInt(),
                        b.readVarLong(), b.readUtf(64)));
        @Override public Type<Order> type() { return TYPE; }
    }

    /** Server -> client: the outcome of an order, with a role key. */
    public record OrderResult(boolean good, String roleKey) implements CustomPacketPayload {
        public static final Type<OrderResult> TYPE = new Type<>(id("order_result"));
        /**
         * roleKey is capped at 8 characters on both write and read.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OrderResult> CODEC =
                CustomPacketPayload.codec((OrderResult p, RegistryFriendlyByteBuf b) ->
                        { b.writeBoolean(p.good); b.writeUtf(p.roleKey, 8); },
                        (RegistryFriendlyByteBuf b) -> new OrderResult(b.readBoolean(), b.readUtf(8)));
        @Override public Type<OrderResult> type() { return TYPE; }
    }

    /** Client -> server: shoulder-down signal; carries no data. */
    public record ShoulderDown() implements CustomPacketPayload {
        public static final Type<ShoulderDown> TYPE = new Type<>(id("shoulder_down"));
        /**
         * unit writes no bytes and decodes to this one shared instance, so the signal is carried
         * by its type alone.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ShoulderDown> CODEC = StreamCodec.unit(new ShoulderDown());
        @Override public Type<ShoulderDown> type() { return TYPE; }
    }

    /**
     * Call once during initialisation, before any payload here is sent or received.
     */
    public static void register() {
        // ShoulderDown is the one client-to-server payload.
        PayloadTypeRegistry.serverboundPlay().register(ShoulderDown.TYPE, ShoulderDown.CODEC);
        // Each remaining type is clientbound, server to client.
        PayloadTypeRegistry<RegistryFriendlyByteBuf> c = PayloadTypeRegistry.clientboundPlay();
        c.register(Hello.TYPE, Hello.CODEC);
        c.register(Voice.TYPE, Voice.CODEC);
        c.register(Subtitle.TYPE, Subtitle.CODEC);
        c.register(CameraLock.TYPE, CameraLock.CODEC);
        c.register(ScreenFx.TYPE, ScreenFx.CODEC);
        c.register(Ambience.TYPE, Ambience.CODEC);
        c.register(SkyTint.TYPE, SkyTint.CODEC);
        c.register(Appearance.TYPE, Appearance.CODEC);
        c.register(Order.TYPE, Order.CODEC);
        c.register(OrderResult.TYPE, OrderResult.CODEC);
    }
}
