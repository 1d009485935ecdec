package com.ralvavan.utils;

import android.support.annotation.Nullable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Parses JSON text into plain collections: objects become HashMaps, arrays ArrayLists, null becomes null,
 * numbers and booleans stay as org.json reads them (Integer, Long, Double, Boolean).
 */
public class JSONUtils {

    private static final String LOG_TAG = JSONUtils.class.getSimpleName();

    /**
     * @return the map of the JSON object text; an empty map when the text is empty or not a JSON object
     */
    public static HashMap<String, Object> dictionaryWithJSONString(@Nullable String json) {
        if (json != null && !json.trim().isEmpty()) {
            try {
                Object value = new JSONTokener(json).nextValue();
                if (value instanceof JSONObject) {
                    return toMap((JSONObject) value);
                }
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Not a JSON object: " + json, e);
            }
        }
        return new HashMap<>();
    }

    /**
     * @return the elements of the JSON array text as strings; an empty list when the text is empty or not a JSON array
     */
    public static List<String> createListFromJsonArray(@Nullable String json) {
        List<String> result = new ArrayList<>();
        if (json != null && !json.trim().isEmpty()) {
            try {
                Object value = new JSONTokener(json).nextValue();
                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    for (int i = 0; i < array.length(); i++) {
                        if (!array.isNull(i)) {
                            result.add(array.get(i).toString());
                        }
                    }
                }
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Not a JSON array: " + json, e);
            }
        }
        return result;
    }

    private static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(object.get(key)));
        }
        return map;
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
