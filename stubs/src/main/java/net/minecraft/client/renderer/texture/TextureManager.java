// Stand-in for Minecraft's TextureManager: textures by id; an id not registered is loaded as a PNG from
// the resource manager, or becomes the magenta/black "missing" texture when there is no such resource.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextureManager implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(TextureManager.class);

    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = byPath.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public AbstractTexture getTexture(Identifier id) {
        AbstractTexture t = byPath.get(id);
        if (t == null) {
            // The game's getTexture makes a SimpleTexture for an id that is not registered; this
            // stub instead reads the PNG at once into a DynamicTexture.
            t = load(id);
            byPath.put(id, t);
        }
        return t;
    }

    private AbstractTexture load(Identifier id) {
        Optional<Resource> res = resourceManager.getResource(id);
        if (res.isPresent()) {
            try (InputStream in = res.get().open()) {
                return new DynamicTexture(id::toString, NativeImage.read(in));
            } catch (IOException e) {
                LOGGER.warn("Failed to load texture: {}", id, e);
            }
        } else {
            LOGGER.warn("Missing texture: {}", id);
        }
        NativeImage missing = new NativeImage(NativeImage.Format.RGBA, 16, 16, false);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) missing.setPixel(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
        return new DynamicTexture(() -> "missing " + id, missing);
    }

    public void release(Identifier id) {
        AbstractTexture t = byPath.remove(id);
        if (t != null) t.close();
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
