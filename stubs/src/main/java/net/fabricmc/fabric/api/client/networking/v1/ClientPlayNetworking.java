// Stand-in for Fabric API's ClientPlayNetworking: the client side of the in-process play connection
// (see net.fabricmc.fabric.impl.networking.LocalConnection). Receivers run on the client side as soon as
// the server sends; send encodes and decodes the payload and hands it to the server's receiver.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    /** False (and the handler is not taken) when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                              PlayPayloadHandler<T> handler) {
        return LocalConnection.registerClientReceiver(type, handler);
    }

    /** True while connected to a server that has a receiver for the type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return LocalConnection.connected() && LocalConnection.serverReceives(type);
    }

    /** Throws IllegalStateException when not connected. */
    public static void send(CustomPacketPayload payload) {
        LocalConnection.toServer(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        /** Runs on the client thread. */
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();

        PacketSender responseSender();
    }
}
