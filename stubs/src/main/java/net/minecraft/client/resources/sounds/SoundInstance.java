// Stand-in for Minecraft's SoundInstance: one playing of a sound event.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    Identifier getIdentifier();

    SoundSource getSource();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    /** True for sounds heard at the listener (UI sounds) rather than at a place in the world. */
    boolean isRelative();

    boolean isLooping();
}
