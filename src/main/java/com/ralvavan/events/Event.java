package com.ralvavan.events;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An event source: dispatch calls each added listener on the calling thread.
 */
public class Event<T> {

    private final CopyOnWriteArrayList<EventListener<T>> _listeners = new CopyOnWriteArrayList<>();

    public void add(EventListener<T> listener) {
        _listeners.addIfAbsent(listener);
    }

    public void remove(EventListener<T> listener) {
        _listeners.remove(listener);
    }

    public void dispatch(Object sender, T arg) {
        for (EventListener<T> listener : _listeners) {
            listener.onEvent(sender, arg);
        }
    }
}
