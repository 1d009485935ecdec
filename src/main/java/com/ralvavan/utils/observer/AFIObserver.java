package com.ralvavan.utils.observer;

/**
 * Told when an observed model changes.
 */
public interface AFIObserver<T> {
    void updateModel(T model);
}
