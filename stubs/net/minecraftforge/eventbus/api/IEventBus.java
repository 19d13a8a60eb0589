// Stand-in for Forge 1.20.1's IEventBus (net.minecraftforge.eventbus.api): register listeners, post events.
// addListener(Consumer) forms without an event class: see EventBus for how their event type is found.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer);

    <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, EventPriority priority,
            boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer);

    void unregister(Object target);

    // Returns true when the event was cancelled.
    boolean post(Event event);
}
