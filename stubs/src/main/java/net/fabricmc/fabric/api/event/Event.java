// Stand-in for Fabric API's Event, written from the mod's calls.
package net.fabricmc.fabric.api.event;

/** Listeners of one kind; {@link #invoker()} calls all of them in registration order. */
public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
