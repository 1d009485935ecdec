package com.ralvavan.dp.reader.layoutelements;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Values kept for layout elements and groups of them while the reader runs (such as "hidden").
 */
public class LEPersistance {

    private static LEPersistance _instance;

    private final Map<String, Object> _leEntries = new HashMap<>();
    private final Map<String, Object> _groupEntries = new HashMap<>();

    public static synchronized LEPersistance getInstance() {
        if (_instance == null) {
            _instance = new LEPersistance();
        }
        return _instance;
    }

    public synchronized void addLEEntry(String layoutElementId, String key, boolean value) {
        _leEntries.put(layoutElementId + "/" + key, value);
    }

    public synchronized boolean getLEEntry(String layoutElementId, String key, boolean defaultValue) {
        Object value = _leEntries.get(layoutElementId + "/" + key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public synchronized void addGroupIDEntry(String groupId, String key, boolean value) {
        _groupEntries.put(groupId + "/" + key, value);
    }

    public synchronized void addGroupIDEntry(String groupId, String key, int value) {
        _groupEntries.put(groupId + "/" + key, value);
    }

    /**
     * @return the value of the first group that has one, or the default
     */
    public synchronized boolean getGroupIDEntry(List<String> groupIds, String key, boolean defaultValue) {
        if (groupIds != null) {
            for (String groupId : groupIds) {
                Object value = _groupEntries.get(groupId + "/" + key);
                if (value instanceof Boolean) {
                    return (Boolean) value;
                }
            }
        }
        return defaultValue;
    }

    /**
     * Forgets all values (a new document is opened).
     */
    public synchronized void clear() {
        _leEntries.clear();
        _groupEntries.clear();
    }
}
