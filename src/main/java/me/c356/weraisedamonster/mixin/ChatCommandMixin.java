package me.c356.weraisedamonster.mixin;

import me.c356.weraisedamonster.story.Guards;

import net.minecraft.network.chat.LastSeenMessages;
import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Broad command detection: any command a player runs that is neither prefixed
 *  with our own mod id nor on a short whitelist of chat commands is flagged
 *  as cheating. */
@Mixin(ServerGamePacketListenerImpl.class)
abstract class ChatCommandMixin {
    @Shadow public ServerPlayer player;

    /**
     * Injected at HEAD, so the check runs before the command executes. A command that fails or
     * doesn't exist is still flagged.
     */
    @Inject(method = "performUnsignedChatCommand", at = @At("HEAD"))
    private void weraisedamonster$unsigned(String command, CallbackInfo ci) {
        weraisedamonster$check(command);
    }

    @Inject(method = "performSignedChatCommand", at = @At("HEAD"))
    private void weraisedamonster$signed(ServerboundChatCommandSignedPacket packet, LastSeenMessages lastSeen, CallbackInfo ci) {
        weraisedamonster$check(packet.command());
    }

    private void weraisedamonster$check(String command) {
        // The command string arrives without its leading slash. Trimming removes surrounding
        // spaces before the prefix checks.
        String c = command.trim();
        if (c.startsWith("weraisedamonster")) return;
        // Vanilla chat channels that aren't cheats.
        if (c.startsWith("me ") || c.startsWith("msg ") || c.startsWith("tell ") || c.startsWith("w ")
                || c.startsWith("teammsg") || c.startsWith("tm ") || c.startsWith("trigger")) return;
        // Anything reaching here counts as cheating, whatever its outcome.
        Guards.cheat(this.player.level().getServer(), this.player);
    }
}
