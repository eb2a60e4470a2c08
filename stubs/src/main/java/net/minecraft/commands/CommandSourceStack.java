// Stand-in for Minecraft's CommandSourceStack: who runs a command (server or entity), in which
// level, at which position and rotation, with which permission level. Feedback is printed as
// chat (the server's own as "[console]") unless output is suppressed.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Vec2 rotation;
    private final Entity entity;
    private final int permissionLevel;
    private final boolean silent;

    /**
     * rotation is (pitch, yaw) in degrees; entity is null for the server itself; permissionLevel
     * is 0 (any player) to 4 (owner), see Commands.LEVEL_GAMEMASTERS.
     */
    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Vec2 rotation,
                              Entity entity, int permissionLevel) {
        this(server, level, position, rotation, entity, permissionLevel, false);
    }

    private CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Vec2 rotation,
                               Entity entity, int permissionLevel, boolean silent) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.rotation = rotation;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.silent = silent;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Vec2 getRotation() {
        return rotation;
    }

    public Entity getEntity() {
        return entity;
    }

    /** Who runs the command, as chat names it: the entity's name, or "Server". */
    public Component getDisplayName() {
        return entity != null ? entity.getDisplayName() : Component.literal("Server");
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(server, level, position, rotation, entity, permissionLevel, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, level, position, rotation, entity, permissionLevel, true);
    }

    /** broadcastToAdmins would also tell other operators; the stand-in has only the source to tell. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) {
            tell(message.get());
        }
    }

    public void sendFailure(Component message) {
        if (!silent) {
            tell(message);
        }
    }

    /** A player source is told in its chat, the server's console logs it. */
    private void tell(Component message) {
        if (entity instanceof ServerPlayer player) player.sendSystemMessage(message);
        else System.out.println((entity == null ? "[console] " : "[chat] ") + message.getString());
    }
}
