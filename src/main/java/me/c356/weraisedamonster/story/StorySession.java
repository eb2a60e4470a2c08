/*
 * Keeps the entire campaign as one SavedData object: a state checkpoint with its ticks, the
 * participant list, the creature and trap fields, string-keyed stores for flags, timers, places,
 * refs and texts, and per-player item-id lists. get fetches or creates the single instance from
 * the overworld's data storage. The keyed setters, once and enter call setDirty so the game writes
 * the data out, but assigning a public field directly does not, so such callers must mark it dirty
 * themselves. TYPE's codec loads through fromTag and saves through toTag.
 */
package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** The whole campaign, persisted once in the overworld's data storage. */
public final class StorySession extends SavedData {
   /**
    * toTag writes this into every save, and fromTag discards any tag with a lower stored schema,
    * so raising it wipes every existing campaign on the next load.
    */
   public static final int SCHEMA = 4;
   /**
    * When nothing is stored, the no-arg constructor supplies a fresh session. The codec converts
    * between the raw CompoundTag and this object through fromTag and toTag.
    */
   public static final SavedDataType<StorySession> TYPE = new SavedDataType<>(
      Identifier.fromNamespaceAndPath("weraisedamonster", "story"),
      StorySession::new,
      CompoundTag.CODEC.xmap(StorySession::fromTag, StorySession::toTag),
      null
   );

   /**
    * Normally changed through enter, which also records stateTick and marks dirty; a direct
    * assignment does neither.
    */
   public StoryState state = StoryState.NONE;
   public long startTick;
   public long stateTick;

   public final List<Participant> participants = new ArrayList<>();
   /**
    * Each may be null. toTag writes null as an empty string, which uuid turns back into null on
    * load.
    */
   public UUID creature, dog, favorite, prologueTarget;
   public long hungryAt;
   public int ignoredMeals;
   public long moltAt;
   /**
    * Null when unset. toTag then omits the key, and fromTag restores null from a missing or
    * wrong-length array.
    */
   public BlockPos trap;
   public int trapMolts;
   /**
    * Holds absolute ticks. timer reports an unset key as -1, and due treats any negative tick as
    * unset.
    */
   public final Map<String, Long> timers = new LinkedHashMap<>();
   /**
    * This is a HashSet, so the order in which flags are written to the save is not fixed, unlike
    * the insertion-ordered maps around it.
    */
   public final Set<String> flags = new HashSet<>();
   public final Map<String, BlockPos> places = new LinkedHashMap<>();
   public final Map<String, UUID> refs = new LinkedHashMap<>();
// Trail block positions, kept in order.
   public final List<BlockPos> trailBlocks = new ArrayList<>();
// Story text values by key.
   public final Map<String, String> texts = new LinkedHashMap<>();
// Item ids stashed per player.
   public final Map<UUID, List<String>> deathStash = new LinkedHashMap<>();
// Item ids waiting to be handed back per player.
   public final Map<UUID, List<String>> pendingReturn = new LinkedHashMap<>();

   /**
    * The instance lives in the overworld's storage, so every dimension and caller shares the same
    * object. computeIfAbsent creates an empty NONE session on first access.
    */
   public static StorySession get(MinecraftServer server) {
      return server.overworld().getDataStorage().computeIfAbsent(TYPE);
   }

   /**
    * Linear scan that returns the first participant whose uuid equals id, or null when none does;
    * isParticipant relies on that null.
    */
   public Participant participant(UUID id) {
      for (Participant p : this.participants) if (p.uuid.equals(id)) return p;
      return null;
   }

   public boolean isParticipant(UUID id) {
      return this.participant(id) != null;
   }

   /** Participants with a role, sorted by role. */
   public List<Participant> parents() {
      List<Participant> out = new ArrayList<>();
      // A negative role means the participant has none and is left out. The list sort is stable,
      // so equal roles keep their list order.
      for (Participant p : this.participants) if (p.role >= 0) out.add(p);
      out.sort((a, b) -> Integer.compare(a.role, b.role));
      return out;
   }

   /**
    * Returns one past the highest non-negative role, not the first gap. With roles 0 and 2 it
    * gives 3, and with no roles it gives 0.
    */
   public int nextRole() {
      int r = 0;
      for (Participant p : this.participants) if (p.role >= 0) r = Math.max(r, p.role + 1);
      return r;
   }

   /**
    * Acts as a one-shot guard. It returns true and records the flag only on the first call for a
    * key; later calls return false without marking dirty.
    */
   public boolean once(String key) {
      if (this.flags.contains(key)) return false;
      this.flags.add(key);
      this.setDirty();
      return true;
   }

   public boolean has(String key) {
      return this.flags.contains(key);
   }

   public void setTimer(String key, long tick) {
      this.timers.put(key, tick);
      this.setDirty();
   }

   public long timer(String key) {
      return this.timers.getOrDefault(key, -1L);
   }

   public void clearTimer(String key) {
      if (this.timers.remove(key) != null) this.setDirty();
   }

   /**
    * Stays true from the stored tick until the timer is cleared. With a timer at 1200, now 1199
    * gives false and 1200 or later gives true. An unset key never fires.
    */
   public boolean due(String key, long now) {
      long t = this.timer(key);
      return t >= 0L && now >= t;
   }

   /**
    * A null pos deletes the key instead of storing null. This keeps every value non-null, which
    * toTag needs when it reads coordinates.
    */
   public void place(String key, BlockPos pos) {
      if (pos == null) {
         if (this.places.remove(key) != null) this.setDirty();
         return;
      }
      // Storing an immutable copy means that a mutable position the caller moves later cannot
      // change the saved place.
      this.places.put(key, pos.immutable());
      this.setDirty();
   }

   public BlockPos place(String key) {
      return this.places.get(key);
   }

   /**
    * Same rule as place: null removes the key, which keeps v.toString in toTag from meeting a
    * null.
    */
   public void ref(String key, UUID id) {
      if (id == null) {
         if (this.refs.remove(key) != null) this.setDirty();
         return;
      }
      this.refs.put(key, id);
      this.setDirty();
   }

   public UUID ref(String key) {
      return this.refs.get(key);
   }

   public void text(String key, String value) {
      if (value == null) {
         if (this.texts.remove(key) != null) this.setDirty();
         return;
      }
      this.texts.put(key, value);
      this.setDirty();
   }

   public String text(String key) {
      return this.texts.get(key);
   }

   /** Set both state and tick and mark the data dirty. */
   public void enter(StoryState next, long now) {
      this.state = next;
      this.stateTick = now;
      this.setDirty();
   }

// Saves older than SCHEMA (or without one) are dropped and start fresh.
   static StorySession fromTag(CompoundTag t) {
      StorySession s = new StorySession();
      // A tag with no schema entry reads as 0, so it is always treated as old.
      int schema = t.getIntOr("schema", 0);
      if (schema < SCHEMA) {
         // Only a non-empty outdated tag logs the warning; an empty one quietly yields the fresh
         // session.
         if (!t.isEmpty()) WeRaisedAMonsterMod.LOGGER.warn("old story save ignored (schema {} < {})", schema, SCHEMA);
         return s;
      }
      // A state name that is no longer in StoryState falls back to NONE instead of failing the
      // whole load.
      try {
         s.state = StoryState.valueOf(t.getStringOr("state", "NONE"));
      } catch (IllegalArgumentException e) {
         s.state = StoryState.NONE;
      }
      s.startTick = t.getLongOr("start", 0L);
      s.stateTick = t.getLongOr("state_tick", 0L);
      // Entries that are not compounds are skipped, as are participants for which
      // Participant.fromTag returns null.
      for (net.minecraft.nbt.Tag el : t.getListOrEmpty("participants")) {
         if (el instanceof CompoundTag pt) {
            Participant p = Participant.fromTag(pt);
            if (p != null) s.participants.add(p);
         }
      }
      s.creature = uuid(t.getStringOr("creature", ""));
      s.dog = uuid(t.getStringOr("dog", ""));
      s.favorite = uuid(t.getStringOr("favorite", ""));
      s.prologueTarget = uuid(t.getStringOr("prologue_target", ""));
      s.hungryAt = t.getLongOr("hungry_at", 0L);
      s.ignoredMeals = t.getIntOr("ignored_meals", 0);
      s.moltAt = t.getLongOr("molt_at", 0L);
      int[] trap = t.getIntArray("trap").orElse(new int[0]);
      s.trap = trap.length == 3 ? new BlockPos(trap[0], trap[1], trap[2]) : null;
      s.trapMolts = t.getIntOr("trap_molts", 0);
      net.minecraft.nbt.CompoundTag timers = t.getCompoundOrEmpty("timers");
      // A timer entry that is not a long reads as -1, the same as unset.
      for (String k : timers.keySet()) s.timers.put(k, timers.getLongOr(k, -1L));
      for (net.minecraft.nbt.Tag el : t.getListOrEmpty("flags")) el.asString().ifPresent(s.flags::add);
      net.minecraft.nbt.CompoundTag places = t.getCompoundOrEmpty("places");
      for (String k : places.keySet()) {
         int[] xyz = places.getIntArray(k).orElse(new int[0]);
         // A malformed coordinate array drops that place rather than loading a partial position.
         if (xyz.length == 3) s.places.put(k, new BlockPos(xyz[0], xyz[1], xyz[2]));
      }
      net.minecraft.nbt.CompoundTag refs = t.getCompoundOrEmpty("refs");
      for (String k : refs.keySet()) {
         // Refs whose text is empty or not a valid UUID are skipped.
         UUID id = uuid(refs.getStringOr(k, ""));
         if (id != null) s.refs.put(k, id);
      }
      for (net.minecraft.nbt.Tag el : t.getListOrEmpty("trail_blocks")) {
         if (el instanceof net.minecraft.nbt.IntArrayTag ia && ia.getAsIntArray().length == 3) {
            int[] xyz = ia.getAsIntArray();
            s.trailBlocks.add(new BlockPos(xyz[0], xyz[1], xyz[2]));
         }
      }
      net.minecraft.nbt.CompoundTag texts = t.getCompoundOrEmpty("texts");
      // Text entries that are not strings load as empty strings rather than being skipped.
      for (String k : texts.keySet()) s.texts.put(k, texts.getStringOr(k, ""));
      net.minecraft.nbt.CompoundTag stash = t.getCompoundOrEmpty("death_stash");
      for (String k : stash.keySet()) {
         // A player key that is not a valid UUID loses its whole stash list on load; pendingReturn
         // below follows the same rule.
         UUID id = uuid(k);
         if (id == null) continue;
         List<String> items = new ArrayList<>();
         for (net.minecraft.nbt.Tag el : stash.getListOrEmpty(k)) el.asString().ifPresent(items::add);
         s.deathStash.put(id, items);
      }
      net.minecraft.nbt.CompoundTag pending = t.getCompoundOrEmpty("pending_return");
      for (String k : pending.keySet()) {
         UUID id = uuid(k);
         if (id == null) continue;
         List<String> items = new ArrayList<>();
         for (net.minecraft.nbt.Tag el : pending.getListOrEmpty(k)) el.asString().ifPresent(items::add);
         s.pendingReturn.put(id, items);
      }
      return s;
   }

   /**
    * Writes each field under the name fromTag reads it from. A field added here needs a matching
    * read in fromTag, or it is lost on reload.
    */
   CompoundTag toTag() {
      CompoundTag t = new CompoundTag();
      t.putInt("schema", SCHEMA);
      t.putString("state", this.state.name());
      t.putLong("start", this.startTick);
      t.putLong("state_tick", this.stateTick);
      net.minecraft.nbt.ListTag ps = new net.minecraft.nbt.ListTag();
      for (Participant p : this.participants) ps.add(p.toTag());
      t.put("participants", ps);
      t.putString("creature", this.creature == null ? "" : this.creature.toString());
      t.putString("dog", this.dog == null ? "" : this.dog.toString());
      t.putString("favorite", this.favorite == null ? "" : this.favorite.toString());
      t.putString("prologue_target", this.prologueTarget == null ? "" : this.prologueTarget.toString());
      t.putLong("hungry_at", this.hungryAt);
      t.putInt("ignored_meals", this.ignoredMeals);
      t.putLong("molt_at", this.moltAt);
      if (this.trap != null) t.putIntArray("trap", new int[]{this.trap.getX(), this.trap.getY(), this.trap.getZ()});
      t.putInt("trap_molts", this.trapMolts);
      net.minecraft.nbt.CompoundTag timers = new net.minecraft.nbt.CompoundTag();
      this.timers.forEach(timers::putLong);
      t.put("timers", timers);
      net.minecraft.nbt.ListTag flags = new net.minecraft.nbt.ListTag();
      for (String f : this.flags) flags.add(net.minecraft.nbt.StringTag.valueOf(f));
      t.put("flags", flags);
      net.minecraft.nbt.CompoundTag places = new net.minecraft.nbt.CompoundTag();
      this.places.forEach((k, v) -> places.putIntArray(k, new int[]{v.getX(), v.getY(), v.getZ()}));
      t.put("places", places);
      net.minecraft.nbt.CompoundTag refs = new net.minecraft.nbt.CompoundTag();
      this.refs.forEach((k, v) -> refs.putString(k, v.toString()));
      t.put("refs", refs);
      net.minecraft.nbt.ListTag trail = new net.minecraft.nbt.ListTag();
      this.trailBlocks.forEach(pos -> trail.add(new net.minecraft.nbt.IntArrayTag(new int[]{pos.getX(), pos.getY(), pos.getZ()})));
      t.put("trail_blocks", trail);
      net.minecraft.nbt.CompoundTag texts = new net.minecraft.nbt.CompoundTag();
      this.texts.forEach(texts::putString);
      t.put("texts", texts);
      net.minecraft.nbt.CompoundTag stash = new net.minecraft.nbt.CompoundTag();
      this.deathStash.forEach((k, v) -> {
         net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
         v.forEach(id -> l.add(net.minecraft.nbt.StringTag.valueOf(id)));
         stash.put(k.toString(), l);
      });
      t.put("death_stash", stash);
      net.minecraft.nbt.CompoundTag pending = new net.minecraft.nbt.CompoundTag();
      this.pendingReturn.forEach((k, v) -> {
         net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
         v.forEach(id -> l.add(net.minecraft.nbt.StringTag.valueOf(id)));
         pending.put(k.toString(), l);
      });
      t.put("pending_return", pending);
      return t;
   }

   /**
    * Returns null for null, empty or malformed text instead of throwing, so every load path can
    * treat a bad UUID as absent.
    */
   static UUID uuid(String s) {
      try { return s == null || s.isEmpty() ? null : UUID.fromString(s); }
      catch (IllegalArgumentException e) { return null; }
   }

   /** Clear the full campaign in place. */
   public void reset() {
      // Clears in place, so the instance held by data storage and by callers of get stays the same
      // object.
      this.state = StoryState.NONE;
      this.startTick = 0L;
      this.stateTick = 0L;
      this.participants.clear();
      this.creature = this.dog = this.favorite = this.prologueTarget = null;
      this.hungryAt = 0L;
      this.ignoredMeals = 0;
      this.moltAt = 0L;
      this.trap = null;
      this.trapMolts = 0;
      this.timers.clear();
      this.flags.clear();
      this.places.clear();
      this.refs.clear();
      this.texts.clear();
      this.deathStash.clear();
      this.pendingReturn.clear();
      this.setDirty();
   }
}
