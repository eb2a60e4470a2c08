// Stand-in for Minecraft's SoundManager: keeps the sounds playing and prints each one started
// ("[sound] id @ x y z", or "[sound] id (ui)" for one heard at the listener) and each one stopped
// ("[sound] stop id"). Nothing is heard.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        playing.add(sound);
        System.out.println(sound.isRelative()
                ? "[sound] " + sound.getIdentifier() + " (ui)"
                : String.format(Locale.ROOT, "[sound] %s @ %.1f %.1f %.1f", sound.getIdentifier(), sound.getX(), sound.getY(), sound.getZ()));
    }

    /** Stops the playing sounds with this id (any id when null) in this category (any when null). */
    public void stop(Identifier id, SoundSource source) {
        for (Iterator<SoundInstance> it = playing.iterator(); it.hasNext(); ) {
            SoundInstance s = it.next();
            if ((id == null || id.equals(s.getIdentifier())) && (source == null || source == s.getSource())) {
                it.remove();
                System.out.println("[sound] stop " + s.getIdentifier());
            }
        }
    }

    public void stop(SoundInstance sound) {
        if (playing.remove(sound)) System.out.println("[sound] stop " + sound.getIdentifier());
    }

    /** Moves tickable sounds along and drops those that stopped themselves. */
    public void tick() {
        for (Iterator<SoundInstance> it = playing.iterator(); it.hasNext(); ) {
            if (it.next() instanceof TickableSoundInstance t) {
                t.tick();
                if (t.isStopped()) it.remove();
            }
        }
    }
}
