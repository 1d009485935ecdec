package com.ralvavan.analyticsmanagerlibrary;

/**
 * Hands the views and events of the application to every analytics controller of the application
 */
public interface AnalyticsDispatcherInterface {

    /**
     * An analytics service (Piwik, Localytics ...)
     *
     * @param <T> the transformer of the events into the service's own form
     */
    interface AnalyticsControllerInterface<T extends AnalyticsEventTransformerInterface> {
        void trackLogin(DefaultAnalyticsEvent event);

        void trackLogOut(DefaultAnalyticsEvent event);

        void sendView(DefaultAnalyticsEvent event);

        void sendEvent(DefaultAnalyticsEvent event);

        T buildEventTransformer();
    }

    /**
     * Turns the events into the form of an analytics service
     */
    interface AnalyticsEventTransformerInterface {
        /**
         * @return the user id to set when the user logs in
         */
        String transformLogin(DefaultAnalyticsEvent event);

        /**
         * @return the user id to set when the user logs out
         */
        String transformLogout(DefaultAnalyticsEvent event);

        Object transformViewEvent(DefaultAnalyticsEvent event);

        Object transformEvent(DefaultAnalyticsEvent event);
    }

    void trackLogin(DefaultAnalyticsEvent event);

    void trackLogOut(DefaultAnalyticsEvent event);

    /**
     * @param viewName name of the screen shown
     */
    void sendView(String viewName);

    void sendEvent(DefaultAnalyticsEvent event);

    /**
     * Turns the analytics on or off (the user's choice), off drops the views and events
     *
     * @param enabled true to send them
     */
    void setEnabled(boolean enabled);
}
