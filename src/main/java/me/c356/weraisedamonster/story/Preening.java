package me.c356.weraisedamonster.story;

import java.util.Locale;

import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Grooming in S3: the monster asks a parent to brush it. Only a player holding a brush, close by
 * and aiming at its chest counts; a few seconds of brushing finish the order.
 */
public final class Preening {
    private Preening() {}

    /**
     * Session keys. BRUSH_TICKS is a counter rather than a time, so Presence.NON_TIME lists it and
     * a pause does not shift it.
     */
    static final String AT = "s3_groom_at", BRUSH_TICKS = "s3_groom_ticks",
            GROOMER = "s3_groomer", DONE = "s3_groom_done";

    /** Length of the grooming order, in seconds. */
    static final int GROOM_SECONDS = 60;
    /** Seconds of brushing that finish the grooming. */
    static final int BRUSH_SECONDS = 5;
    /** Reach of the brush in blocks, on top of half the monster's width. */
    static final double REACH = 3.0;
    /** Largest angle between a player's look and the monster's chest that still counts as brushing. */
    static final double AIM_DEGREES = 25.0;

    /** Set to issue the grooming order without waiting for the beat. */
    static final String FORCE = "s3_groom_force";

    /** Forces the grooming to start on the next check, if it has not happened yet in S3. */
    static boolean now(StorySession s, long worldTime) {
        // Returns false once grooming is done or outside S3. Otherwise the timer is set to now so
        // the next check finds it due at once.
        if (s.has(DONE) || s.state != StoryState.S3) return false;
        s.once(FORCE); s.setTimer(AT, worldTime); return true;
    }

    static void schedule(StorySession s, long worldTime, long after) { s.setTimer(AT, worldTime + after); }

    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // Runs once per second, and never again after DONE is set.
        if (now % 20 != 0 || c == null || s.has(DONE)) return;
        if (Orders.active(s, Orders.Kind.GROOM)) { brushing(server, s, now, c); OrderHints.groomBrush(server, s, now, c); return; }
        OrderHints.groomEnded(s);
        // An order that was issued and is no longer active ran out without being finished.
        if (s.has(GROOMER) || s.timer(BRUSH_TICKS) >= 0) { end(s, now, "missed"); return; }
        if (!s.due(AT, now) || Orders.current(s) != null || c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)) return;
        if (!s.has(FORCE) && !Beats.ready(server, s, now, Beat.GROOM)) return;
        // A forced order gets the full length; otherwise it is trimmed to what the day has left.
        long ticks = s.has(FORCE) ? MonsterConfig.ticks(GROOM_SECONDS)
                : S3Day.orderTicks(server, s, now, MonsterConfig.ticks(GROOM_SECONDS), 45);
        // A non-positive length means the day has no room left, and the grooming is closed as
        // skipped.
        if (ticks <= 0) { end(s, now, "skipped"); return; }   // no time left for it
        ServerPlayer to = Orders.issueTicks(server, s, Orders.Kind.GROOM, null, ticks, now, s.has(FORCE));
        if (to == null) { s.setTimer(AT, now + 40); return; }   // nobody to ask yet: retry shortly
        s.flags.remove(FORCE);
        S3Day.issued(s, ticks, MonsterConfig.ticks(GROOM_SECONDS));
        Beats.began(s, Beat.GROOM, now);
        // Zero marks the order as issued. Brushing adds to it from here.
        s.setTimer(BRUSH_TICKS, 0);
        s.once(GROOMER); c.getLookControl().setLookAt(to, 30, 30);
        Fx.say(c, "s3_groom", s.participant(to.getUUID()));
        Story.probe("groom_ask", to.getGameProfile().name());
    }

    static void brushing(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        ServerPlayer groomer = null;
        Vec3 chest = c.position().add(0, c.getBbHeight() * 0.6, 0);
        for (ServerPlayer p : Story.online(server, s)) {
            if (p.level() != c.level() || !p.getMainHandItem().is(Items.BRUSH)) continue;
            // For a monster 2 blocks wide, the reach is 3 + 1 = 4 blocks.
            if (p.distanceTo(c) > REACH + c.getBbWidth() * 0.5) continue;
            Vec3 to = chest.subtract(p.getEyePosition()).normalize();
            // The dot product of unit vectors can drift past ±1 through rounding, and acos would
            // then return NaN.
            double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.dot(p.getLookAngle())))));
            if (angle <= AIM_DEGREES) { groomer = p; break; }
        }
        if (groomer == null) return;   // nobody brushing this second: nothing is added
        ServerLevel level = (ServerLevel) c.level();
        // Each second with a groomer adds 20 ticks. Seconds without one add nothing and reset
        // nothing, so brushing may be spread out.
        long ticks = Math.max(0, s.timer(BRUSH_TICKS)) + 20;
        s.setTimer(BRUSH_TICKS, ticks);
        s.ref(GROOMER, groomer.getUUID());
        c.getLookControl().setLookAt(groomer, 30, 30);
        if (Care.idle(c, now)) Care.play(c, "nuzzle", false);
        // Feathers coming off her while she is brushed.
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, Items.FEATHER), true, true,
                chest.x, chest.y, chest.z, 14, 0.35, 0.4, 0.35, 0.05);
        ModSounds.at(level, chest, ModSounds.FEATHERS, 0.8f, 1.2f);
        // Patches grow with the brushing, up to 3 when it is finished.
        int level3 = (int) Math.min(3, Math.round(3.0 * ticks / (BRUSH_SECONDS * 20.0)));
        if (level3 > c.patches()) {
            c.setPatches(level3, c.patchRgb());
            c.setPatchOwner(groomer.getGameProfile().name());
            Story.probe("groom_patches", level3 + " by=" + groomer.getGameProfile().name());
        }
        // A trill every other second of brushing.
        if (ticks / 20 % 2 == 1) {
            ModSounds.at(level, Care.mouth(c), ModSounds.TRILL, 0.7f, 0.55f);
            if (ticks == 20) Fx.say(c, "s3_purr", s.participant(groomer.getUUID()));
        }
        // A feather is left in front of the groomer after two seconds.
        if (ticks == 40) {
            // The look is flattened but not normalised, so a steep look puts the feather nearer
            // than 0.6 blocks.
            Vec3 at = groomer.position().add(groomer.getLookAngle().multiply(1, 0, 1).scale(0.6)).add(0, 0.3, 0);
            Story.dropStoryItem(level, at, new ItemStack(Items.FEATHER), Vec3.ZERO);
        }
        Story.probe("groom_brush", String.format(Locale.ROOT, "%s %d s", groomer.getGameProfile().name(), ticks / 20));
        if (ticks >= BRUSH_SECONDS * 20) {
            Orders.done(server, s, Orders.Kind.GROOM, now);
            Story.probe("groom_done", groomer.getGameProfile().name() + " patches=" + c.patches());
            end(s, now, "done");
        }
    }

    static void end(StorySession s, long now, String why) {
        // Every outcome, whether done, missed or skipped, ends grooming for good and schedules the
        // cow watch after the same gap.
        s.once(DONE); s.clearTimer(BRUSH_TICKS);
        CowWatch.schedule(s, now, S3Day.gapTicks());
        Story.probe("groom_end", why);
    }

    /** Whether the grooming order is currently open. */
    static boolean grooming(StorySession s) { return Orders.active(s, Orders.Kind.GROOM); }
}
