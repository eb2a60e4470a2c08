// Stand-in for Fabric API's Event: listeners are registered in order and reached through one invoker.
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
    protected volatile T invoker;

    /** The object that calls every registered listener in registration order. */
    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
