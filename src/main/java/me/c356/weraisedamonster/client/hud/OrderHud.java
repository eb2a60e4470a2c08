package me.c356.weraisedamonster.client.hud;

import me.c356.weraisedamonster.network.ModPayloads;
import me.c356.weraisedamonster.story.ModSounds;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * The order for the player: a big scribbled word near the top of the screen,
 * with a countdown bar beneath it, an optional clue line, and a heartbeat in
 * the last seconds. Orders addressed to someone else show as a watching
 * subtitle instead. After the order ends, the result word is scribbled briefly.
 */
public final class OrderHud {
    private OrderHud() {}

    /** Upper bound on the order word's scale. */
    static final float SCALE = 4f;
    /** The heartbeat begins once this many seconds remain. */
    static final float HEART_SECONDS = 10f;
    /** The result scribble lingers about 2 seconds… */
    static final float RESULT_SECONDS = 2f;
    /** …with its last half leaving gently. */
    static final float FADE = 0.5f;
    /** The scribbled clue under the word arrives with the order and stays about 5 seconds. */
    static final float HINT_SECONDS = 5f;

    /** Letters whose rotation is halved in the scribble; everything else leans fully. */
    static final String DIAGONAL = "ХКЖУЛЯИЙМXKYWVMNZАA\u0424";

    // The player's own order.
    private static String kind = "";          // empty = no order shown
    private static long untilTick;            // gametime tick the order expires
    private static boolean anchored = true;   // untilTick was computed against a live level
    private static float pendingTicks;        // remaining ticks the payload carried
    private static float totalTicks;          // the order's whole window, for the bar
    private static boolean paused;            // the bar stops, the word dims
    private static boolean noTimer;           // a quiet order: no bar, no heartbeat
    private static float pausedLeftTicks;     // ticks left as sent, shown while paused
    private static long deadline;             // absolute gametime deadline from the server
    private static long shownAt;              // nanoTime the word appeared
    private static long lastBeat = -1;        // nanoTime of the last heartbeat stroke
    private static long resultAt = -1;        // nanoTime the result word appeared (-1 = none)
    private static boolean resultGood;
    private static String resultRole = "mama";
    /** The order word currently shown. */
    public static volatile String shownWord = "";
    /** Heartbeats played this lifetime. */
    public static volatile int beats = 0;
    /** The result word last shown. */
    public static volatile String lastResult = "";
    /** Orders shown this lifetime. */
    public static volatile int shownCount = 0;
    /** Stings received this lifetime. */
    public static volatile int stings = 0;
    /** The shown clue, translated. */
    public static volatile String shownHint = "";
    /** The clue key under the word. */
    private static String hint = "";
    private static long hintAt;

    public static void register() {
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("weraisedamonster", "order_hud"),
                OrderHud::draw);
    }

    /** The current game tick, or 0 without a level. */
    static long gameTick() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0L : mc.level.getGameTime();
    }

    // ==== ORDER PAYLOAD ====
    public static void accept(ModPayloads.Order p) {
        // Only the order word is cleared; the clue and any shown result are left as they are.
        if (p.kind().isEmpty()) {
            kind = "";            // an empty kind clears the order
            shownWord = "";
            return;
        }
        Component word = Component.translatable("weraisedamonster.order." + p.kind());
        // Leaves this player's order state untouched and only shows a 4.5 s subtitle.
        if (!p.forMe()) {
            // Someone else's order: the payload names the addressee, so the
            // HUD does the formatting (order.watching).
            StoryHud.subtitle(
                    Component.translatable("weraisedamonster.order.watching",
                            p.addresseeName(), word),
                    4.5f, false, false);
            return;
        }
        // Flag bit 1 is the sting. Resending the same kind without it re-times the order but keeps
        // the entrance pop, heartbeat state and count.
        boolean fresh = !kind.equals(p.kind()) || (p.flags() & 1) != 0;
        kind = p.kind();
        String newHint = p.hint() == null ? "" : p.hint();
        // Restarts the clue's 5 s only for a fresh order or a changed clue, so a resend does not
        // relight a faded clue.
        if (fresh || !newHint.equals(hint)) hintAt = System.nanoTime();
        hint = newHint;
        shownHint = hint.isEmpty() ? "" : Component.translatable("weraisedamonster.order.hint." + hint).getString();
        // Never less than ten ticks left.
        float leftTicks = Math.max(10f, p.seconds() * 20f);
        // The bar fills against the order's whole window, not what is left.
        totalTicks = Math.max(leftTicks, p.total() * 20f);
        // Without a client level the anchor is deferred to the first clientTick;
        // gameTick here would read 0.
        anchored = Minecraft.getInstance().level != null;
        pendingTicks = leftTicks;
        // The server's absolute deadline is used when it agrees with the local estimate.
        deadline = p.deadline();
        // Without a level this reads tick 0, and clientTick recomputes it once a level exists.
        untilTick = anchor(gameTick(), leftTicks, deadline);
        if (anchored) lastSeenTick = gameTick();
        // Flag bits: 1 sting, 2 paused, 4 no timer.
        paused = (p.flags() & 2) != 0;
        noTimer = (p.flags() & 4) != 0;
        // While paused, left() shows this value unchanged.
        pausedLeftTicks = leftTicks;
        resultAt = -1;        // a new order clears any shown result
        shownWord = word.getString();
        if (fresh) {                              // a fresh order gets the entrance pop
            shownAt = System.nanoTime();
            lastBeat = -1;
            shownCount++;
        }
        // The sting sound plays at pitch 0.9 for every payload with bit 1, fresh or not.
        if ((p.flags() & 1) != 0) {               // a sting must be noticed
            stings++;
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(ModSounds.STING, 1.0f, 0.9f));
        }
    }

    /** Ends the order and shows the good or bad result word for the role. */
    public static void acceptResult(ModPayloads.OrderResult p) {
        kind = "";
        shownWord = "";
        resultAt = System.nanoTime();
        resultGood = p.good();
        // Any role key other than "papa" shows the "mama" wording.
        resultRole = "papa".equals(p.roleKey()) ? "papa" : "mama";
        lastResult = resultText().getString();
    }

    /** Clears all order, clue and result state. */
    public static void reset() {
        // Counters are kept. The timing fields are overwritten by the next accept.
        kind = "";
        shownWord = "";
        hint = "";
        shownHint = "";
        resultAt = -1;
        lastBeat = -1;
        paused = false;
    }

    // The anchor rule: the server's deadline is taken when it agrees with the
    // locally computed one within 100 ticks; otherwise the local value is used.
    static long anchor(long now, float leftTicks, long serverDeadline) {
        // For example, with now=1000 and leftTicks=200, rel=1200. A server value of 1250 is taken,
        // 1400 falls back to 1200, and 0 always falls back.
        long rel = now + Math.round(leftTicks);
        return serverDeadline > 0 && Math.abs(serverDeadline - rel) <= 100 ? serverDeadline : rel;
    }

    static float left() {
        // Priority is the paused snapshot, then the unanchored pending ticks, then the live
        // countdown; negatives clamp to 0.
        float ticks = paused ? pausedLeftTicks
                : (!anchored ? pendingTicks : (untilTick - gameTick()));
        return Math.max(0f, ticks / 20f);
    }

    /** The current order kind, empty when none. */
    public static String kind() { return kind; }

    /** Whether an order word is shown. */
    public static boolean active() { return !kind.isEmpty(); }

    /** Whether the clue is still lit. */
    public static boolean hintVisible() { return !kind.isEmpty() && !hint.isEmpty() && hintAlpha(System.nanoTime()) > 0; }

    /** The clue's alpha 0..1: full for 5s, fading over 0.5s. */
    static float hintAlpha(long now) {
        // For example, 5.25 s after the clue lit, alpha is 0.5; from 5.5 s on it is 0.
        float t = (now - hintAt) / 1_000_000_000f;
        return Mth.clamp((HINT_SECONDS + 0.5f - t) / 0.5f, 0f, 1f);
    }

    public static boolean noTimer() { return noTimer; }

    public static boolean paused() { return paused; }

    public static float secondsLeft() { return left(); }

    private static long lastSeenTick = -1;
    static final long TIME_SYNC_JUMP = 100; // ticks — a time jump, not lag

    public static void clientTick(Minecraft mc) {
        long t = gameTick();
        if (mc.level != null && !anchored) {
            // Deferred anchor: the pending ticks meet the real tick here.
            untilTick = anchor(t, pendingTicks, deadline);
            anchored = true;
        }
        // A time jump contradicts the countdown: adopt the server deadline or
        // shift by the jump.
        if (mc.level != null && lastSeenTick >= 0) {
            // A gap over 100 ticks either way, for example a world time change, adopts the server
            // deadline. Without one, the deadline moves by the jump so the time left is unchanged.
            long d = t - lastSeenTick;
            if (d > TIME_SYNC_JUMP || d < -TIME_SYNC_JUMP) {
                untilTick = deadline > 0 ? deadline : untilTick + d;
            }
        }
        // -1 without a level, so the first tick of the next level is not compared against the old
        // one.
        lastSeenTick = mc.level == null ? -1 : t;
        // The grace reset below also waits while paused, untimed or with the game paused.
        if (kind.isEmpty() || paused || noTimer || mc.isPaused() || mc.level == null) return;
        float left = left();
        if (left <= 0) {
            // Timed out: give a little grace before forgetting. Past 3s over
            // with still no payload, forget.
            if (gameTick() - untilTick > 60) reset();
            return;
        }
        if (left > HEART_SECONDS) return;     // no heartbeat yet in the calm early window
        // The interval shrinks from one second toward 0.55s as left nears 0.
        float interval = Mth.lerp(left / HEART_SECONDS, 0.55f, 1.0f);
        long now = System.nanoTime();
        // lastBeat < 0 makes the first stroke sound as soon as the 10 s window opens.
        if (lastBeat < 0 || (now - lastBeat) / 1e9f >= interval) {
            lastBeat = now;
            beats++;
            mc.getSoundManager().play(SimpleSoundInstance.forUI(ModSounds.HEARTBEAT, 1.0f, 1.0f));
        }
    }

    /** The result word, per result and role. */
    static Component resultText() {
        return Component.translatable("weraisedamonster.order." + (resultGood ? "good." : "bad.") + resultRole);
    }

    private static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
        Font font = Minecraft.getInstance().font;
        long now = System.nanoTime();
        int w = g.guiWidth(), h = g.guiHeight();
        float cy = h * 0.28f;

        if (!kind.isEmpty()) {
            float t = (now - shownAt) / 1e9f;
            float left = left();
            // The pop is 1.25x on appearance and falls linearly to 1 over 0.25 s.
            float pop = 1f + 0.25f * Math.max(0f, 1f - t / 0.25f);        // entrance pop
            // 1 at each stroke, decaying to 0 within 0.22 s.
            float beat = lastBeat < 0 ? 0f : Math.max(0f, 1f - (now - lastBeat) / 1e9f / 0.22f);
            // Fades in over 0.15 s; a paused order is dimmed to 60%.
            float alpha = Math.min(1f, t / 0.15f) * (paused ? 0.6f : 1f);
            boolean heart = !paused && !noTimer && left <= HEART_SECONDS;
            // The word's ink is tinted while the heartbeat runs.
            int ink = heart
                    ? ARGB.color((int) (alpha * 255), 236, 214, 210)
                    : ARGB.color((int) (alpha * 255), 240, 232, 226);
            Component word = Component.translatable("weraisedamonster.order." + kind);
            String str = word.getString();
            float base = fit(font, str, w);
            // Whatever the pop and beat, the word never exceeds 98% of the screen width.
            float scale = Math.min(base * pop * (1f + 0.06f * beat),
                    w * 0.98f / Math.max(1, font.width(str)));                // the beat swells it a touch
            float bottom = scribble(g, font, str, w / 2f, cy, scale, t, ink, 1f);
            // The bar: how much of the whole order window remains.
            int barW = Math.min(Math.round(font.width(str) * base), 220);
            int bx = Math.round(w / 2f - barW / 2f), by = Math.round(bottom + 8);
            // For example, 5 s left (100 ticks) of a 400-tick window gives 0.25. The fill is
            // centred and shrinks from both ends.
            float frac = noTimer || totalTicks <= 0 ? 0 : Mth.clamp(left * 20f / totalTicks, 0f, 1f);
            int fill = Math.round(barW * frac);
            int track = ARGB.color((int) (alpha * 40), 255, 255, 255);
            int bar = heart ? ARGB.color((int) (alpha * 230), 200, 24 + (int) (60 * beat), 24)
                    : ARGB.color((int) (alpha * 210), 240, 232, 226);        // white, or red while the heart beats
            if (!noTimer) {
                g.fill(bx, by, bx + barW, by + 1, track);
                g.fill(Math.round(w / 2f - fill / 2f), by, Math.round(w / 2f + fill / 2f), by + 1, bar);
            }
            // The clue, faint and small, under the bar.
            int hintInk = (int) (alpha * hintAlpha(now) * 215);
            // Skips the draw once the clue is all but invisible.
            if (!hint.isEmpty() && hintInk > 4) {
                Component hc = Component.translatable("weraisedamonster.order.hint." + hint);
                int tw = Math.max(1, font.width(hc));
                float hs = Math.min(1f, w * 0.9f / tw);
                g.pose().pushMatrix();
                g.pose().translate(w / 2f - tw * hs / 2f, by + 6);
                g.pose().scale(hs, hs);
                g.text(font, hc, 0, 0, ARGB.color(hintInk, 214, 208, 200), true);
                g.pose().popMatrix();
            }
        }

        if (resultAt >= 0) {
            float t = (now - resultAt) / 1e9f;
            // Expires after 2.5 s. Returning here is safe because the order word was already drawn
            // above.
            if (t > RESULT_SECONDS + FADE) { resultAt = -1; return; }
            // For example, at t=2.25 s the fade-out factor is 0.5.
            float alpha = Math.min(1f, t / 0.15f) * Math.min(1f, ((RESULT_SECONDS + FADE) - t) / FADE);
            int ink = resultGood ? ARGB.color((int) (alpha * 255), 245, 236, 214)
                    : ARGB.color((int) (alpha * 255), 196, 22, 18);
            String text = resultText().getString();
            float scale = fit(font, text, w)
                    * (resultGood ? 1f : (1f + 0.04f * (float) Math.sin(t * 40)));   // the bad result jolts
            scribble(g, font, text, w / 2f, cy, scale, t, ink, resultGood ? 1f : 1.8f);
        }
    }

    /** Largest scale that keeps {@code text} inside 80% of the screen. */
    static float fit(Font font, String text, int guiWidth) {
        int tw = Math.max(1, font.width(text));
        // For example, with a 320 px GUI and a 40 px word, 6.4 is capped at 4.
        return Math.min(SCALE, guiWidth * 0.8f / tw);
    }

    /**
     * The scribble: each letter shifted, scaled and rotated by deterministic
     * per-letter jitter (seeded by the index — stable across frames, different
     * per letter) plus a slow sway, drawn over a dark shadow and a half-alpha
     * ghost. {@code shake} scales the sway.
     * Returns the scribble's bottom edge in screen pixels (the bar's anchor).
     */
    static float scribble(GuiGraphicsExtractor g, Font font, String str,
                          float cx, float cy, float scale, float t, int ink, float shake) {
        float width = 0;
        float[] adv = new float[str.length()];
        for (int i = 0; i < str.length(); i++) {
            // Each letter's advance is jittered by up to ±0.6 native px. It is stored so the
            // centring width and the placement use the same numbers.
            adv[i] = font.width(String.valueOf(str.charAt(i))) + jitter(i, 3) * 0.6f;
            width += adv[i];
        }
        float x = cx - width * scale / 2f;
        int a = ARGB.alpha(ink);
        int ghost = ARGB.color(a / 2, ARGB.red(ink), ARGB.green(ink), ARGB.blue(ink));
        int shadow = ARGB.color(a * 3 / 4, 30, 22, 26);
        // Divided by the scale so the shadow lands 1 screen px away after scaling.
        float px = 1f / scale;                     // shadow offsets ~1px at NATIVE scale
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            String ch = String.valueOf(c);
            // Upper-cased so lowercase letters match DIAGONAL too.
            float tilt = DIAGONAL.indexOf(Character.toUpperCase(c)) >= 0 ? 0.5f : 1f;
            float dy = (jitter(i, 1) * 1.6f + (float) Math.sin(t * 6 + i * 0.7) * 0.9f * shake)
                    * scale / 4 * 1.6f;
            float rot = (jitter(i, 2) * 0.13f + (float) Math.sin(t * 2.3 + i * 1.3) * 0.03f * shake) * tilt;
            // Stretches each letter vertically by up to ±8%.
            float sy = scale * (1f + jitter(i, 4) * 0.08f);
            g.pose().pushMatrix();
            g.pose().translate(x + adv[i] * scale / 2f, cy + dy);
            g.pose().rotate(rot);
            g.pose().scale(scale, sy);
            float hw = font.width(ch) / 2f;
            g.pose().pushMatrix();                  // shadow, down-right, native px
            g.pose().translate(px, px);
            // -4 puts the glyph's middle near the pivot row.
            g.text(font, ch, Math.round(-hw), -4, shadow, false);
            g.pose().popMatrix();
            g.pose().pushMatrix();                  // half-alpha ghost, slightly offset
            g.pose().translate(0.3f, 0.25f);
            g.text(font, ch, Math.round(-hw), -4, ghost, false);
            g.pose().popMatrix();
            g.text(font, ch, Math.round(-hw), -4, ink, false);
            g.pose().popMatrix();
            x += adv[i] * scale;
        }
        // The bottom edge is taken as 5 native px below the pivot, scaled.
        return cy + 5 * scale;
    }

    /** Deterministic pseudo-random in [-1,1] from (letter index, channel):
     *  an integer hash, no Math.random — the jitter must be the SAME next frame. */
    static float jitter(int i, int k) {
        // The same (i, k) always gives the same value. Changing these constants changes every
        // letter's look.
        int h = i * 73856093 ^ k * 19349663 ^ 0x5BD1E995;
        h ^= h >>> 13; h *= 0x5BD1E995; h ^= h >>> 15;
        // Maps the low 16 bits linearly onto [-1, 1].
        return ((h & 0xFFFF) / 65535f) * 2f - 1f;
    }

}
