package me.c356.weraisedamonster.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.ARGB;

/** Per-owner patch colours, averaged from the owner's skin over the face region only, ignoring low-alpha pixels. */
public final class PatchColors {
    /**
     * Keyed by owner and skin texture, so a new skin gets a fresh entry. Unreadable skins are
     * stored as -1 and are not read again.
     */
    private static final Map<String, Integer> CACHE = new ConcurrentHashMap<>();

    /** owner -> last real (non-fallback) colour, used while the owner's player info or skin is not available. */
    private static final Map<String, Integer> LAST = new ConcurrentHashMap<>();

    private PatchColors() {}

    /**
     * Returns 0xRRGGBB with no alpha byte, or the given fallback.
     */
    public static int rgb(String owner, int fallback) {
        if (owner == null || owner.isEmpty()) return fallback;
        Minecraft mc = Minecraft.getInstance();
        PlayerInfo info = mc.getConnection() == null ? null : mc.getConnection().getPlayerInfo(owner);
        if (info == null) return LAST.getOrDefault(owner, fallback); // no tab entry yet: hold the colour we last saw
        Identifier tex = info.getSkin().body().texturePath();
        String key = owner + "|" + tex;
        Integer c = CACHE.get(key);
        if (c == null) CACHE.put(key, c = faceColor(mc, tex)); // decode once per (owner, skin)
        if (c < 0) return LAST.getOrDefault(owner, fallback); // skin unreadable: keep the last real colour
        LAST.put(owner, c);
        return c;
    }

    /** -1 when the skin can't be read. */
    static int faceColor(Minecraft mc, Identifier tex) {
        try {
            Optional<Resource> res = mc.getResourceManager().getResource(tex);
            if (res.isPresent()) {
                // prefer the resource on disk; otherwise fall back to a loaded dynamic texture
                try (InputStream in = res.get().open(); NativeImage img = NativeImage.read(in)) {
                    return average(img);
                }
            }
            AbstractTexture t = mc.getTextureManager().getTexture(tex);
            // Without a resource, only a DynamicTexture's pixels can be read.
            if (!(t instanceof DynamicTexture d) || d.getPixels() == null) return -1;
            return average(d.getPixels());
        } catch (Exception e) {
            return -1;
        }
    }

    static int average(NativeImage img) {
        long r = 0, g = 0, b = 0;
        int n = 0;
        // face of the head layer — x8..15, y8..15 at 64px, scaled for HD skins
        int scale = Math.max(1, img.getWidth() / 64);
        for (int y = 8 * scale; y < 16 * scale; y++) for (int x = 8 * scale; x < 16 * scale; x++) {
            int p = img.getPixel(x, y);
            // Pixels under half alpha are skipped so transparent parts do not pull the average
            // toward black.
            if (ARGB.alpha(p) < 128) continue;
            r += ARGB.red(p);
            g += ARGB.green(p);
            b += ARGB.blue(p);
            n++;
        }
        // The integer mean truncates. A fully transparent face returns -1, which cannot clash with
        // a colour because real results leave the top byte 0.
        return n == 0 ? -1 : ((int) (r / n)) << 16 | ((int) (g / n)) << 8 | (int) (b / n);
    }
}
