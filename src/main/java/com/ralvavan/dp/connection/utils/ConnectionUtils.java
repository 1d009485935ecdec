/*
 * Turns request maps into form-encoded strings and turns the server's JSON text into plain Java
 * collections. queryStringFromDataDictionary walks a map and URL-encodes each key and value
 * through encode. dictionaryWithJSONString parses one JSON object and passes it to toMap, which
 * recurses through toValue into nested objects and arrays. The class holds no state, and every
 * method is static.
 */
package com.ralvavan.dp.connection.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Conversions between the request maps, the form strings and the server's JSON.
 */
public final class ConnectionUtils
{
    private ConnectionUtils()
    {
    }

    /**
     * Builds "key=value&..." with UTF-8 URL-encoded values.
     *
     * @param createSession true for a request body; false for a URL query, which then starts with '?'
     */
    public static String queryStringFromDataDictionary(Map<String, Object> dataMap, boolean createSession)
    {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> entry : dataMap.entrySet())
        {
            // A key mapped to null produces no pair at all, not even "key=".
            if (entry.getValue() == null)
            {
                continue;
            }
            // The separator is added only once something has been appended. {a: 1, b: "x y"} gives
            // "a=1&b=x+y", in the map's iteration order, because URLEncoder turns a space into
            // '+'.
            query.append(query.length() == 0 ? "" : "&").append(encode(entry.getKey())).append('=')
                    .append(encode(String.valueOf(entry.getValue())));
        }
        // An empty map gives "" for a body, or "?" alone for a query.
        return createSession ? query.toString() : "?" + query;
    }

    /**
     * Parses a JSON object into HashMaps and ArrayLists; integers become BigInteger, other numbers Double.
     * An empty string gives an empty map.
     */
    public static Map<String, Object> dictionaryWithJSONString(String json) throws JSONException
    {
        // TextUtils.isEmpty also treats null as empty, so a null string gives an empty map as
        // well.
        if (TextUtils.isEmpty(json))
        {
            return new HashMap<>();
        }
        Object value = new JSONTokener(json).nextValue();
        if (!(value instanceof JSONObject))
        {
            // A top-level array or scalar, such as "[1]", is rejected rather than wrapped.
            throw new JSONException("Not a JSON object: " + json);
        }
        return toMap((JSONObject) value);
    }

    private static HashMap<String, Object> toMap(JSONObject object) throws JSONException
    {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException
    {
        if (value instanceof JSONObject)
        {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray)
        {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
            {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null, so the key stays in the map with a null value.
        if (value == JSONObject.NULL)
        {
            return null;
        }
        if (value instanceof Integer || value instanceof Long)
        {
            return BigInteger.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number)
        {
            // The number goes through its decimal string. 2.5 has scale 1 and becomes a Double.
            // 1.0E20 has scale -19, so it becomes a BigInteger.
            BigDecimal number = new BigDecimal(value.toString());
            return number.scale() <= 0 ? number.toBigInteger() : (Object) number.doubleValue();
        }
        return value;
    }

    private static String encode(String value)
    {
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform must support UTF-8, so this only turns a checked exception into
            // an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
