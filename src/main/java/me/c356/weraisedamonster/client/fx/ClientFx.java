/*
 * Client-side screen effects driven by server payloads, all kept in static fields. Times are
 * System.nanoTime stamps, and -1 means inactive. accept() and the other accept methods only record
 * start times, lengths and targets. The two HUD layers from register(), clientTick(), and the tint
 * and shake queries compute the current strength from those stamps each time they are called.
 * Finished effects clear their own stamps when next read.
 */
package me.c356.weraisedamonster.client.fx;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.network.ModPayloads;
import me.c356.weraisedamonster.story.ModSounds;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector4f;

public final class ClientFx {

    private static long blackStart = -1;
    private static float blackSeconds;
    private static float blackFadeIn = 0.15f;
    /**
     * Absolute nanoTime end, not a start. Values of 0 or below mean no silence.
     */
    private static long silenceUntil = -1;
    private static long shakeStart = -1;
    private static long flashStart = -1;
    private static float flashSeconds = 0.8f;
    private static float flashStrength = 1f;
    private static float shakeSeconds;
    private static float shakeStrength;
    /**
     * Entity id the camera turns toward, or -1 for none.
     */
    private static int lockEntity = -1;
    private static long lockUntil = -1;
    /**
     * RGB only. The sky strength lives separately in skyFrom and skyTo.
     */
    private static int skyRgb;
    private static float skyFrom;
    private static float skyTo;
    private static long skyStart = -1;
    private static float skySeconds;

    private ClientFx() {
    }

    static final float ZENITH = 0.32f;
    static final float HORIZON = 0.85f;

    public static void register() {
        // addFirst puts the sky wash beneath every other HUD element, and addLast puts flash and
        // blackout on top of them.
        HudElementRegistry.addFirst(Identifier.fromNamespaceAndPath("weraisedamonster", "sky_under"),
                (g, t) -> drawUnderHud(g));
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("weraisedamonster", "screen_over"),
                (g, t) -> drawOverHud(g));
    }

    public static void accept(final ModPayloads.ScreenFx e) {
        final long now = System.nanoTime();
        switch (e.kind()) {
            case "blackout" -> {
                blackStart = now;
                blackSeconds = e.seconds();
                blackFadeIn = 0.15f;
            }
            case "blackout_slow" -> {
                blackStart = now;
                // Strength is the fade-in time (at least 0.15 s), and blackSeconds counts from the
                // start including it. For example, strength 2 and seconds 3 give full black from 2
                // s, fade-out from 5 s, and clear at 5.6 s.
                blackFadeIn = Math.max(0.15f, e.strength());
                blackSeconds = blackFadeIn + e.seconds();
            }
            case "blackout_clear" -> {
                if (blackStart >= 0) {
                    final float t = (now - blackStart) / 1e9f;
                    final float a = Math.min(1f, t / blackFadeIn);
                    // Moves the end so the 0.6 s fade-out starts at the current alpha. At t =
                    // 0.075 with fade-in 0.15, a = 0.5 and blackSeconds = -0.225, so drawOverHud
                    // gives 1 - 0.3 / 0.6 = 0.5 now and fades from there.
                    blackSeconds = t - (1f - a) * 0.6f;
                }
            }
            case "eaten_mama", "eaten_papa" -> {
                blackStart = now;
                blackSeconds = 60f;
                blackFadeIn = 0.15f;
                // A long blackout covers the moment until EatenScreen takes over. The role passed
                // is "mama" or "papa".
                EatenScreen.expect(e.kind().substring("eaten_".length()));
            }
            case "jaws" -> BeakFx.start(e.seconds());
            case "jaws_clear" -> BeakFx.release();
            case "flash" -> {
                flashStart = now;
                flashSeconds = Math.max(0.2f, e.seconds());
                flashStrength = Math.max(0f, Math.min(1f, e.strength()));
            }
            case "silence" -> silenceUntil = now + (long) (e.seconds() * 1e9);
            case "shake" -> {
                shakeStart = now;
                shakeSeconds = e.seconds();
                shakeStrength = e.strength();
            }
            default -> WeRaisedAMonsterMod.LOGGER.warn("Unknown screen effect {}", e.kind());
        }
    }

    public static void acceptLock(final ModPayloads.CameraLock p) {
        // Zero or negative seconds clear the lock. lockUntil is still written but is ignored while
        // lockEntity is -1.
        lockEntity = p.seconds() > 0f ? p.entityId() : -1;
        lockUntil = System.nanoTime() + (long) (p.seconds() * 1e9);
    }

    public static void acceptBirds(final ModPayloads.Ambience p) {
        if (!p.birds()) {
            Minecraft.getInstance().getSoundManager().stop(ModSounds.BIRDS.location(), null);
        }
    }

    public static void acceptSky(final ModPayloads.SkyTint p) {
        final long now = System.nanoTime();
        // Starts the new transition from the strength shown right now, so a change mid-fade has no
        // jump.
        skyFrom = skyAlpha(now);
        // An argb of 0 keeps the previous colour and fades its strength to 0.
        if (p.argb() != 0) {
            skyRgb = p.argb() & 0xFFFFFF;
        }
        // The top byte, shifted unsigned, is the target strength as 0..1.
        skyTo = (p.argb() >>> 24) / 255f;
        skySeconds = Math.max(0f, p.seconds());
        skyStart = now;
    }

    static float skyAlpha(final long now) {
        if (skyStart < 0) {
            return 0f;
        }
        // Linear from skyFrom to skyTo. A length of 0 or less jumps straight to skyTo.
        final float k = skySeconds <= 0f
                ? 1f
                : Math.min(1f, ((now - skyStart) / 1e9f) / skySeconds);
        return skyFrom + (skyTo - skyFrom) * k;
    }

    public static boolean cameraLocked() {
        return lockEntity >= 0 && System.nanoTime() < lockUntil;
    }

    public static void reset() {
        blackStart = -1;
        BeakFx.reset();
        silenceUntil = -1;
        shakeStart = -1;
        flashStart = -1;
        lockEntity = -1;
        skyStart = -1;
    }

    public static void clientTick(final Minecraft mc) {
        // Stops the music, ambient and weather sources again on every tick while active, so sounds
        // started in between are cut as well.
        if (silenceUntil > 0) {
            if (System.nanoTime() < silenceUntil) {
                for (final SoundSource src : new SoundSource[]{
                        SoundSource.MUSIC, SoundSource.AMBIENT, SoundSource.WEATHER}) {
                    mc.getSoundManager().stop(null, src);
                }
            } else {
                silenceUntil = -1;
            }
        }
    }

    public static void frame(final Minecraft mc) {
        if (!cameraLocked() || mc.player == null || mc.level == null) {
            return;
        }
        // The entity may not be loaded on this client, and then the camera stays free.
        final Entity e = mc.level.getEntity(lockEntity);
        if (e == null) {
            return;
        }
        final Vec3 eye = mc.player.getEyePosition();
        // Aims at 60% of the entity's height above its feet, measured from the player's eyes.
        final Vec3 to = e.position().add(0, e.getBbHeight() * 0.6, 0).subtract(eye);
        final float yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
        final float pitch = (float) -Math.toDegrees(Math.atan2(to.y,
                Math.sqrt(to.x * to.x + to.z * to.z)));
        final float cy = mc.player.getYRot();
        // Covers 35% of the remaining angle per call, an exponential ease whose speed depends on
        // how often this runs. wrapDegrees makes it take the short way round.
        mc.player.setYRot(cy + Mth.wrapDegrees(yaw - cy) * 0.35f);
        mc.player.setXRot(mc.player.getXRot() + (pitch - mc.player.getXRot()) * 0.35f);
    }

    public static float shakeOffset(final float seed) {
        if (shakeStart < 0) {
            return 0f;
        }
        final float t = (System.nanoTime() - shakeStart) / 1e9f;
        if (t > shakeSeconds) {
            shakeStart = -1;
            return 0f;
        }
        // Half a sine wave over the duration, so shaking rises from 0 to full strength mid-way and
        // back to 0.
        final float env = (float) Math.sin(Math.PI * Math.min(1f, t / shakeSeconds));
        // The seed shifts the phase, so different seeds give differently out-of-step shakes at the
        // same moment. The peak is 0.06 times the strength.
        return shakeStrength * env * 0.06f * (float) Math.sin(t * 37f + seed * 11.3f);
    }

    public static float skyAmount() {
        // Sky strength is scaled up and capped: the sky reaches its 0.85 cap at strength about
        // 0.39, and the fog reaches 0.80 at about 0.44.
        return Math.min(0.85f, skyNow() * 2.2f);
    }

    public static float fogAmount() {
        return Math.min(0.80f, skyNow() * 1.8f);
    }

    public static int skyRgb() {
        return skyRgb;
    }

    static float skyNow() {
        if (skyStart < 0) {
            return 0f;
        }
        final float a = skyAlpha(System.nanoTime());
        // Clears the transition only once it has fully faded with a target of 0, so a fade towards
        // a tint keeps running.
        if (a <= 0f && skyTo <= 0f) {
            skyStart = -1;
        }
        return Math.max(0f, a);
    }

    /**
     * Multiplies each RGB channel by k and drops alpha. With k at or below 1, channels stay within
     * 0..255.
     */
    static int scaled(final int rgb, final float k) {
        return Math.round(((rgb >> 16) & 0xFF) * k) << 16
                | Math.round(((rgb >> 8) & 0xFF) * k) << 8
                | Math.round((rgb & 0xFF) * k);
    }

    public static int tintSky(final int argb) {
        final float k = skyAmount();
        if (k <= 0f) {
            return argb;
        }
        final int zenith = scaled(skyRgb, ZENITH);
        final int r = Math.round(Mth.lerp(k, (argb >> 16) & 0xFF, (zenith >> 16) & 0xFF));
        final int g = Math.round(Mth.lerp(k, (argb >> 8) & 0xFF, (zenith >> 8) & 0xFF));
        final int b = Math.round(Mth.lerp(k, argb & 0xFF, zenith & 0xFF));
        // Keeps the input alpha and moves each channel part way toward the darkened tint.
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /**
     * Changes the given colour in place, with channels as 0..1 floats.
     */
    public static void tintFog(final Vector4f color) {
        final float k = fogAmount();
        if (k <= 0f) {
            return;
        }
        final int glow = scaled(skyRgb, HORIZON);
        color.x = Mth.lerp(k, color.x, ((glow >> 16) & 0xFF) / 255f);
        color.y = Mth.lerp(k, color.y, ((glow >> 8) & 0xFF) / 255f);
        color.z = Mth.lerp(k, color.z, (glow & 0xFF) / 255f);
    }

    public static void drawUnderHud(final GuiGraphicsExtractor g) {
        final float sky = skyNow();
        if (sky <= 0f) {
            return;
        }
        final int w = g.guiWidth();
        final int h = g.guiHeight();
        final int zenith = scaled(skyRgb, ZENITH);
        // The top edge is at most 40% opaque, full at strength 2.5.
        final int top = ARGB.color((int) (Math.min(1f, sky * 0.4f) * 255f),
                (zenith >> 16) & 0xFF, (zenith >> 8) & 0xFF, zenith & 0xFF);
        final int clear = ARGB.color(0, (zenith >> 16) & 0xFF, (zenith >> 8) & 0xFF,
                zenith & 0xFF);
        // Covers the top 55% of the screen, fading to transparent.
        g.fillGradient(0, 0, w, h * 11 / 20, top, clear);
    }

    public static void drawOverHud(final GuiGraphicsExtractor g) {
        final Minecraft mc = Minecraft.getInstance();
        // The camera lock is advanced from here, so it steers only while this HUD layer is drawn.
        frame(mc);
        final int w = g.guiWidth();
        final int h = g.guiHeight();
        final long now = System.nanoTime();
        if (blackStart >= 0) {
            // Only advanced during a blackout. The HUD layers are registered so the black fill
            // drawn below lands above other HUD content.
            g.nextStratum();
        }
        if (flashStart >= 0) {
            final float t = (now - flashStart) / 1e9f;
            if (t > flashSeconds) {
                flashStart = -1;
            } else {
                // Ramps in over 0.08 s and then falls linearly to the end. With 0.8 s at t = 0.44,
                // a = 1 - 0.36 / 0.72 = 0.5, giving alpha round(117.5) = 118.
                float a = t < 0.08f
                        ? t / 0.08f
                        : 1f - (t - 0.08f) / Math.max(0.01f, flashSeconds - 0.08f);
                a = Math.max(0f, Math.min(1f, a)) * flashStrength;
                final int alpha = Math.round(a * 235f);
                g.fill(0, 0, w, h, (alpha << 24) | 0xFFE8C8);
            }
        }
        if (blackStart >= 0) {
            final float t = (now - blackStart) / 1e9f;
            if (t > blackSeconds + 0.6f) {
                blackStart = -1;
            } else {
                // Holds the fade-in value, capped at 1, until blackSeconds, then fades out over
                // 0.6 s. That tail is why the end check adds 0.6.
                final float a = t < blackSeconds
                        ? Math.min(1f, t / blackFadeIn)
                        : 1f - (t - blackSeconds) / 0.6f;
                g.fill(0, 0, w, h, ARGB.color((int) (Math.max(0f, a) * 255f), 0, 0, 0));
            }
        }
    }
}
