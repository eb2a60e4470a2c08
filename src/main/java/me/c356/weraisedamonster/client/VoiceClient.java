/*
 * Plays voice lines sent by the server on the client. accept looks the line up in VoiceCatalog,
 * builds a sound event id from the client language, the line and an optional variant, and uses the
 * payload flags to choose how the sound is placed. After each play it stores the event id, the
 * bound source and a running count in volatile static fields that other client code can read.
 */
package me.c356.weraisedamonster.client;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.network.ModPayloads;
import me.c356.weraisedamonster.story.VoiceCatalog;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/** Client-side voice line playback. */
public final class VoiceClient {
  private VoiceClient() {}

  /** {@code en}|{@code ru} from the client language code. */
  public static String lang() {
    String code = Minecraft.getInstance().getLanguageManager().getSelected();
    // Any code starting with ru gives ru, and null or anything else falls back to en; for example
    // ru_ru gives ru and de_de gives en.
    return code != null && code.startsWith("ru") ? "ru" : "en";
  }

  /** Last played event id. */
  public static volatile String lastEvent = "";

  /**
   * Count of voice lines handed to the sound manager since the class loaded; it is never reset
   * here.
   */
  public static volatile int played;

  /** Entity id the last non-whisper line was bound to, or -1. */
  public static volatile int lastSource = -1;

  public static void accept(ModPayloads.Voice v) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null) return;
    VoiceCatalog.Line line = VoiceCatalog.all().get(v.line());
    if (line == null) {
      WeRaisedAMonsterMod.LOGGER.warn("Unknown voice line {}", v.line());
      return;
    }
    // Flag bits: 1 marks a whisper, 2 a mimic, which always drops the variant, and 8, used only
    // together with 1, binds the whisper to the given entity.
    boolean mimic = (v.flags() & 2) != 0;
    boolean whisper = (v.flags() & 1) != 0;
    // A variant is used only if the catalog lists it for this line; otherwise the base event
    // plays.
    String variant = (!mimic && line.variants().contains(v.variant())) ? v.variant() : "";
    // For example, line L with variant V on a Russian client gives voice.ru.L.V in the
    // weraisedamonster namespace.
    String event = "voice." + lang() + "." + v.line() + (variant.isEmpty() ? "" : "." + variant);
    SoundEvent se = SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("weraisedamonster", event));
    RandomSource rnd = mc.level.getRandom();
    // If the entity is not loaded this yields null, and the whisper falls through to the unbound
    // UI branch.
    Entity ear = (whisper && (v.flags() & 8) != 0 && v.entityId() >= 0) ? mc.level.getEntity(v.entityId()) : null;
    SoundInstance si;
    if (ear != null) {
      // Quiet whisper that follows the given entity.
      si = new EntityBoundSoundInstance(se, SoundSource.HOSTILE, 0.6f, 1.0f, ear, rnd.nextLong());
    } else if (whisper) {
      // UI sounds play at the listener rather than at a world position, so this whisper sounds the
      // same wherever the player stands.
      si = SimpleSoundInstance.forUI(se, 1.0f, 0.9f);
    } else {
      // Bound to the speaking entity when it's loaded; else played at the sent position.
      Entity src = v.entityId() >= 0 ? mc.level.getEntity(v.entityId()) : null;
      si = src != null
          ? new EntityBoundSoundInstance(se, SoundSource.HOSTILE, 1.3f, 1.0f, src, rnd.nextLong())
          : new SimpleSoundInstance(se, SoundSource.HOSTILE, 1.6f, 1.0f, rnd, v.x(), v.y(), v.z());
    }
    mc.getSoundManager().play(si);
    lastEvent = event;
    // Whispers always record -1, even when bound to an entity, so only spoken lines report a
    // source.
    lastSource = (si instanceof EntityBoundSoundInstance) && !whisper ? v.entityId() : -1;
    played++;
  }
}
