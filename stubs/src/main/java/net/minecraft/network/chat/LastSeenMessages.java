// Stand-in for Minecraft's LastSeenMessages: the chat messages a client acknowledged with a signed command; none here.
package net.minecraft.network.chat;

public final class LastSeenMessages {
    public static final LastSeenMessages EMPTY = new LastSeenMessages();

    private LastSeenMessages() {}
}
