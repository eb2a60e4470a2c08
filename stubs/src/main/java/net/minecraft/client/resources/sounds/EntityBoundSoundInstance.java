// Stand-in for Minecraft's EntityBoundSoundInstance: a sound that follows an entity and stops when the
// entity is removed.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/**
 * Unlike the game's class, the sound of a silent entity is not held back here.
 */
public class EntityBoundSoundInstance extends AbstractTickableSoundInstance {
    private final Entity entity;

    public EntityBoundSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, Entity entity, long seed) {
        super(sound, source, RandomSource.create(seed));
        this.volume = volume;
        this.pitch = pitch;
        this.entity = entity;
        follow();
    }

    @Override
    public void tick() {
        if (entity.isRemoved()) {
            stop();
        } else {
            follow();
        }
    }

    private void follow() {
        x = entity.getX();
        y = entity.getY();
        z = entity.getZ();
    }
}
