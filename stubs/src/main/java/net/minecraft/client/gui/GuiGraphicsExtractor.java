// Stand-in for Minecraft's GuiGraphicsExtractor: records what a screen or HUD element draws in one frame.
// Text is kept as plain strings (drawnText); letters drawn one at a time next to each other are joined back
// into words, and a letter drawn again within half a letter of the same spot (a shadow or ghost copy) counts
// once. Fully transparent text is not drawn, as in the game. Fills, gradients and textured blits are counted.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> drawnText = new ArrayList<>();
    private boolean inWord;
    private final Vector2f lastGlyph = new Vector2f();
    private int fills;
    private int blits;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    /** Starts a new layer drawn over everything drawn before. */
    public void nextStratum() {
        inWord = false;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        fills++;
        inWord = false;
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
        fills++;
        inWord = false;
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        Minecraft.getInstance().getTextureManager().getTexture(texture);
        blits++;
        inWord = false;
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (color >>> 24 != 0) record(text, x, y);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text.text(), x, y, color, shadow);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        centeredText(font, text.getString(), centerX, y, color);
    }

    public void centeredText(Font font, String text, int centerX, int y, int color) {
        text(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    private void record(String text, int x, int y) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        if (text.codePointCount(0, text.length()) != 1) {
            inWord = false;
            if (!text.isEmpty()) drawnText.add(text);
            return;
        }
        float advance = pose.transformDirection(Font.ADVANCE, 0, new Vector2f()).length();
        float d = at.distance(lastGlyph);
        if (!inWord || d > 2.5f * advance) {
            drawnText.add(text);
        } else if (d >= advance / 2) {
            drawnText.set(drawnText.size() - 1, drawnText.getLast() + text);
        }
        inWord = true;
        lastGlyph.set(at);
    }

    /** The text drawn so far, in drawing order. */
    public List<String> drawnText() {
        return drawnText;
    }

    public int fills() {
        return fills;
    }

    public int blits() {
        return blits;
    }
}
