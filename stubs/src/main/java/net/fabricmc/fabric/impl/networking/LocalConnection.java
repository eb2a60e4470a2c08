// Stand-in for Fabric API's networking internals: one in-process play connection between the stand-in
// server and the client side running in the same process, which plays as one player (by UUID). Each
// payload crosses it encoded and decoded through the codec registered in PayloadTypeRegistry for its
// direction, is printed as "[payload->client] Name" / "[payload->server] Name", and goes to the receiver
// the other side registered for its type. Receivers are called at once, so payloads arrive in send order.
// Other players play from clients not run here: their connections only declare (or not, without the mod)
// the mod's channels, and what they are sent is printed as "[payload->PlayerName] Name".
//
// Host side: connect(server, playerId) before the player joins (so JOIN listeners may already send), and
// close() when that player's connection ends (fires ClientPlayConnectionEvents.DISCONNECT);
// connectOther(playerId, withMod) before another player joins.
package net.fabricmc.fabric.impl.networking;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class LocalConnection {
    private static final Map<CustomPacketPayload.Type<?>, ServerPlayNetworking.PlayPayloadHandler<?>> SERVER_RECEIVERS =
            new HashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, ClientPlayNetworking.PlayPayloadHandler<?>> CLIENT_RECEIVERS =
            new HashMap<>();

    /** Other players' connections, by UUID: whether the client declares the mod's channels. */
    private static final Map<UUID, Boolean> OTHERS = new HashMap<>();

    private static MinecraftServer server;
    private static UUID playerId;

    private LocalConnection() {}

    /** The client in this process now plays on this server as the player with this UUID. */
    public static void connect(MinecraftServer to, UUID id) {
        server = to;
        playerId = id;
    }

    /** Another player connects from a client of his own, with or without the mod. */
    public static void connectOther(UUID id, boolean withMod) {
        OTHERS.put(id, withMod);
    }

    /** The client's connection has closed: fires ClientPlayConnectionEvents.DISCONNECT once. */
    public static void close() {
        if (playerId == null) return;
        server = null;
        playerId = null;
        Minecraft mc = Minecraft.getInstance();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.getConnection(), mc);
    }

    public static boolean connected() {
        return playerId != null;
    }

    /** True when this is the player the local client plays as. */
    public static boolean isLocal(ServerPlayer player) {
        return playerId != null && playerId.equals(player.getUUID());
    }

    /** True when the player plays from another client (see connectOther). */
    public static boolean isOther(ServerPlayer player) {
        return OTHERS.containsKey(player.getUUID());
    }

    /** True when the player's client declares the mod's channels: the local one, or another's with the mod. */
    public static boolean declaresChannels(ServerPlayer player) {
        return isLocal(player) || OTHERS.getOrDefault(player.getUUID(), false);
    }

    public static <T extends CustomPacketPayload> boolean registerServerReceiver(CustomPacketPayload.Type<T> type,
            ServerPlayNetworking.PlayPayloadHandler<T> handler) {
        return SERVER_RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static <T extends CustomPacketPayload> boolean registerClientReceiver(CustomPacketPayload.Type<T> type,
            ClientPlayNetworking.PlayPayloadHandler<T> handler) {
        return CLIENT_RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean serverReceives(CustomPacketPayload.Type<?> type) {
        return SERVER_RECEIVERS.containsKey(type);
    }

    public static boolean clientReceives(CustomPacketPayload.Type<?> type) {
        return CLIENT_RECEIVERS.containsKey(type);
    }

    /** Server to client: what the player's client decodes; its receiver runs if the player is the local one. */
    @SuppressWarnings("unchecked")
    public static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = wire(PayloadTypeRegistry.clientboundPlay(), payload, player,
                isOther(player) ? player.getGameProfile().name() : "client");
        var handler = (ClientPlayNetworking.PlayPayloadHandler<CustomPacketPayload>) CLIENT_RECEIVERS.get(received.type());
        if (handler == null || !isLocal(player)) return;
        Minecraft mc = Minecraft.getInstance();
        handler.receive(received, new ClientContext(mc, mc.player, clientSender()));
    }

    /** Client to server, from the local player. */
    @SuppressWarnings("unchecked")
    public static void toServer(CustomPacketPayload payload) {
        ServerPlayer player = player();
        if (player == null) throw new IllegalStateException("Cannot send packets when not in game!");
        CustomPacketPayload received = wire(PayloadTypeRegistry.serverboundPlay(), payload, player, "server");
        var handler = (ServerPlayNetworking.PlayPayloadHandler<CustomPacketPayload>) SERVER_RECEIVERS.get(received.type());
        if (handler != null) handler.receive(received, new ServerContext(player, server, serverSender(player)));
    }

    public static PacketSender serverSender(ServerPlayer player) {
        return new PacketSender() {
            @Override
            public void sendPacket(CustomPacketPayload payload) {
                toClient(player, payload);
            }

            @Override
            public void disconnect(Component reason) {
                player.connection.disconnect(reason);
            }
        };
    }

    public static PacketSender clientSender() {
        return new PacketSender() {
            @Override
            public void sendPacket(CustomPacketPayload payload) {
                toServer(payload);
            }

            /** The client leaves its level and closes the connection; the server then drops the player. */
            @Override
            public void disconnect(Component reason) {
                ServerPlayer player = player();
                Minecraft.getInstance().disconnect(reason);
                close();
                if (player != null) player.connection.disconnect(reason);
            }
        };
    }

    /** The local player's current body on the server (a respawn replaces the object), or null. */
    private static ServerPlayer player() {
        return playerId == null ? null : server.getPlayerList().getPlayer(playerId);
    }

    /** Encodes the payload with the codec of its type and decodes the copy the other side gets. */
    private static CustomPacketPayload wire(PayloadTypeRegistry<RegistryFriendlyByteBuf> registry,
                                            CustomPacketPayload payload, ServerPlayer player, String side) {
        @SuppressWarnings("unchecked")
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                registry.get((CustomPacketPayload.Type<CustomPacketPayload>) payload.type());
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered for "
                    + side + "bound play");
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        codec.encode(buf, payload);
        CustomPacketPayload received = codec.decode(buf);
        System.out.println("[payload->" + side + "] " + received.getClass().getSimpleName());
        return received;
    }

    private record ServerContext(ServerPlayer player, MinecraftServer server, PacketSender responseSender)
            implements ServerPlayNetworking.Context {}

    private record ClientContext(Minecraft client, LocalPlayer player, PacketSender responseSender)
            implements ClientPlayNetworking.Context {}
}
