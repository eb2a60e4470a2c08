// Stand-in for Fabric Loader's ModInitializer: the common entrypoint the loader calls once at start.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
