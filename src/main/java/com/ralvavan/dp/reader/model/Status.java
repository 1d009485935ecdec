/*
 * Records the load state of a layout element's content, which starts at None until it is set,
 * along with a memory size held as a long.
 */
package com.ralvavan.dp.reader.model;

/**
 * Load state of a layout element's content.
 */
public class Status {

    public enum LoadState {
        None, Loading, Loaded
    }

    private LoadState _state = LoadState.None;
    private long _memorySize;

    public void setState(LoadState state) {
        _state = state;
    }

    public void setMemorySize(long memorySize) {
        _memorySize = memorySize;
    }
}
