package me.c356.weraisedamonster.client.hud;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/** The handwritten note, drawn on its own paper texture, scaled to fit the screen. */
public final class NoteScreen extends Screen {
    static final Identifier PAPER = Identifier.fromNamespaceAndPath("weraisedamonster", "textures/gui/note.png");
    static final int W = 192, H = 256;       // paper pixels, fit-scaled to the screen
    static final int MARGIN = 14;            // text right margin, in paper pixels
    static final int TEXT_BOTTOM = 196;      // the quote and the signature stay above this
    static final int INK = 0xFF2A2A30;
    static final int PEN = 0xFF2B3FA8;       // handwriting

    public NoteScreen() {
        super(Component.translatable("item.weraisedamonster.note"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // Fits the paper inside the screen with a 6 px border on each side, and never scales above
        // 1. For example, a 300x200 GUI gives min((200-12)/256, (300-12)/192) ≈ 0.73.
        float k = Math.min(1f, Math.min((height - 12) / (float) H, (width - 12) / (float) W));
        // The order is: move to the centre, scale, then shift back by half the paper. This keeps
        // the paper centred and scaled about its middle, and every later coordinate is in paper
        // pixels.
        g.pose().pushMatrix();
        g.pose().translate(width / 2f, height / 2f);
        g.pose().scale(k, k);
        g.pose().translate(-W / 2f, -H / 2f);
        g.blit(RenderPipelines.GUI_TEXTURED, PAPER, 0, 0, 0f, 0f, W, H, W, H);

        // Everything is fit into its line before drawing. Nothing animates.
        fit(g, Component.translatable("weraisedamonster.note.head"), 12, 18, 0.75f, 0xFF555560);
        fit(g, Component.translatable("weraisedamonster.note.title").withStyle(ChatFormatting.BOLD),
                12, 28, 1.0f, INK);
        // Tight leading for the body lines, with a wider gap before the fourth line.
        int ly = 54;
        for (String key : new String[] {"l1", "l2", "l3"}) {
            fit(g, Component.translatable("weraisedamonster.note." + key), MARGIN + 2, ly, 1.0f, INK);
            ly += 14;
        }
        ly += 8;      // the thought break
        fit(g, Component.translatable("weraisedamonster.note.l4"), MARGIN + 2, ly, 1.0f, INK);
        ly += 13;     // a little air under the speaker's line before its quote
        // The quote is split to the page width so a translation can never
        // write off the paper.
        for (FormattedCharSequence line : font.split(Component.translatable("weraisedamonster.note.address"), W - 2 * MARGIN - 6)) {
            // Stops before a line would start below 187 paper px, which keeps 9 px clear above
            // TEXT_BOTTOM.
            if (ly > TEXT_BOTTOM - 9) break; // the quote must not reach the signature
            g.text(font, line, MARGIN + 6, ly, INK, false);
            ly += 10;
        }
        // The signature — shrunk to the page, never allowed near the left edge.
        Component hand = Component.translatable("weraisedamonster.note.hand").withStyle(ChatFormatting.ITALIC);
        // The signature is at most 1.35x and shrinks to fit 164 paper px (W - 2*MARGIN).
        // Math.max(1, ...) avoids dividing by zero on an empty translation.
        float hs = Math.min(1.35f, (float) (W - 2 * MARGIN) / Math.max(1, font.width(hand)));
        // Right-aligns to the margin but never starts right of x=104, and never left of MARGIN.
        float hx = Math.max(MARGIN, Math.min(104f, W - MARGIN - font.width(hand) * hs));
        // Sits 14 px under the quote or at y=158, whichever is lower; line 61 then caps it at 182.
        float hy = Math.max(TEXT_BOTTOM - 38, ly + 14);
        g.pose().pushMatrix();
        g.pose().translate(hx, Math.min(hy, TEXT_BOTTOM - 14));
        // Tilts -9 degrees about the signature's top-left, before scaling.
        g.pose().rotate((float) Math.toRadians(-9));
        g.pose().scale(hs, hs);
        g.text(font, hand, 0, 0, PEN, false);
        g.pose().popMatrix();
        // Pops the paper matrix pushed at the start.
        g.pose().popMatrix();
    }

    /** Draws text shrunk — never widened — to end at the right margin. */
    private void fit(GuiGraphicsExtractor g, Component text, int x, int y, float scale, int color) {
        // For example, at x=16 there are 192-14-16 = 162 paper px left; a line 200 px wide at
        // scale 1 gets s = 0.81.
        float s = Math.min(scale, (W - MARGIN - x) / (float) Math.max(1, font.width(text)));
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(s, s);
        g.text(font, text, 0, 0, color, false);
        g.pose().popMatrix();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
