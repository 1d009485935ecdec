package com.ralvavan.events;

/**
 * An event delivered by {@link DispatchListenersManager} to every listener registered for its listener class.
 */
public abstract class DispatchEvent<L> {

    private final Class<L> _listenerClass;

    public DispatchEvent(Class<L> listenerClass) {
        _listenerClass = listenerClass;
    }

    public Class<L> getListenerClass() {
        return _listenerClass;
    }

    /** Deliver the event to one listener. */
    public abstract void dispatch(L listener);
}
