package com.ralvavan.localytics;

import com.ralvavan.analyticsmanagerlibrary.DefaultAnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Localytics names of the event properties: the tag of an event is its action, its attributes are its properties
 */
public class LocalyticsSpecificTag {

    public static final String TITLE = "title";
    public static final String ISSUE = "issue";
    public static final String NAME = DefaultAnalyticsEvent.AnalyticsPropertyKeys.NAME.name();
    public static final String LABEL = DefaultAnalyticsEvent.AnalyticsPropertyKeys.LABEL.name();
    public static final String VALUE = DefaultAnalyticsEvent.AnalyticsPropertyKeys.VALUE.name();

    /**
     * @param event an event
     * @return the Localytics tag of the event: its action, else its category
     */
    public static String getLocalyticsTag(DefaultAnalyticsEvent event) {
        String action = event.getProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.ACTION);
        return action != null ? action : event.getProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.CATEGORY);
    }

    /**
     * @param event an event
     * @return the properties of the event that have a value, but its action
     */
    public static Map<String, String> getLocalyticsAttributes(DefaultAnalyticsEvent event) {
        Map<String, String> attributes = new HashMap<>();
        for (Map.Entry<String, String> entry : event.getProperties().entrySet()) {
            if (entry.getValue() != null && !DefaultAnalyticsEvent.AnalyticsPropertyKeys.ACTION.name().equals(entry.getKey())) {
                attributes.put(entry.getKey(), entry.getValue());
            }
        }
        return attributes;
    }
}
