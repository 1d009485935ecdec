package com.ralvavan.events;

/**
 * A {@link DispatchEvent} with one argument given to perform.
 */
public abstract class DispatchEvent1<L, A> {

    private final Class<L> _listenerClass;

    public DispatchEvent1(Class<L> listenerClass) {
        _listenerClass = listenerClass;
    }

    public Class<L> getListenerClass() {
        return _listenerClass;
    }

    public abstract void dispatch(L listener, A a);
}
