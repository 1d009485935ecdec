package com.ralvavan.utils;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Typed reads of the maps parsed from JSON (values are Strings, Numbers, Booleans, Maps and Lists), and list helpers.
 * Each opt*FromMap answers the default when the key is missing or its value cannot be read as the asked type.
 */
public class CollectionsUtils {

    /**
     * A condition on an element.
     */
    public interface Predicate<T> {
        boolean apply(T input);
    }

    /**
     * @return a new list of the elements for which the predicate holds, in their order
     */
    public static <T> List<T> filter(@Nullable Collection<T> collection, Predicate<T> predicate) {
        List<T> result = new ArrayList<>();
        if (collection != null) {
            for (T element : collection) {
                if (predicate.apply(element)) {
                    result.add(element);
                }
            }
        }
        return result;
    }

    public static <T> List<T> collectionToList(@Nullable Collection<T> collection) {
        return collection == null ? new ArrayList<T>() : new ArrayList<>(collection);
    }

    public static String optStringFromMap(@Nullable Map<String, Object> map, String key, String defaultValue) {
        Object value = map != null ? map.get(key) : null;
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return defaultValue;
    }

    public static int optIntFromMap(@Nullable Map<String, Object> map, String key, int defaultValue) {
        Number number = optNumber(map, key);
        return number != null ? number.intValue() : defaultValue;
    }

    public static long optLongFromMap(@Nullable Map<String, Object> map, String key, long defaultValue) {
        Number number = optNumber(map, key);
        return number != null ? number.longValue() : defaultValue;
    }

    public static float optFloatFromMap(@Nullable Map<String, Object> map, String key, float defaultValue) {
        Number number = optNumber(map, key);
        return number != null ? number.floatValue() : defaultValue;
    }

    /**
     * Booleans, the strings "true"/"false" (any case) and numbers (0 is false) are read.
     */
    public static boolean optBooleanFromMap(@Nullable Map<String, Object> map, String key, boolean defaultValue) {
        Object value = map != null ? map.get(key) : null;
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
                return Boolean.parseBoolean(text);
            }
            Number number = parseNumber(text);
            if (number != null) {
                return number.doubleValue() != 0;
            }
        }
        return defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> optHashMapFromMap(@Nullable Map<String, Object> map, String key, HashMap<String, Object> defaultValue) {
        Object value = map != null ? map.get(key) : null;
        if (value instanceof HashMap) {
            return (HashMap<String, Object>) value;
        }
        if (value instanceof Map) {
            return new HashMap<>((Map<String, Object>) value);
        }
        return defaultValue;
    }

    /**
     * @return the maps of the list at key (elements that are not maps are skipped), or the default when there is no list
     */
    @SuppressWarnings("unchecked")
    public static List<HashMap<String, Object>> optHashMapListFromMap(@Nullable Map<String, Object> map, String key, List<HashMap<String, Object>> defaultValue) {
        Object value = map != null ? map.get(key) : null;
        if (!(value instanceof List)) {
            return defaultValue;
        }
        List<HashMap<String, Object>> result = new ArrayList<>();
        for (Object element : (List<Object>) value) {
            if (element instanceof Map) {
                result.add(element instanceof HashMap ? (HashMap<String, Object>) element : new HashMap<>((Map<String, Object>) element));
            }
        }
        return result;
    }

    /**
     * @return the list at key with each element as a string (null elements skipped), or the default when there is no list
     */
    public static List<String> optStringListFromMap(@Nullable Map<String, Object> map, String key, List<String> defaultValue) {
        Object value = map != null ? map.get(key) : null;
        if (!(value instanceof List)) {
            return defaultValue;
        }
        List<String> result = new ArrayList<>();
        for (Object element : (List<?>) value) {
            if (element != null) {
                result.add(String.valueOf(element));
            }
        }
        return result;
    }

    private static Number optNumber(@Nullable Map<String, Object> map, String key) {
        Object value = map != null ? map.get(key) : null;
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            return parseNumber(((String) value).trim());
        }
        return null;
    }

    private static Number parseNumber(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }
}
