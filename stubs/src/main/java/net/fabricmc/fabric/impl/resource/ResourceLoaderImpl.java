// Stand-in for Fabric API's resource loader internals: the reload listeners registered per pack type, in
// order. Host side: reload(type, manager) runs them all once, as the game does when it loads resources.
package net.fabricmc.fabric.impl.resource;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.reloader.SimpleReloadListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ResourceLoaderImpl implements ResourceLoader {
    private static final Map<PackType, ResourceLoaderImpl> LOADERS = new EnumMap<>(PackType.class);

    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    private ResourceLoaderImpl() {}

    public static ResourceLoaderImpl of(PackType type) {
        return LOADERS.computeIfAbsent(type, t -> new ResourceLoaderImpl());
    }

    @Override
    public void registerReloadListener(Identifier id, PreparableReloadListener listener) {
        listeners.put(id, listener);
    }

    /** Runs every listener registered for the pack type, in registration order, over the manager. */
    public static void reload(PackType type, ResourceManager manager) {
        PreparableReloadListener.SharedState state = new PreparableReloadListener.SharedState(manager);
        for (PreparableReloadListener l : of(type).listeners.values()) ((SimpleReloadListener<?>) l).reload(state);
    }
}
