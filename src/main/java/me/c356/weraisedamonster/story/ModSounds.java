package me.c356.weraisedamonster.story;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * The mod's sound events, registered as variable-range events and looked up by path.
 */
public final class ModSounds {
    /** path → event, for lookup and registration. */
    public static final Map<String, SoundEvent> ALL = new LinkedHashMap<>();

    /**
     * These initializers run in field order when the class loads. ALL must stay declared above
     * them, or reg would see it as null.
     */
    public static final SoundEvent TAG_JINGLE = reg("tag.jingle");
    public static final SoundEvent TAG_DROP = reg("tag.drop");
    public static final SoundEvent BIRDS = reg("birds");
    public static final SoundEvent CHIRP = reg("chirp");
    public static final SoundEvent TRILL = reg("trill");
    public static final SoundEvent BEG = reg("beg");
    public static final SoundEvent SQUEAK = reg("squeak");
    public static final SoundEvent MOLT = reg("molt");
    public static final SoundEvent GROWL = reg("growl");
    public static final SoundEvent ROAR = reg("roar");
    public static final SoundEvent SCREAM = reg("scream");
    public static final SoundEvent CRUNCH = reg("crunch");
    public static final SoundEvent GULP = reg("gulp");
    public static final SoundEvent CHEW = reg("chew");
    public static final SoundEvent KNOCK = reg("knock");
    public static final SoundEvent FIRE_ROAR = reg("fire.roar");
    public static final SoundEvent FIRE_HISS = reg("fire.hiss");
    public static final SoundEvent STEP_HOP = reg("step.hop");
    public static final SoundEvent STEP_HEAVY = reg("step.heavy");
    public static final SoundEvent BREATH = reg("breath");
    public static final SoundEvent FEATHERS = reg("feathers");
    public static final SoundEvent WINGS = reg("wings");
    public static final SoundEvent WINGS_GIANT = reg("wings.giant");
    public static final SoundEvent THUD = reg("thud");
    public static final SoundEvent MOO_MIMIC = reg("moo_mimic");
    public static final SoundEvent SMASH = reg("smash");
    public static final SoundEvent FIRE_BURN = reg("fire.burn");
    public static final SoundEvent SNIFF = reg("sniff");
    public static final SoundEvent DOG_YELP = reg("dog.yelp");
    public static final SoundEvent BIRDS_TAKEOFF = reg("birds.takeoff");
    public static final SoundEvent BOOM = reg("boom");
    public static final SoundEvent CUCKOO_DISTANT = reg("cuckoo.distant");
    public static final SoundEvent STING = reg("sting");
    public static final SoundEvent HEARTBEAT = reg("heartbeat");

    private ModSounds() {}

    /** Registers a variable-range event under the mod namespace and records it in {@link #ALL}. */
    private static SoundEvent reg(String path) {
        Identifier id = Identifier.fromNamespaceAndPath("weraisedamonster", path);
        SoundEvent e = Registry.register(BuiltInRegistries.SOUND_EVENT, id,
                SoundEvent.createVariableRangeEvent(id));
        // A repeated path replaces the map entry; the map keeps the last event.
        ALL.put(path, e);
        return e;
    }

    /** Registers the voice events of each language and the per-stage cuckoo calls. */
    public static void init() {
        // This registers entries, so it has to run while the sound registry still accepts them.
        // Voice paths share the namespace with the fields above and must not clash with them.
        for (String lang : new String[]{"ru", "en"})
            for (String ev : VoiceCatalog.soundEvents(lang)) reg(ev);
        for (int s = 1; s <= 4; s++) { reg("cuckoo.s" + s + ".hi"); reg("cuckoo.s" + s + ".lo"); }
    }

    /** The cuckoo call for a stage (clamped to 1..4), high or low. */
    public static SoundEvent cuckoo(int stage, boolean hi) {
        // Example: stage 0 gives "cuckoo.s1.lo" and stage 7 gives "cuckoo.s4.lo". This throws if
        // init has not run.
        return get("cuckoo.s" + Math.max(1, Math.min(4, stage)) + (hi ? ".hi" : ".lo"));
    }

    public static SoundEvent get(String path) {
        SoundEvent e = ALL.get(path);
        // An unknown path fails loudly instead of returning null.
        if (e == null) throw new IllegalArgumentException("unknown sound " + path);
        return e;
    }

    public static SoundEvent vanilla(String id) {
        SoundEvent e = BuiltInRegistries.SOUND_EVENT.getValue(Identifier.withDefaultNamespace(id));
        // A missing vanilla id becomes silence, not null.
        return e != null ? e : SoundEvents.EMPTY;
    }

    /** Upper bound for the volume of world-positioned sounds. */
    static final float MAX_VOLUME = 2.5F;

    /** Plays a sound at a position in the world, volume clamped to {@link #MAX_VOLUME}. */
    public static void at(ServerLevel level, Vec3 pos, SoundEvent e, float volume, float pitch) {
        // A null player excludes nobody. The HOSTILE category puts the sound under that volume
        // slider.
        level.playSound(null, pos.x, pos.y, pos.z, e, SoundSource.HOSTILE,
                Math.min(volume, MAX_VOLUME), pitch);
    }

    /**
     * Sends each listener a sound coming from the direction of {@code source}, placed no
     * farther than {@code maxDistance} from his eyes.
     */
    public static void fromDirection(Collection<ServerPlayer> listeners,
            Vec3 source, SoundEvent e, float volume, float pitch, double maxDistance) {
        for (var p : listeners) {
            Vec3 eye = p.getEyePosition();
            Vec3 to = source.subtract(eye);
            double d = to.length();
            // Beyond maxDistance, pull the sound in along the line toward the source.
            Vec3 at = (d > maxDistance && d >= 1e-3) ? eye.add(to.scale(maxDistance / d)) : source;
            // The volume is not clamped here, unlike at(). Only this listener receives the packet.
            p.connection.send(new ClientboundSoundPacket(
                    BuiltInRegistries.SOUND_EVENT.wrapAsHolder(e), SoundSource.HOSTILE,
                    at.x, at.y, at.z, volume, pitch, p.getRandom().nextLong()));
        }
    }

    /** Heard only by `p`, at his own position. */
    public static void to(ServerPlayer p, SoundEvent e, float volume, float pitch) {
        p.connection.send(new ClientboundSoundPacket(
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(e), SoundSource.HOSTILE,
                p.getX(), p.getEyeY(), p.getZ(), volume, pitch, p.getRandom().nextLong()));
    }
}
