// Stand-in for Minecraft's PlayerList: the players on the server; puts a joining player into its level (firing
// Fabric's JOIN, with what it was when it last left) and takes a leaving one out (firing DISCONNECT, then
// saving it in memory).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    /** What each player who left was, by id (the game keeps it in the world's player data). */
    private final Map<UUID, CompoundTag> saved = new HashMap<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /**
     * The player joins: with the data saved when it last left, or else at its level's spawn; it gets
     * a packet listener, enters the level, then JOIN fires.
     */
    public void placeNewPlayer(ServerPlayer player) {
        if (server.getSingleplayerProfile() == null) server.setSingleplayerProfile(player.getGameProfile());
        CompoundTag data = saved.get(player.getUUID());
        if (data != null) {
            player.load(TagValueInput.create(ProblemReporter.DISCARDING, server.registryAccess(), data));
        } else {
            LevelData.RespawnData spawn = player.level().getRespawnData();
            player.snapTo(spawn.pos().getX() + 0.5, spawn.pos().getY(), spawn.pos().getZ() + 0.5, spawn.yaw(), spawn.pitch());
        }
        player.connection = new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        player.level().addNewPlayer(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, ServerPlayNetworking.getSender(player), server);
    }

    /** The player leaves: DISCONNECT fires, the player is saved (kept for its return), then taken out of its level. */
    public void remove(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, server.registryAccess());
        player.saveWithoutId(out);
        saved.put(player.getUUID(), out.buildResult());
        player.level().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    /**
     * The player comes back as a new ServerPlayer (same id and profile) at its respawn point, or the
     * level's: it takes over the old one's connection and what restoreFrom copies, enters the level,
     * then AFTER_RESPAWN fires. alive: the old player did not die (returning from the End).
     */
    public ServerPlayer respawn(ServerPlayer old, boolean alive) {
        ServerLevel level = old.level();
        ServerPlayer player = new ServerPlayer(server, level, old.getGameProfile());
        player.setId(old.getId());
        player.restoreFrom(old, alive);
        player.connection = old.connection;
        player.connection.player = player;
        LevelData.RespawnData spawn = player.getRespawnConfig() != null
                ? player.getRespawnConfig().respawnData() : level.getRespawnData();
        BlockPos at = spawn.pos();
        player.snapTo(at.getX() + 0.5, at.getY() + (player.getRespawnConfig() != null ? 0.5625 : 0), at.getZ() + 0.5,
                spawn.yaw(), spawn.pitch());
        level.removePlayerImmediately(old, Entity.RemovalReason.DISCARDED);
        players.set(players.indexOf(old), player);
        level.addNewPlayer(player);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, player, alive);
        return player;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** How many chunks around each player are loaded and seen. */
    public int getViewDistance() {
        return viewDistance;
    }
}
