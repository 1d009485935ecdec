/*
 * Holds a user data entry as key, metadata string and timestamp, built either directly or from a
 * server map, and converts it to and from a small JSON object. The two sources name the metadata
 * differently: the server map stores it under "value", while toJSON and fromJSON use "metadata".
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user data entry kept on the server ("dataUserCollection"): a key, its metadata and when it was written.
 */
public class RemoteUserDataInfo
{
    /**
     * The collections of user data, with their server keys.
     */
    public enum Types
    {
        /**
         * Each constant carries the key the server uses for that collection, returned by getCCKey.
         */
        FAVORITE_TITLE("favoriteTitle"), READING_HISTORY("readingHistory");

        private final String _ccKey;

        Types(String ccKey)
        {
            _ccKey = ccKey;
        }

        public String getCCKey()
        {
            return _ccKey;
        }
    }

    private final String _key;
    private final String _metadata;
    private final long _timestamp;

    public RemoteUserDataInfo(String key, String metadata, long timestamp)
    {
        _key = key;
        _metadata = metadata;
        _timestamp = timestamp;
    }

    public RemoteUserDataInfo(Map<String, Object> info)
    {
        // A missing timestamp becomes 0, and a missing key or value becomes null.
        this(CollectionsUtils.optStringFromMap(info, "key", null), CollectionsUtils.optStringFromMap(info, "value", null),
                CollectionsUtils.optLongFromMap(info, "timestamp", 0L));
    }

    public String getKey()
    {
        return _key;
    }

    public String getMetadata()
    {
        return _metadata;
    }

    public long getTimestamp()
    {
        return _timestamp;
    }

    /**
     * Appends the entry as one JSON object: {"key", "metadata", "timestamp"}.
     */
    public static void toJSON(StringBuilder builder, RemoteUserDataInfo info) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("key", info._key);
        json.put("metadata", info._metadata);
        json.put("timestamp", info._timestamp);
        builder.append(json.toString());
    }

    public static RemoteUserDataInfo fromJSON(String json) throws JSONException
    {
        JSONObject object = new JSONObject(json);
        // Reads what toJSON writes: JSONObject.put drops a null key or metadata there, and
        // optString here restores it as null, so the pair round-trips; a missing timestamp gives
        // 0.
        return new RemoteUserDataInfo(object.optString("key", null), object.optString("metadata", null), object.optLong("timestamp"));
    }
}
