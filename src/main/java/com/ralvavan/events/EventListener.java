package com.ralvavan.events;

/**
 * Listener of an {@link Event}.
 */
public interface EventListener<T> {
    void onEvent(Object sender, T arg);
}
