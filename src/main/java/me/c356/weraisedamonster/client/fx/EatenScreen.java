/*
 * A final full-black screen after the player is eaten, holding a button that leads to the title
 * screen. expect() or expectFromReason() only stores the pending role. tick() opens the screen
 * later, once the client has no level and this screen isn't already shown, and clears the role so
 * it opens only once. The role "papa" chooses the papa title, and any other role the mama one.
 * Text fades in by time since the screen was built.
 */
package me.c356.weraisedamonster.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

public final class EatenScreen extends Screen {

    /**
     * Volatile so a role written on another thread is seen by tick().
     */
    static volatile String pending;

    private final boolean papa;
    private final long openedAt = System.nanoTime();

    public EatenScreen(final boolean papa) {
        super(Component.translatable(papa
                ? "weraisedamonster.eaten.thanks.papa"
                : "weraisedamonster.eaten.thanks.mama"));
        this.papa = papa;
    }

    public static void expectFromReason(final String role) {
        pending = role;
    }

    static void expect(final String role) {
        pending = role;
    }

    public static void tick(final Minecraft mc) {
        final String role = pending;
        // Waits until the world is left, because mc.level is null only then, and never stacks a
        // second copy.
        if (role == null || mc.level != null || mc.gui.screen() instanceof EatenScreen) {
            return;
        }
        pending = null;
        mc.gui.setScreen(new EatenScreen("papa".equals(role)));
    }

    @Override
    protected void init() {
        addRenderableWidget(new Button.Builder(
                Component.translatable("weraisedamonster.eaten.menu"),
                b -> {
                    Minecraft.getInstance().gui.setScreen(new TitleScreen());
                })
                .bounds(width / 2 - 100, height - 40, 200, 20).build());
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor g,
                                  final int mouseX, final int mouseY, final float partialTick) {
        g.fill(0, 0, width, height, 0xFF_000000);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX,
                                   final int mouseY, final float partialTick) {
        g.fill(0, 0, width, height, 0xFF_000000);
        final float t = (System.nanoTime() - openedAt) / 1e9f;
        // The title fades in from 0.5 s to 2.5 s after opening.
        final int a = Math.round(255f * Math.max(0f, Math.min(1f, (t - 0.5f) / 2.0f)));
        // Skips drawing while alpha is 4 or below, because colours with almost no alpha are not
        // worth drawing.
        if (a > 4) {
            g.pose().pushMatrix();
            g.pose().translate(width / 2f, height / 2f - 18f);
            g.pose().scale(2.5f, 2.5f);
            g.centeredText(font, title, 0, 0, (a << 24) | 0xB01010);
            g.pose().popMatrix();
        }
        // The second line starts only after the title is fully shown, fading in from 2.5 s to 4.0
        // s.
        final int b = Math.round(255f * Math.max(0f, Math.min(1f, (t - 2.5f) / 1.5f)));
        if (b > 4) {
            g.centeredText(font, Component.translatable("weraisedamonster.eaten.locked"),
                    width / 2, height / 2 + 22, (b << 24) | 0x808080);
        }
        // Called last so the button widget draws over the text.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    public boolean papa() {
        return papa;
    }
}
