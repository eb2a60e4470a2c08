// Stand-in for Minecraft's ClientPacketListener: the client's play connection and what it knows of the
// players online (the tab list), which it reads from the level the client mirrors.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public class ClientPacketListener {
    private final ClientLevel level;
    private final Map<UUID, PlayerInfo> playerInfo = new HashMap<>();

    public ClientPacketListener(ClientLevel level) {
        this.level = level;
    }

    public ClientLevel getLevel() {
        return level;
    }

    /** The tab-list entry of the online player with this name, or null. */
    public PlayerInfo getPlayerInfo(String name) {
        for (Player p : level.players()) {
            if (p.getGameProfile().name().equals(name)) {
                return playerInfo.computeIfAbsent(p.getUUID(), id -> new PlayerInfo(p.getGameProfile()));
            }
        }
        return null;
    }
}
