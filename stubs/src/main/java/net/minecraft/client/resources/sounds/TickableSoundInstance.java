// Stand-in for Minecraft's TickableSoundInstance: a sound updated every client tick while it plays.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
