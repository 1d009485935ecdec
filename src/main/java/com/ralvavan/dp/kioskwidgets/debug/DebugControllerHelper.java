package com.ralvavan.dp.kioskwidgets.debug;

/**
 * Gives the debug controller what the application decides.
 */
public interface DebugControllerHelper {

    /**
     * @return the activity that shows the reports
     */
    Class<?> getReportingActivityClass();
}
