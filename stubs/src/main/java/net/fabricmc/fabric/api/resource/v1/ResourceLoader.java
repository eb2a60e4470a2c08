// Stand-in for Fabric API's ResourceLoader: where mods register reload listeners for client resources or
// server data; the host runs them (ResourceLoaderImpl.reload) when it loads the resources.
package net.fabricmc.fabric.api.resource.v1;

import net.fabricmc.fabric.impl.resource.ResourceLoaderImpl;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;

public interface ResourceLoader {
    static ResourceLoader get(PackType type) {
        return ResourceLoaderImpl.of(type);
    }

    void registerReloadListener(Identifier id, PreparableReloadListener listener);
}
