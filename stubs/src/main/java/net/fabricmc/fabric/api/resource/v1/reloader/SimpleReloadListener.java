// Stand-in for Fabric API's SimpleReloadListener: a reload listener in two steps, prepare (reads and
// parses) and then apply (installs the result). The stand-in runs both in a row on the calling thread.
package net.fabricmc.fabric.api.resource.v1.reloader;

import net.minecraft.server.packs.resources.PreparableReloadListener;

public abstract class SimpleReloadListener<T> implements PreparableReloadListener {
    protected abstract T prepare(PreparableReloadListener.SharedState state);

    protected abstract void apply(T prepared, PreparableReloadListener.SharedState state);

    /** One reload: prepare, then apply what it prepared. */
    public final void reload(PreparableReloadListener.SharedState state) {
        apply(prepare(state), state);
    }
}
