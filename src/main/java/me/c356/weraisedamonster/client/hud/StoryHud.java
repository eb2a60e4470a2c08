package me.c356.weraisedamonster.client.hud;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import me.c356.weraisedamonster.network.ModPayloads;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

/**
 * On-screen subtitles: stacked centre-screen lines with a soft dark backdrop
 * that fade in, hold, then fade out. At most four stack on screen, the oldest
 * dropping off first.
 */
public final class StoryHud {
    private StoryHud() {}

    /** A queued subtitle: its text, when it began (nanoTime), how long it
     *  holds, whether its letters wobble, and whether it is a whisper. */
    record Sub(Component text, long start, float seconds, boolean wobble, boolean whisper) {}

    private static final List<Sub> SUBS = new ArrayList<>();      // stacking subtitles

    public static void register() {
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("weraisedamonster", "story_hud"),
                StoryHud::draw);
    }

    /** The last subtitle text shown. */
    public static volatile String lastShown = "";

    /** Show (or re-show) a subtitle line with the given hold time; a line with
     *  the same text is replaced and re-timed from now. */
    public static void subtitle(Component text, float seconds, boolean wobble, boolean whisper) {
        String str = text.getString();
        // Matches on rendered text, so the same words with other flags or hold time still replace
        // the old line.
        SUBS.removeIf(s -> s.text().getString().equals(str));
        SUBS.add(new Sub(text, System.nanoTime(), seconds, wobble, whisper));
        shownCount++;
        lastShown = text.getString();
        while (SUBS.size() > 4) SUBS.removeFirst();
    }

    /** Subtitles shown this lifetime. */
    public static volatile int shownCount = 0;

    /** Clientbound subtitle — translated here, so it follows the client language. */
    public static void acceptSubtitle(ModPayloads.Subtitle p) {
        // The key is given one argument.
        subtitle(Component.translatable(p.key(), p.arg()), p.seconds(), false, false);
    }

    /** Forget every line in flight. */
    public static void reset() {
        SUBS.clear();
    }

    /** Debug dump: text, age and flags per stacked line. */
    public static java.util.List<String> debugLines() {
        long now = System.nanoTime();
        java.util.List<String> out = new java.util.ArrayList<>();
        // Iterates a copy of the list.
        for (Sub s : java.util.List.copyOf(SUBS)) {
            out.add(java.lang.String.format(Locale.ROOT, "'%s' age=%.2f wobble=%b whisper=%b",
                    s.text().getString(), (now - s.start()) / 1e9f, s.wobble(), s.whisper()));
        }
        return out;
    }

    /** Whether any subtitle line is live. */
    public static boolean visible() {
        long now = System.nanoTime();
        for (Sub s : java.util.List.copyOf(SUBS)) {
            // A line counts as live through its hold time plus the 0.6 s fade-out.
            if ((now - s.start()) / 1e9f <= s.seconds() + 0.6f) return true;
        }
        return false;
    }

    private static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
        drawSubtitles(g, Minecraft.getInstance().font);
    }

    /** Extra gap above the action-bar line for the newest subtitle. */
    static final int ACTION_BAR_GAP = 14;

    private static void drawSubtitles(GuiGraphicsExtractor g, Font font) {
        long now = System.nanoTime();
        int w = g.guiWidth(), h = g.guiHeight();
        // For example, a 240 px tall GUI puts the newest line at y=154.
        int baseY = h - 72 - ACTION_BAR_GAP;   // stack up over the action-bar line
        int i = 0;
        Iterator<Sub> it = SUBS.iterator();
        while (it.hasNext()) {
            Sub s = it.next();
            float t = (now - s.start()) / 1e9f;
            // Expired lines are removed before drawing so they do not hold a row.
            if (t > s.seconds() + 0.6f) it.remove();
        }
        // Newest at baseY, each older line 12 px higher.
        for (int k = SUBS.size() - 1; k >= 0; k--) {           // newest at the bottom
            Sub s = SUBS.get(k);
            float t = (now - s.start()) / 1e9f;
            // Fades in over 0.2 s and out over the 0.6 s after the hold.
            float alpha = Math.min(1f, t / 0.2f) * Math.min(1f, (s.seconds() + 0.6f - t) / 0.6f);
            int y = baseY - i * 12;
            i++;
            String str = s.text().getString();
            int tw = font.width(str);
            int x0 = w / 2 - tw / 2;
            // The backdrop spans y-2 to y+10, the same 12 px as the row spacing, with 4 px on each
            // side.
            g.fill(x0 - 4, y - 2, x0 + tw + 4, y + 10, ARGB.color((int) (alpha * 140), 0, 0, 0));
            int col = s.whisper()                                    // whispers are dimmer
                    ? ARGB.color((int) (alpha * 255), 170, 160, 190)
                    : ARGB.color((int) (alpha * 255), 245, 236, 250);
            if (!s.wobble()) {
                g.text(font, s.text(), x0, y, col);
            } else {
                int x = x0;
                for (int c = 0; c < str.length(); c++) {
                    String ch = String.valueOf(str.charAt(c));
                    // Each letter bobs ±1.5 px, its phase offset by its index.
                    float dy = (float) Math.sin(t * 6.0f + c * 0.7) * 1.5f;
                    g.pose().pushMatrix();
                    g.pose().translate(x, y + dy);
                    g.text(font, ch, 0, 0, col);
                    g.pose().popMatrix();
                    x += font.width(ch);
                }
            }
        }
    }
}
