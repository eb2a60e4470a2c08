// Stand-in for Minecraft's LocalPlayer: the player as the client sees itself. Its body on the server of the
// same process (found by UUID, as a respawn replaces it) is the authority; each client tick copies its id,
// position, look, sneaking and held items. The client's own look goes to the body (as the game's client sends
// its rotation each tick) unless the server turned it since the last sync.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final ClientLevel clientLevel;
    private Player serverPlayer;
    private float syncedYRot = Float.NaN;
    private float syncedXRot = Float.NaN;

    public LocalPlayer(ClientLevel level, Player serverPlayer) {
        super(level, serverPlayer.getGameProfile());
        this.clientLevel = level;
        this.serverPlayer = serverPlayer;
        syncFromServer();
    }

    /** Copies the server body's state onto this one; false when the body has left the level. */
    public boolean syncFromServer() {
        Player p = null;
        for (Player candidate : clientLevel.players()) {
            if (candidate.getUUID().equals(getUUID())) p = candidate;
        }
        if (p == null) return false;
        serverPlayer = p;
        if (p.getYRot() == syncedYRot && p.getXRot() == syncedXRot) {
            p.setYRot(getYRot());
            p.setXRot(getXRot());
        }
        setId(p.getId());
        setPos(p.getX(), p.getY(), p.getZ());
        xo = p.xo;
        yo = p.yo;
        zo = p.zo;
        xOld = p.xOld;
        yOld = p.yOld;
        zOld = p.zOld;
        setYRot(p.getYRot());
        setXRot(p.getXRot());
        syncedYRot = p.getYRot();
        syncedXRot = p.getXRot();
        yRotO = p.yRotO;
        xRotO = p.xRotO;
        yBodyRot = p.yBodyRot;
        yBodyRotO = p.yBodyRotO;
        yHeadRot = p.yHeadRot;
        yHeadRotO = p.yHeadRotO;
        tickCount = p.tickCount;
        setShiftKeyDown(p.isShiftKeyDown());
        setItemInHand(InteractionHand.MAIN_HAND, p.getMainHandItem());
        setItemInHand(InteractionHand.OFF_HAND, p.getOffhandItem());
        return true;
    }

    @Override
    public boolean isCreative() {
        return serverPlayer.isCreative();
    }
}
