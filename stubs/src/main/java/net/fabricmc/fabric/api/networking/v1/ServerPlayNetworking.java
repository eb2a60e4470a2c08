// Stand-in for Fabric API's ServerPlayNetworking: the server side of the in-process play connection
// (see net.fabricmc.fabric.impl.networking.LocalConnection). A payload sent to the local player is
// encoded and decoded through its codec and handed to the client side's receiver; one sent to another
// player is printed.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    /** False (and the handler is not taken) when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                              PlayPayloadHandler<T> handler) {
        return LocalConnection.registerServerReceiver(type, handler);
    }

    /** True when the player's client declares the mod's channels and has a receiver for the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return LocalConnection.declaresChannels(player) && LocalConnection.clientReceives(type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        LocalConnection.toClient(player, payload);
    }

    /** The sender for payloads to this player, as passed to JOIN listeners. */
    public static PacketSender getSender(ServerPlayer player) {
        return LocalConnection.serverSender(player);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        /** Runs on the server thread. */
        void receive(T payload, Context context);
    }

    public interface Context {
        ServerPlayer player();

        MinecraftServer server();

        PacketSender responseSender();
    }
}
