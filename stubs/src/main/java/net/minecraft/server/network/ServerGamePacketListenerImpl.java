// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection on the server side.
// Typed commands run through the server's command dispatcher; packets sent to the player are printed
// (sounds as "[sound] id @ x y z"), except particles, which the client in this process handles when it
// plays as this player; the use / interact / attack handlers fire Fabric's callbacks where the game's
// packet handlers do.
package net.minecraft.server.network;

import java.util.Locale;
import java.util.Set;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.LastSeenMessages;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    // ---- commands (the text arrives without its leading slash) ----

    public void performUnsignedChatCommand(String command) {
        runCommand(command);
    }

    public void performSignedChatCommand(ServerboundChatCommandSignedPacket packet, LastSeenMessages lastSeen) {
        runCommand(packet.command());
    }

    private void runCommand(String command) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    // ---- to the client ----

    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundSoundPacket p) {
            System.out.println("[sound] " + p.getSound().value().location() + " @ "
                    + String.format(Locale.ROOT, "%.1f %.1f %.1f", p.getX(), p.getY(), p.getZ()));
        } else if (packet instanceof ClientboundStopSoundPacket p) {
            System.out.println("[sound] stop " + p.getName());
        } else if (packet instanceof ClientboundLevelParticlesPacket p && LocalConnection.isLocal(player)) {
            Minecraft.getInstance().getConnection().handleParticleEvent(p);
        }
    }

    /** Moves the player to the absolute position and rotation. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        teleport(new PositionMoveRotation(new Vec3(x, y, z),
                Vec3.ZERO, yRot, xRot), Set.of());
    }

    /** Moves the player; rotations named in relatives are added to the current ones. */
    public void teleport(PositionMoveRotation to, Set<Relative> relatives) {
        float yRot = relatives.contains(Relative.Y_ROT) ? player.getYRot() + to.yRot() : to.yRot();
        float xRot = relatives.contains(Relative.X_ROT) ? player.getXRot() + to.xRot() : to.xRot();
        player.snapTo(to.position().x, to.position().y, to.position().z, yRot, xRot);
        player.setDeltaMovement(to.deltaMovement());
    }

    /** Closes the connection: the player leaves the server (the player list fires DISCONNECT). */
    public void disconnect(Component reason) {
        if (player.hasDisconnected()) return;
        System.out.println("[disconnect] " + reason.getString());
        player.disconnect();
        server.getPlayerList().remove(player);
    }

    // ---- from the client: the player's actions ----

    /** The client moved and turned its player: the server takes the new place and look. */
    public void handleMovePlayer(double x, double y, double z, float yRot, float xRot) {
        player.setPos(x, y, z);
        player.setYRot(yRot);
        player.setXRot(xRot);
        player.setYHeadRot(yRot);
    }

    /** Right-click in the air with the item in hand. */
    public InteractionResult handleUseItem(InteractionHand hand) {
        return player.gameMode.useItem(player, player.level(), player.getItemInHand(hand), hand);
    }

    /** Right-click on a block face. */
    public InteractionResult handleUseItemOn(InteractionHand hand, BlockHitResult hit) {
        return player.gameMode.useItemOn(player, player.level(), player.getItemInHand(hand), hand, hit);
    }

    /** Right-click on an entity: UseEntityCallback first, then the entity's own interaction. */
    public InteractionResult handleInteract(Entity target, InteractionHand hand) {
        InteractionResult result = UseEntityCallback.EVENT.invoker()
                .interact(player, player.level(), hand, target, new EntityHitResult(target));
        if (result != InteractionResult.PASS) return result;
        return target.interact(player, hand);
    }

    /** Left-click on an entity: AttackEntityCallback first, then the player's hit. */
    public void handleAttack(Entity target) {
        InteractionResult result = AttackEntityCallback.EVENT.invoker()
                .interact(player, player.level(), InteractionHand.MAIN_HAND, target, new EntityHitResult(target));
        if (result == InteractionResult.PASS) player.attack(target);
    }
}
