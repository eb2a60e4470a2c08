// Stand-in for Minecraft's PreparableReloadListener: something (re)loaded from the resource packs.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** What a reload hands to each listener: the resource manager to read from. */
    final class SharedState {
        private final ResourceManager resourceManager;

        public SharedState(ResourceManager resourceManager) {
            this.resourceManager = resourceManager;
        }

        public ResourceManager resourceManager() {
            return resourceManager;
        }
    }
}
