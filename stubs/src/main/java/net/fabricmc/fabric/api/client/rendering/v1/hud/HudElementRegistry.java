// Stand-in for Fabric API's HudElementRegistry: the mod's HUD layers, in drawing order. The stand-in has
// no vanilla HUD layers, so addFirst/addLast only order the mods' layers among themselves.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.fabricmc.fabric.impl.client.rendering.hud.HudLayers;
import net.minecraft.resources.Identifier;

public interface HudElementRegistry {
    /** Drawn before (under) every other layer. */
    static void addFirst(Identifier id, HudElement element) {
        HudLayers.add(0, id, element);
    }

    /** Drawn after (over) every other layer. */
    static void addLast(Identifier id, HudElement element) {
        HudLayers.add(-1, id, element);
    }
}
