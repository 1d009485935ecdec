package com.ralvavan.analyticsmanagerlibrary;

import java.util.HashMap;
import java.util.Map;

/**
 * An analytics event: properties by name, the common ones named by {@link AnalyticsPropertyKeys}
 */
public class DefaultAnalyticsEvent {

    /**
     * Names of the common properties
     */
    public enum AnalyticsPropertyKeys {
        ACTION,
        CATEGORY,
        LABEL,
        NAME,
        STAT_IDENTIFIER,
        URL,
        USER_ID,
        VALUE,
        VIEW_NAME,
        VIEW_PATH
    }

    protected final Map<String, String> _properties = new HashMap<>();

    public DefaultAnalyticsEvent putProperty(AnalyticsPropertyKeys key, String value) {
        return putProperty(key.name(), value);
    }

    public DefaultAnalyticsEvent putProperty(String key, String value) {
        _properties.put(key, value);
        return this;
    }

    public String getProperty(AnalyticsPropertyKeys key) {
        return getProperty(key.name());
    }

    public String getProperty(String key) {
        return _properties.get(key);
    }

    /**
     * @return a copy of the properties
     */
    public Map<String, String> getProperties() {
        return new HashMap<>(_properties);
    }
}
