/*
 * Reads, writes and deletes server-held user data, one type at a time. Every request starts from
 * the map made by fields, which holds the type's key, then adds its own entries and goes through
 * the inherited send. Reads share the static USER_DATA parser and the caller's flags and tag.
 * Writes and deletes use flags value 2, no tag and no parser, so their callbacks get a null
 * result.
 */
package com.ralvavan.dp.connection.request.manager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * User data kept on the server by type: "dataUserCollection/get", "getAll", "add" and "remove".
 */
public class RemoteUserDataRequestManager extends ServiceRequestManager
{
    /**
     * Builds one RemoteUserDataInfo for each map under "userData"; a missing key yields an empty
     * list.
     */
    private static final Parser<List<RemoteUserDataInfo>> USER_DATA = new Parser<List<RemoteUserDataInfo>>()
    {
        @Override
        public List<RemoteUserDataInfo> parse(Map<String, Object> response)
        {
            List<RemoteUserDataInfo> result = new ArrayList<>();
            for (HashMap<String, Object> info : list(response, "userData"))
            {
                result.add(new RemoteUserDataInfo(info));
            }
            return result;
        }
    };

    public RemoteUserDataRequestManager(@NonNull ConnectionManager connectionManager)
    {
        super(connectionManager);
    }

    /**
     * Returns a new mutable map on every call, so callers can add fields without touching each
     * other's requests.
     */
    private static Map<String, Object> fields(RemoteUserDataInfo.Types type)
    {
        Map<String, Object> fields = new HashMap<>();
        fields.put("type", type.getCCKey());
        return fields;
    }

    public void getAllRemoteUserData(int flags, @Nullable Object tag, @NonNull RemoteUserDataInfo.Types type, int limit, int offset,
                                     @NonNull Callback<List<RemoteUserDataInfo>> callback)
    {
        Map<String, Object> fields = fields(type);
        putLimitOffset(fields, limit, offset);
        // Uses the same service as getAllRemoteUserDataSince; the two differ only in sending
        // paging fields instead of "since".
        send(CCService.REMOTE_USER_DATA_GET_ALL, fields, flags, tag, USER_DATA, callback);
    }

    /**
     * @param timestamp only the entries written after it
     */
    public void getAllRemoteUserDataSince(int flags, @Nullable Object tag, @NonNull RemoteUserDataInfo.Types type, long timestamp,
                                          @NonNull Callback<List<RemoteUserDataInfo>> callback)
    {
        Map<String, Object> fields = fields(type);
        fields.put("since", timestamp);
        send(CCService.REMOTE_USER_DATA_GET_ALL, fields, flags, tag, USER_DATA, callback);
    }

    public void getRemoteUserDataByKeys(int flags, @Nullable Object tag, @NonNull RemoteUserDataInfo.Types type, @NonNull Collection<String> keys,
                                        @NonNull Callback<List<RemoteUserDataInfo>> callback)
    {
        Map<String, Object> fields = fields(type);
        // Copies the keys into an ArrayList, so any Collection, such as a Set, goes out as a list.
        fields.put("keys", new ArrayList<>(keys));
        send(CCService.REMOTE_USER_DATA_GET, fields, flags, tag, USER_DATA, callback);
    }

    public void putRemoteUserData(@NonNull RemoteUserDataInfo.Types type, @NonNull Collection<RemoteUserDataInfo> userData,
                                  @NonNull Callback<Void> callback)
    {
        // Each entry becomes a map of key, value and timestamp, and the entry's metadata is what
        // is sent as "value". An empty collection sends an empty "data" list.
        List<Map<String, Object>> items = new ArrayList<>();
        for (RemoteUserDataInfo info : userData)
        {
            Map<String, Object> item = new HashMap<>();
            item.put("key", info.getKey());
            item.put("value", info.getMetadata());
            item.put("timestamp", info.getTimestamp());
            items.add(item);
        }
        Map<String, Object> fields = fields(type);
        fields.put("data", items);
        send(CCService.REMOTE_USER_DATA_ADD, fields, 2, null, null, callback);
    }

    public void deleteRemoteUserData(@NonNull RemoteUserDataInfo.Types type, @NonNull Collection<String> keys,
                                     @NonNull Callback<RemoteUserDataInfo> callback)
    {
        Map<String, Object> fields = fields(type);
        // The keys are copied into a list, as in getRemoteUserDataByKeys.
        fields.put("keys", new ArrayList<>(keys));
        send(CCService.REMOTE_USER_DATA_REMOVE, fields, 2, null, null, callback);
    }
}
