/*
 * Keeps one copy-on-write list per listener class in a concurrent map. addListener creates the
 * lists on demand and skips duplicates, removeListener drops one listener, and each perform
 * overload walks the current list and calls the event's dispatch with its arguments. Iteration
 * runs over a snapshot, so listeners added or removed during delivery only affect later performs.
 */
package com.ralvavan.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide registry of listeners by listener class. An event performed is delivered, on the calling thread,
 * to the listeners registered for its class at that moment; listeners may remove themselves while called.
 */
public class DispatchListenersManager {

    private static DispatchListenersManager sInstance;

    private final Map<Class<?>, List<Object>> _listeners = new ConcurrentHashMap<>();

    public static synchronized DispatchListenersManager getInstance() {
        if (sInstance == null) {
            sInstance = new DispatchListenersManager();
        }
        return sInstance;
    }

    /**
     * Synchronized so that two first adds for the same class can't each create a list and lose one
     * listener. removeListener and perform take no lock.
     */
    public synchronized <L> void addListener(Class<L> listenerClass, L listener) {
        List<Object> listeners = _listeners.get(listenerClass);
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
            _listeners.put(listenerClass, listeners);
        }
        // Duplicates are detected with equals, so a listener added twice is called once per
        // perform.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public <L> void removeListener(Class<L> listenerClass, L listener) {
        List<Object> listeners = _listeners.get(listenerClass);
        if (listeners != null) {
            // Removing an absent listener, or a listener of an unknown class, does nothing.
            listeners.remove(listener);
        }
    }

    public <L> void perform(DispatchEvent<L> event) {
        for (L listener : listeners(event.getListenerClass())) {
            event.dispatch(listener);
        }
    }

    public <L, A> void perform(DispatchEvent1<L, A> event, A a) {
        for (L listener : listeners(event.getListenerClass())) {
            event.dispatch(listener, a);
        }
    }

    public <L, A, B, C, D> void perform(DispatchEvent4<L, A, B, C, D> event, A a, B b, C c, D d) {
        for (L listener : listeners(event.getListenerClass())) {
            event.dispatch(listener, a, b, c, d);
        }
    }

    @SuppressWarnings("unchecked")
    private <L> List<L> listeners(Class<L> listenerClass) {
        List<Object> listeners = _listeners.get(listenerClass);
        // An unknown class yields a fresh empty list that is never stored, so perform calls no
        // one.
        return listeners != null ? (List<L>) listeners : new CopyOnWriteArrayList<L>();
    }
}
