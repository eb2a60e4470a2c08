/*
 * Pushes one sample of each mod payload through its StreamCodec on a fresh buffer. Each sample
 * must decode equal to what was written, and no bytes may be left over. A Hello carrying extra
 * trailing data must still decode to its protocol number and use up the whole buffer.
 */
package me.c356.weraisedamonster.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

class ModPayloadsTest {

    private static RegistryFriendlyByteBuf buf() {
        // A growable unpooled heap buffer with a registry access holding no registries, so each
        // round trip starts empty.
        return new RegistryFriendlyByteBuf(Unpooled.buffer(), new RegistryAccess.ImmutableRegistryAccess(List.of()));
    }

    /** Encodes, decodes and checks that the reader took exactly what the writer wrote. */
    private static <T> void roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        RegistryFriendlyByteBuf b = buf();
        codec.encode(b, payload);
        assertEquals(payload, codec.decode(b));
        // Bytes left unread mean the decoder took less than the encoder wrote; the failure message
        // names the payload.
        assertEquals(0, b.readableBytes(), payload.toString());
    }

    @Test
    void everyPayloadSurvivesItsCodec() {
        roundTrip(ModPayloads.Hello.CODEC, new ModPayloads.Hello(ModPayloads.PROTOCOL_VERSION));
        roundTrip(ModPayloads.Appearance.CODEC, new ModPayloads.Appearance(1.25f));
        // A negative double, a large double and two flags combined with bitwise OR make every
        // field's encoding visible in the check.
        roundTrip(ModPayloads.Voice.CODEC, new ModPayloads.Voice("s1_pet", "b", "Alex", 4711, 1.5, -64.25, 3.0e6,
                3, ModPayloads.Voice.WHISPER | ModPayloads.Voice.EAR, 80));
        roundTrip(ModPayloads.Subtitle.CODEC, new ModPayloads.Subtitle("weraisedamonster.subtitle.x", "Alex", 2.5f));
        roundTrip(ModPayloads.CameraLock.CODEC, new ModPayloads.CameraLock(300, 1.5f));
        roundTrip(ModPayloads.ScreenFx.CODEC, new ModPayloads.ScreenFx("shake", 1.5f, 0.75f));
        roundTrip(ModPayloads.Ambience.CODEC, new ModPayloads.Ambience(false));
        // The colour has its top bit set, so as an int it is negative.
        roundTrip(ModPayloads.SkyTint.CODEC, new ModPayloads.SkyTint(0x80FF0000, 0.3f));
        // 123_456_789_012 is larger than Integer.MAX_VALUE, so that field only survives if it is
        // carried at full long width.
        roundTrip(ModPayloads.Order.CODEC, new ModPayloads.Order("feed", "Alex", 12.5f, 90f, true,
                ModPayloads.Order.STING | ModPayloads.Order.PAUSED, 123_456_789_012L, "hay"));
        roundTrip(ModPayloads.OrderResult.CODEC, new ModPayloads.OrderResult(true, "mama"));
        roundTrip(ModPayloads.ShoulderDown.CODEC, new ModPayloads.ShoulderDown());

        // A longer Hello from a newer sender still gives its protocol number.
        RegistryFriendlyByteBuf b = buf();
        ModPayloads.Hello.CODEC.encode(b, new ModPayloads.Hello(9));
        // Four unknown bytes after the Hello stand in for a field that a newer sender would add.
        b.writeInt(77);
        assertEquals(new ModPayloads.Hello(9), ModPayloads.Hello.CODEC.decode(b));
        // The decoder must also skip the unknown bytes, or they would be left for whatever reads
        // next.
        assertEquals(0, b.readableBytes());
    }
}
