// Stand-in for Minecraft's ServerTickRateManager: whether the game runs normally; nothing here freezes it
// (there is no /tick command).
package net.minecraft.server;

public class ServerTickRateManager {
    public boolean runsNormally() {
        return true;
    }
}
