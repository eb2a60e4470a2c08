// Stand-in for Minecraft's ClientPacketListener: the client's play connection, what it knows of the
// players online (the tab list), which it reads from the level the client mirrors, and the particles
// packets it handles (adding the particles to its level).
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.util.RandomSource;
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

    /** Adds the packet's particles: count 0 is one at the point, else count scattered around it. */
    public void handleParticleEvent(ClientboundLevelParticlesPacket p) {
        float speed = p.getMaxSpeed();
        if (p.getCount() == 0) {
            level.addParticle(p.getParticle(), p.getX(), p.getY(), p.getZ(),
                    speed * p.getXDist(), speed * p.getYDist(), speed * p.getZDist());
            return;
        }
        RandomSource r = level.getRandom();
        for (int i = 0; i < p.getCount(); i++) {
            level.addParticle(p.getParticle(), p.getX() + r.nextGaussian() * p.getXDist(),
                    p.getY() + r.nextGaussian() * p.getYDist(), p.getZ() + r.nextGaussian() * p.getZDist(),
                    r.nextGaussian() * speed, r.nextGaussian() * speed, r.nextGaussian() * speed);
        }
    }
}
