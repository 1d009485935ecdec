/*
 * Keeps one process-wide instance that holds the registered memory update listeners in a
 * copy-on-write list. This lets listeners be added or removed while another thread iterates the
 * list.
 */
package com.ralvavan.dp.kioskwidgets.memory;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of the issues stored on the device.
 */
public class MemoryController {

    private static MemoryController sInstance;

    private final CopyOnWriteArrayList<MemoryUpdateListener> _memoryUpdateListeners = new CopyOnWriteArrayList<>();

    private MemoryController() {
    }

    public static synchronized MemoryController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MemoryController();
        }
        return sInstance;
    }

    public void addMemoryUpdateListener(MemoryUpdateListener listener) {
        // addIfAbsent stops a listener registered twice from being stored twice, so a single
        // remove takes it out.
        _memoryUpdateListeners.addIfAbsent(listener);
    }

    public void removeMemoryUpdateListener(MemoryUpdateListener listener) {
        _memoryUpdateListeners.remove(listener);
    }
}
