/*
 * Wraps the four push notification services as calls to the inherited send, each building a map of
 * request fields and passing the caller's callback through. All four pass the same arguments after
 * the fields (2, null, null), so only the service and the fields differ.
 */
package com.ralvavan.dp.connection;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.request.manager.ServiceRequestManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Push notifications: "notification/subscribe", "update_location", "update_channel" and "unsubscribe".
 */
public class NotificationRequestManager extends ServiceRequestManager
{
    public NotificationRequestManager(@NonNull ConnectionManager connectionManager)
    {
        super(connectionManager);
    }

    public void subscribeToNotifications(@NonNull String pushToken, @Nullable List<String> channels, @NonNull Callback<Void> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        fields.put("pushToken", pushToken);
        // With null channels the key is left out, not sent as an empty list.
        if (channels != null)
        {
            fields.put("channels", channels);
        }
        send(CCService.NOTIFICATION_SUBSCRIBE, fields, 2, null, null, callback);
    }

    public void updateNotificationsLocation(@Nullable Location location, @NonNull Callback<Void> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        // A null location still sends the request, with no coordinates at all.
        if (location != null)
        {
            fields.put("latitude", location.getLatitude());
            fields.put("longitude", location.getLongitude());
        }
        send(CCService.NOTIFICATION_LOCATION_UPDATE, fields, 2, null, null, callback);
    }

    public void updateNotificationsChannels(@NonNull List<String> channels, @NonNull Callback<Void> callback)
    {
        Map<String, Object> fields = new HashMap<>();
        fields.put("channels", channels);
        send(CCService.NOTIFICATION_CHANNELS_UPDATE, fields, 2, null, null, callback);
    }

    public void unsubscribeToNotifications(@NonNull Callback<Void> callback)
    {
        // Unsubscribing needs no fields, but an empty map is passed instead of null.
        send(CCService.NOTIFICATION_UNSUBSCRIBE, new HashMap<String, Object>(), 2, null, null, callback);
    }
}
