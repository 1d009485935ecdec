/*
 * Stand-in for the publisher's backend (part of PublisherBackend): small Gson helpers that read request and
 * catalogue fields under any of their accepted names.
 */
package com.ralvavan.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Field readers over Gson trees.
 */
final class Json
{
    private Json()
    {
    }

    private static JsonElement get(JsonObject object, String... keys)
    {
        if (object == null)
        {
            return null;
        }
        for (String key : keys)
        {
            JsonElement element = object.get(key);
            if (element != null && !element.isJsonNull())
            {
                return element;
            }
        }
        return null;
    }

    /** The first of the keys holding a value, as a string (numbers and booleans too), or null. */
    static String str(JsonObject object, String... keys)
    {
        JsonElement element = get(object, keys);
        if (element == null)
        {
            return null;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    static boolean bool(JsonObject object, String... keys)
    {
        String value = str(object, keys);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    static int integer(JsonObject object, int defaultValue, String... keys)
    {
        String value = str(object, keys);
        try
        {
            return value == null ? defaultValue : (int) Double.parseDouble(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    static double number(JsonObject object, double defaultValue, String... keys)
    {
        String value = str(object, keys);
        try
        {
            return value == null ? defaultValue : Double.parseDouble(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /**
     * A list of strings: a JSON array, a JSON text of an array, or one string (split on ',' and ';').
     */
    static List<String> strings(JsonObject object, String... keys)
    {
        List<String> result = new ArrayList<>();
        JsonElement element = get(object, keys);
        if (element != null && element.isJsonPrimitive() && element.getAsString().trim().startsWith("["))
        {
            element = JsonParser.parseString(element.getAsString());
        }
        if (element == null)
        {
            return result;
        }
        if (element.isJsonArray())
        {
            for (JsonElement item : element.getAsJsonArray())
            {
                if (!item.isJsonNull())
                {
                    result.add(item.isJsonPrimitive() ? item.getAsString() : item.toString());
                }
            }
        }
        else if (element.isJsonPrimitive())
        {
            for (String item : element.getAsString().split("[,;]"))
            {
                if (!item.trim().isEmpty())
                {
                    result.add(item.trim());
                }
            }
        }
        return result;
    }

    /** A list of objects: a JSON array of objects or of JSON texts of objects. */
    static List<JsonObject> objects(JsonObject object, String... keys)
    {
        List<JsonObject> result = new ArrayList<>();
        JsonElement element = get(object, keys);
        if (element != null && element.isJsonPrimitive())
        {
            element = JsonParser.parseString(element.getAsString());
        }
        if (element != null && element.isJsonArray())
        {
            for (JsonElement item : element.getAsJsonArray())
            {
                JsonElement value = item.isJsonPrimitive() ? JsonParser.parseString(item.getAsString()) : item;
                if (value.isJsonObject())
                {
                    result.add(value.getAsJsonObject());
                }
            }
        }
        else if (element != null && element.isJsonObject())
        {
            result.add(element.getAsJsonObject());
        }
        return result;
    }

    static JsonArray array(Collection<String> values)
    {
        JsonArray array = new JsonArray();
        for (String value : values)
        {
            array.add(value);
        }
        return array;
    }

    static String md5(byte[] data)
    {
        try
        {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String text)
    {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    static String hex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
        {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
