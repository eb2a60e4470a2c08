// Stand-in for Minecraft's ResourceManager: finds resources by id; the one pack here is the class path.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    /** Resources at <directory>/<namespace>/<path> on the class path (the mod's jar and the game's). */
    static ResourceManager classPath(PackType type) {
        return id -> {
            String name = type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath();
            URL url = Thread.currentThread().getContextClassLoader().getResource(name);
            return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
        };
    }
}
