package me.c356.weraisedamonster.story;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.network.ModPayloads;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;

/**
 * Sends player-facing effects: voice lines, subtitles, screen effects, camera locks,
 * sky tint and ambience.
 */
public final class Fx
{
    private Fx()
    {
    }

    /** Hearing range, in blocks, of a creature's voice. */
    static final double HEAR = 48.0;

    /**
     * Every payload is handed to this hook before the network send. It is volatile so a hook set
     * from another thread is seen here, and the payload still goes to the client when the hook is
     * set.
     */
    public static volatile BiConsumer<ServerPlayer, CustomPacketPayload> testSink;

    static void send(ServerPlayer p, CustomPacketPayload payload)
    {
        // Read once, so a hook cleared between the null check and the call cannot be invoked as
        // null.
        var sink = testSink;
        if (sink != null) sink.accept(p, payload);
        // A client that has not registered this payload type gets nothing, but the hook above has
        // already seen it.
        if (ServerPlayNetworking.canSend(p, payload.type())) ServerPlayNetworking.send(p, payload);
    }

    static void sendAll(Collection<ServerPlayer> ps, CustomPacketPayload payload)
    {
        for (ServerPlayer p : ps) send(p, payload);
    }

    /**
     * Ids already warned about, so each missing line is logged once, even when several threads
     * ask.
     */
    private static final Set<String> MISSING_LINES = ConcurrentHashMap.newKeySet();

    /**
     * The minimum gap, in ticks, between two voice lines from the same creature. A later line
     * waits out the gap, or is dropped when another line is already scheduled
     */
    static final int SPEECH_GAP = 30;
    public static final String SILENCED_TAG = "weraisedamonster_silenced";

    /**
     * The catalogue lookup, with one warning per missing line id.
     */
    static VoiceCatalog.Line line(String lineId)
    {
        var line = VoiceCatalog.find(lineId);
        // String.valueOf turns a null id into "null", because the concurrent key set rejects null
        // keys.
        if (line == null && MISSING_LINES.add(String.valueOf(lineId)))
            WeRaisedAMonsterMod.LOGGER.warn("Voice line '{}' is not in voice_lines.json; skipped", lineId);
        return line;
    }

    /**
     * The variant a voice line speaks in. A requested variant is used when the line has it;
     * otherwise a mama/papa line takes the addressee's variant, or "mama" with no addressee,
     * and any other line speaks with no variant.
     */
    static String variantFor(VoiceCatalog.Line line, Participant addressee, String explicit)
    {
        // A requested variant the line does not list is ignored, and the line falls back to the
        // rules below.
        if (explicit != null && !explicit.isEmpty() && line.variants().contains(explicit)) return explicit;
        if (line.mamaPapa())
            return addressee == null ? "mama" : addressee.variant();
        // An empty string means no variant.
        return "";
    }

    /** Broadcast a catalogued line from the creature. */
    public static void say(PodkidyshEntity creature, String lineId, Participant addressee)
    {
        say(creature, lineId, addressee, null, 0);
    }

    public static void say(PodkidyshEntity creature, String lineId, Participant addressee,
                           String variant, int extraFlags)
    {
        say(creature, lineId, addressee, variant, "", extraFlags);
    }

    /**
     * A substitution arg rides the line.
     *
     * <p>A line waits for the one she is still finishing instead of talking over her; a line that
     * would start while another is already scheduled is dropped
     */
    public static void say(PodkidyshEntity creature, String lineId, Participant addressee,
                           String variant, String arg, int extraFlags)
    {
        say(creature, lineId, addressee, variant, arg, extraFlags, false);
    }

    /** A line that is spoken at once, without waiting for the line she is finishing */
    public static void sayNow(PodkidyshEntity creature, String lineId, Participant addressee)
    {
        say(creature, lineId, addressee, null, "", 0, true);
    }

    static void say(PodkidyshEntity creature, String lineId, Participant addressee,
                    String variant, String arg, int extraFlags, boolean now)
    {
        var line = line(lineId);
        if (line == null)
        {
            Story.probe("voice", lineId);
            return;
        }
        var v = variantFor(line, addressee, variant);
        // Twenty ticks per second; a 2.3 second line lasts 46 ticks.
        var ticks = Math.round(line.seconds() * 20f);
        var stage = creature.stage();
        // Stage 4 and above sends the distorted flag
        var flags = extraFlags | (stage >= 4 ? 4 : 0);
        var payload = new ModPayloads.Voice(lineId, v, arg == null ? "" : arg,
                creature.getId(), creature.getX(), creature.getEyeY(), creature.getZ(),
                stage, flags, ticks);
        var tick = creature.level().getGameTime();
        // The cast makes the sum long. For example, a 40 tick line started at tick 1000 leaves her
        // free at tick 1070.
        var free = (long) creature.talkStartTick() + creature.talkTicks() + SPEECH_GAP;
        var what = lineId + (variant == null || variant.isEmpty() ? "" : " " + variant)
                + (arg == null || arg.isEmpty() ? "" : " " + arg);
        // A start tick in the future means a line is already waiting. Only one line can wait at a
        // time; sayNow and Beats.testOff skip this check.
        if (!now && !Beats.testOff && creature.talkStartTick() > tick)
        {
            Story.probe("voice_dropped", what);
            return; // another line is already scheduled
        }
        // She is still talking, or inside the gap after her last line. This line is booked for the
        // free tick and sent then, e.g. free 1070 at tick 1050 waits 20 ticks.
        if (!now && !Beats.testOff && creature.talkTicks() > 0 && free > tick)
        {
            creature.talkAt(free, ticks);
            Story.probe("voice", what + " (after " + (free - tick) + " ticks)");
            // The payload already holds her position from this moment, so a delayed line sounds
            // from where she stood when it was asked for.
            Scheduler.after(creature.level().getServer(), free - tick, () ->
            {
                // A creature that died while the line was waiting says nothing.
                if (creature.isAlive()) broadcast(creature, payload);
            });
            return;
        }
        Story.probe("voice", what);
        creature.talk(ticks);
        broadcast(creature, payload);
    }

    /**
     * Sends the line to every player in the creature's level within {@link #HEAR} blocks
     */
    static void broadcast(PodkidyshEntity creature, ModPayloads.Voice payload)
    {
        // Only valid on the server; a client-side level fails this cast.
        var level = (ServerLevel) creature.level();
        // Squared distances skip the square root; a player at exactly 48 blocks is out of range.
        for (ServerPlayer p : level.players())
            if (p.distanceToSqr(creature) < HEAR * HEAR) send(p, payload);
    }

    /** A line spoken from a fixed position, with no entity behind it */
    public static void sayAt(ServerLevel level, Vec3 pos, String lineId, Participant addressee,
                             String variant, int stage, int flags)
    {
        Story.probe("voice", lineId);
        var line = line(lineId);
        if (line == null) return;
        var v = variantFor(line, addressee, variant);
        // Entity id -1 marks a line with no speaker, and its range is 64 blocks rather than HEAR.
        var payload = new ModPayloads.Voice(lineId, v, "", -1, pos.x, pos.y, pos.z,
                stage, flags, Math.round(line.seconds() * 20f));
        // Players within 64 blocks of the position
        for (ServerPlayer p : level.players())
            if (p.position().distanceToSqr(pos) < 64.0 * 64.0) send(p, payload);
    }

    /**
     * A line heard only by {@code p}, sounding at {@code p}'s own position, sent with the
     * whisper flag
     */
    public static void whisper(ServerPlayer p, String lineId, Participant addressee,
                               String variant, int stage)
    {
        Story.probe("voice", lineId);
        var line = line(lineId);
        if (line == null) return;
        var v = variantFor(line, addressee, variant);
        // Flag 1 is the whisper flag.
        send(p, new ModPayloads.Voice(lineId, v, "", -1,
                p.getX(), p.getEyeY(), p.getZ(), stage, 1,
                Math.round(line.seconds() * 20f)));
    }

    /**
     * A line heard only by {@code listener}, sent from the creature's mouth; moves her mouth
     * for its length
     */
    public static void sayEar(PodkidyshEntity creature, String lineId, Participant addressee,
                               ServerPlayer listener)
    {
        Story.probe("voice", lineId + " ear " + listener.getGameProfile().name());
        var line = line(lineId);
        if (line == null) return;
        var v = variantFor(line, addressee, null);
        var ticks = Math.round(line.seconds() * 20f);
        // No check of the speech gap or a waiting line; this line starts her mouth at once.
        creature.talk(ticks);
        // Flags 9 is the whisper bit 1 together with bit 8.
        send(listener, new ModPayloads.Voice(lineId, v, "", creature.getId(),
                creature.getX(), creature.getEyeY(), creature.getZ(), creature.stage(), 9, ticks));
    }

    /**
     * Pulls {@code source} in along the line from {@code eye} to at most {@code reach} away;
     * a source already within reach is returned unchanged
     */
    static Vec3 toward(Vec3 eye, Vec3 source, double reach)
    {
        Vec3 to = source.subtract(eye);
        double d = to.length();
        // The 1.0e-3 floor keeps the scale below from dividing by a near-zero length.
        if (d <= reach || d < 1.0e-3) return source;
        // Eye at the origin, source 10 blocks out, reach 4: the result is 4 blocks along the same
        // line.
        return eye.add(to.scale(reach / d));
    }

    // ---- screen, posture, and presence --------------------------------------------------

    public static void subtitle(Collection<ServerPlayer> ps, String key, String arg, float seconds)
    {
        sendAll(ps, new ModPayloads.Subtitle(key, arg, seconds));
    }

    public static void screen(Collection<ServerPlayer> ps, String kind, float seconds, float strength)
    {
        sendAll(ps, new ModPayloads.ScreenFx(kind, seconds, strength));
    }

    /** Locks the player's view on an entity, on the client */
    public static void cameraLock(ServerPlayer p, int entityId, float seconds)
    {
        send(p, new ModPayloads.CameraLock(entityId, seconds));
    }

    public static void skyTint(Collection<ServerPlayer> ps, int argb, float seconds)
    {
        sendAll(ps, new ModPayloads.SkyTint(argb, seconds));
    }

    /** Hushes the ambience; switching it back on sends nothing */
    public static void birds(Collection<ServerPlayer> ps, boolean on)
    {
        // Nothing is sent to switch ambience back on, so a call with on set to true does nothing.
        if (on) return;
        sendAll(ps, new ModPayloads.Ambience(false));
    }

    /**
     * Freezes the animals near each player in the overworld and turns them to face
     * {@code lookAt}, releasing them after {@code seconds}
     */
    public static void silence(MinecraftServer server, Collection<ServerPlayer> ps, Vec3 lookAt, float seconds)
    {
        birds(ps, false);
        screen(ps, "silence", seconds, 1.0f);
        var level = server.overworld();
        var ticks = Math.round(seconds * 20f);
        for (ServerPlayer player : ps)
        {
            // Only players in the overworld freeze animals; players in other levels are skipped.
            if (player.level() != level) continue;
            // The player's box is grown 48 blocks each way. Ridden animals are left alone.
            var near = level.getEntitiesOfClass(Animal.class,
                    player.getBoundingBox().inflate(48.0), animal -> !animal.isVehicle());
            for (var animal : near)
            {
                // Animals already without AI are skipped. An animal near two players is frozen and
                // released only once. An animal switched off for some other reason is never
                // tagged, and so never switched back on.
                if (animal.isNoAi()) continue;
                animal.setNoAi(true);
                animal.addTag(SILENCED_TAG);
                // Yaw and pitch set directly, since the AI is off; pitch is clamped to 60 degrees
                animal.getLookControl().setLookAt(lookAt);
                var yaw = (float) Story.yawTo(animal.getX(), animal.getZ(), lookAt.x, lookAt.z);
                var dy = lookAt.y - animal.getEyeY();
                var flat = Math.hypot(lookAt.x - animal.getX(), lookAt.z - animal.getZ());
                animal.setYRot(yaw); animal.setYBodyRot(yaw); animal.setYHeadRot(yaw);
                // Minecraft pitch is negative when looking up, hence the minus sign. A target 10
                // blocks up and 10 blocks away gives -45 degrees.
                animal.setXRot((float) Math.max(-60.0, Math.min(60.0, -Math.toDegrees(Math.atan2(dy, flat)))));
                Scheduler.after(server, ticks, () ->
                {
                    // removeTag is false if endSilence has already released the animal, so a late
                    // timer does not touch it again.
                    if (animal.removeTag(SILENCED_TAG)) animal.setNoAi(false);
                });
            }
        }
    }

    /**
     * Releases at once every mob {@link #silence} froze that is still tagged
     */
    public static void endSilence(MinecraftServer server)
    {
        // Covers every level and every mob, not only the overworld animals that silence froze.
        for (var level : server.getAllLevels())
            for (var mob : level.getEntities(EntityTypeTest.forClass(Mob.class),
                    m -> m.entityTags().contains(SILENCED_TAG)))
            {
                mob.removeTag(SILENCED_TAG);
                mob.setNoAi(false);
            }
    }

    public static List<ServerPlayer> all(MinecraftServer server)
    {
        return server.getPlayerList().getPlayers();
    }
}
