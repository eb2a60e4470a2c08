// Stand-in for Minecraft's ServerPlayer: the server's player, with its game mode, packet listener
// (connection), respawn point, sleeping in beds, going through a portal to another level, and the chat /
// action-bar text it is sent (printed).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec2;

public class ServerPlayer extends Player {
    /** The one player of this host owns the world, as a singleplayer host with cheats on does. */
    private static final int PERMISSION_LEVEL = 4;

    private final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public ServerGamePacketListenerImpl connection;
    private RespawnConfig respawnConfig;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, level(), position(), new Vec2(getXRot(), getYRot()), this, PERMISSION_LEVEL);
    }

    // ---- what the player is shown ----

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** Printed as "[chat] ..." ("[chat Name] ..." for a player on another client, see LocalConnection). */
    public void sendSystemMessage(Component message, boolean overlay) {
        String to = LocalConnection.isOther(this) ? " " + getGameProfile().name() : "";
        System.out.println((overlay ? "[actionbar" : "[chat") + to + "] " + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        sendSystemMessage(message, overlay);
    }

    // ---- connection ----

    public boolean hasDisconnected() {
        return disconnected;
    }

    /** Called by the packet listener when the connection closes; an open screen closes with it. */
    public void disconnect() {
        this.disconnected = true;
        closeContainer();
    }

    // ---- respawn point and beds ----

    public RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    public void setRespawnPosition(RespawnConfig config, boolean showMessage) {
        this.respawnConfig = config;
        if (showMessage && config != null) sendSystemMessage(Component.translatable("block.minecraft.set_spawn"));
    }

    /**
     * Lies down in the bed at pos, unless an ALLOW_SLEEPING listener names a problem; else the bed becomes
     * the respawn point, and then the player sleeps only at night. A problem's message is shown above the
     * hotbar. START_SLEEPING fires. Returns the problem, or null when the player sleeps.
     */
    public BedSleepingProblem startSleepInBed(BlockPos pos) {
        BedSleepingProblem problem = EntitySleepEvents.ALLOW_SLEEPING.invoker().allowSleep(this, pos);
        if (problem == null) {
            setRespawnPosition(new RespawnConfig(new LevelData.RespawnData(GlobalPos.of(level().dimension(), pos),
                    getYRot(), 0.0f), false), true);
            if (!level().isDarkOutside()) {
                problem = new BedSleepingProblem(Component.translatable("block.minecraft.bed.no_sleep"));
            }
        }
        if (problem != null) {
            if (problem.message() != null) displayClientMessage(problem.message(), true);
            return problem;
        }
        startSleeping(pos);
        EntitySleepEvents.START_SLEEPING.invoker().onStartSleeping(this, pos);
        return null;
    }

    // ---- changing dimension ----

    /**
     * Goes through a portal into another level: out of this level, into the new one at the transition's
     * position, then AFTER_PLAYER_CHANGE_LEVEL fires.
     */
    public ServerPlayer teleport(TeleportTransition transition) {
        ServerLevel from = level();
        ServerLevel to = transition.newLevel();
        from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
        unsetRemoved();
        setLevel(to);
        snapTo(transition.position().x, transition.position().y, transition.position().z, transition.yRot(), transition.xRot());
        to.addNewPlayer(this);
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(this, from, to);
        return this;
    }

    // ---- death and respawn ----

    /** Dies as any living entity does, then the death message goes to chat. */
    @Override
    public void die(DamageSource source) {
        if (dead) return;
        super.die(source);
        sendSystemMessage(getCombatTracker().getDeathMessage());
    }

    /**
     * Takes over from the player this one replaces at respawn: attachments marked copy-on-death
     * (all of them, and the inventory and experience too, when the old one was still alive), the
     * respawn point and the game mode.
     */
    public void restoreFrom(ServerPlayer old, boolean alive) {
        transferAttachments(old, alive);
        if (alive) {
            for (int i = 0; i < getInventory().getContainerSize(); i++) {
                getInventory().setItem(i, old.getInventory().getItem(i));
            }
            experienceLevel = old.experienceLevel;
            experienceProgress = old.experienceProgress;
            totalExperience = old.totalExperience;
        }
        respawnConfig = old.respawnConfig;
        gameMode.setGameModeForPlayer(old.gameMode.getGameModeForPlayer());
    }

    /** Where a player respawns: a bed (or other block) position, and whether it is forced. */
    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }
}
