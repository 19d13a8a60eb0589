// Stand-in for Forge 1.20.1's EventBus (net.minecraftforge.eventbus): the one IEventBus implementation, used for
// MinecraftForge.EVENT_BUS and for each mod's bus. Listeners run by priority (HIGHEST first), then in order of
// registration; a cancelled event skips listeners that do not receive cancelled events; a listener of a generic
// event declared for Event<X> only gets events whose generic type is exactly X.
//
// addListener(Consumer) without an event class: a lambda or method reference keeps no trace of its parameter
// type at runtime, so such a listener is offered each event and its first cast decides: the consumer's bridge
// casts the event to the declared type before running any of the listener's code, so a ClassCastException whose
// top frame is that cast (the consumer's own class, or this bus when the JVM hides lambda frames) means "not for
// this listener". Each event class's answer is remembered, so the probe happens once per class. A
// ClassCastException thrown from inside the listener's body has the body's frame on top and is rethrown.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private static final String PROBE_METHOD = "probe";

    private record Listener(Object owner, EventPriority priority, boolean receiveCanceled, Class<?> eventType,
            Type genericFilter, Consumer<Event> consumer, Map<Class<?>, Boolean> accepts) {
        boolean matches(Event event) {
            if (eventType == null) {
                return !Boolean.FALSE.equals(accepts.get(event.getClass()));
            }
            if (!eventType.isInstance(event)) {
                return false;
            }
            return genericFilter == null || (event instanceof GenericEvent<?> generic && generic.getGenericType() == genericFilter);
        }
    }

    private final List<Listener> listeners = new ArrayList<>();
    private final Set<Object> registered = new HashSet<>();

    @Override
    public void register(Object target) {
        if (!registered.add(target)) {
            return;
        }
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null) {
                continue;
            }
            if (Modifier.isStatic(method.getModifiers()) != isClass) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + (isClass
                        ? " must be static: register() was called with a class"
                        : " must not be static: register() was called with an instance"));
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take exactly one Event argument");
            }
            Type filter = null;
            if (GenericEvent.class.isAssignableFrom(params[0])
                    && method.getGenericParameterTypes()[0] instanceof ParameterizedType parameterized) {
                filter = parameterized.getActualTypeArguments()[0];
                if (filter instanceof ParameterizedType inner) {
                    filter = inner.getRawType();
                } else if (filter instanceof WildcardType) {
                    filter = null;
                }
            }
            method.setAccessible(true);
            Object receiver = isClass ? null : target;
            listeners.add(new Listener(target, subscribe.priority(), subscribe.receiveCanceled(), params[0], filter,
                    event -> invoke(method, receiver, event), null));
        }
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        listeners.add(new Listener(consumer, priority, receiveCancelled, null, null, (Consumer<Event>) consumer, new HashMap<>()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        listeners.add(new Listener(consumer, priority, receiveCancelled, eventType, null, (Consumer<Event>) consumer, null));
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, EventPriority priority,
            boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        listeners.add(new Listener(consumer, priority, receiveCancelled, eventType, genericClassFilter, (Consumer) consumer, null));
    }

    @Override
    public void unregister(Object target) {
        registered.remove(target);
        listeners.removeIf(listener -> listener.owner() == target);
    }

    @Override
    public boolean post(Event event) {
        List<Listener> snapshot = new ArrayList<>(listeners);
        for (EventPriority priority : EventPriority.values()) {
            for (Listener listener : snapshot) {
                if (listener.priority() != priority || (event.isCanceled() && !listener.receiveCanceled()) || !listener.matches(event)) {
                    continue;
                }
                if (listener.eventType() == null) {
                    probe(listener, event);
                } else {
                    listener.consumer().accept(event);
                }
            }
        }
        return event.isCanceled();
    }

    /**
     * Forge resolves a lambda's event type once in addListener and throws there if it cannot. Here
     * the listener is instead tried against each new event class. Once a class has passed, any
     * later ClassCastException for it is rethrown.
     */
    private static void probe(Listener listener, Event event) {
        boolean known = listener.accepts().containsKey(event.getClass());
        try {
            listener.consumer().accept(event);
        } catch (ClassCastException e) {
            if (!known && castAtEntry(e, listener.consumer())) {
                listener.accepts().put(event.getClass(), false);
                return;
            }
            throw e;
        }
        listener.accepts().put(event.getClass(), true);
    }

    private static boolean castAtEntry(ClassCastException e, Object consumer) {
        StackTraceElement[] trace = e.getStackTrace();
        int top = trace.length > 0 && trace[0].getClassName().equals(consumer.getClass().getName()) ? 1 : 0;
        return trace.length > top && trace[top].getClassName().equals(EventBus.class.getName())
                && trace[top].getMethodName().equals(PROBE_METHOD);
    }
}
