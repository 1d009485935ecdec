package com.ralvavan.dp.kioskwidgets.memory;

/**
 * Notified when the issues stored on the device change.
 */
public interface MemoryUpdateListener {

    void onMemoryUpdateIssue();
}
