package com.ralvavan.dp.kioskwidgets.debug;

/**
 * Notified when a value of the {@link DebugViewModel} changes.
 */
public interface DebugViewModelListener {

    void onMonitoringChanged(DebugViewModel model);

    void onHasDatabaseChanged(DebugViewModel model);

    void onCanViewReportChanged(DebugViewModel model);

    void onCanSendDeviceId(DebugViewModel model);
}
