package com.ralvavan.events;

/**
 * A {@link DispatchEvent} with four arguments given to perform.
 */
public abstract class DispatchEvent4<L, A, B, C, D> {

    private final Class<L> _listenerClass;

    public DispatchEvent4(Class<L> listenerClass) {
        _listenerClass = listenerClass;
    }

    public Class<L> getListenerClass() {
        return _listenerClass;
    }

    public abstract void dispatch(L listener, A a, B b, C c, D d);
}
