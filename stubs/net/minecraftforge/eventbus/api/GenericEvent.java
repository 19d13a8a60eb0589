// Stand-in for Forge 1.20.1's GenericEvent (net.minecraftforge.eventbus.api): an event with a generic type;
// a listener declared for Event<X> only receives events whose generic type is exactly X.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

public class GenericEvent<T> extends Event {
    private final Class<T> type;

    public GenericEvent(Class<T> type) {
        this.type = type;
    }

    public Type getGenericType() {
        return type;
    }
}
