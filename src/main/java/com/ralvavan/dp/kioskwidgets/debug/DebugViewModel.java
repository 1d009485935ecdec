package com.ralvavan.dp.kioskwidgets.debug;

/**
 * State of the debug panel: request monitoring and whether a database exists.
 */
public class DebugViewModel {

    private boolean _activated;
    private boolean _hasDatabase;
    private DebugViewModelListener _modelListener;

    public DebugViewModel(boolean activated, boolean hasDatabase) {
        _activated = activated;
        _hasDatabase = hasDatabase;
    }

    public void setModelListener(DebugViewModelListener modelListener) {
        _modelListener = modelListener;
    }

    public boolean isActivated() {
        return _activated;
    }

    /**
     * Turns the request monitoring on or off.
     */
    public void setMonitor(boolean activated) {
        if (_activated != activated) {
            _activated = activated;
            if (_modelListener != null) {
                _modelListener.onMonitoringChanged(this);
            }
        }
    }

    public boolean hasDatabase() {
        return _hasDatabase;
    }
}
