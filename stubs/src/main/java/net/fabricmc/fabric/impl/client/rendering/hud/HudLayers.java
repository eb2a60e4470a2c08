// Stand-in for Fabric API's HUD internals: the registered HUD layers in order. Host side: the stand-in
// Gui (or the start) calls render once per frame to draw them all.
package net.fabricmc.fabric.impl.client.rendering.hud;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudLayers {
    private record Layer(Identifier id, HudElement element) {}

    private static final List<Layer> LAYERS = new ArrayList<>();

    private HudLayers() {}

    /** index -1 appends. */
    public static void add(int index, Identifier id, HudElement element) {
        LAYERS.add(index < 0 ? LAYERS.size() : index, new Layer(id, element));
    }

    /** Draws every layer, first to last. */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        for (Layer layer : LAYERS) layer.element().render(graphics, delta);
    }
}
