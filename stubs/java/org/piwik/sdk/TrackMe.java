/*
 * Stand-in for the Piwik Android SDK (org.piwik.sdk): the parameters of one tracking request.
 */
package org.piwik.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrackMe {

    private final Map<String, String> _params = new LinkedHashMap<>();

    public TrackMe set(String key, String value) {
        if (value == null) {
            _params.remove(key);
        } else {
            _params.put(key, value);
        }
        return this;
    }

    public String get(String key) {
        return _params.get(key);
    }

    public Map<String, String> toMap() {
        return new LinkedHashMap<>(_params);
    }
}
