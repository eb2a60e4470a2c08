// Stand-in for Minecraft's ServerboundChatCommandSignedPacket: a typed command (without the slash) sent with signatures;
// the signatures are left out here.
package net.minecraft.network.protocol.game;

public record ServerboundChatCommandSignedPacket(String command) {
}
