// Stand-in for Minecraft's FogRenderer: the fog colour of a frame, the sky's colour at the day clock's hour
// (bright at noon, dark at midnight), darkened by the given amount.
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Vector4f;

public class FogRenderer {
    static final float SKY_R = 0.753F;
    static final float SKY_G = 0.847F;
    static final float SKY_B = 1.0F;

    public void computeFogColor(Camera camera, float partialTicks, ClientLevel level, int renderDistance, float darken, Vector4f color) {
        float dayFraction = Math.floorMod(level.getOverworldClockTime(), 24000L) / 24000.0F;
        // The sun is highest at tick 6000 and lowest at 18000.
        float sun = (float) Math.cos((dayFraction - 0.25F) * Math.PI * 2.0) * 2.0F + 0.5F;
        float light = Math.max(0.0F, Math.min(1.0F, sun)) * 0.94F + 0.06F;
        float k = light * (1.0F - darken);
        color.set(SKY_R * k, SKY_G * k, SKY_B * k, 1.0F);
    }
}
