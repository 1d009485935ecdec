package com.ralvavan.dp.kioskwidgets.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;

import java.util.List;

/**
 * Subscribes the device to the push notifications of the titles, through the KioskKitController.
 */
public class PushController {

    private static final String SHARED_PREFS_PUSH = "kiosk_push_controller";
    private static final String KEY_SUBSCRIBED = "isSubscribedToPush";

    private static PushController sInstance;

    private final Context _context;
    private final KioskKitController _kkController;

    private PushController(Context context) {
        _context = context.getApplicationContext();
        _kkController = KioskKitController.getInstance(_context);
    }

    public static synchronized PushController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushController(context);
        }
        return sInstance;
    }

    /**
     * @return whether the push settings hold a value for the key
     */
    public boolean containsValue(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    /**
     * Subscribes the device to the notifications, without title.
     */
    public void subscribeToNotification() {
        subscribeToNotifications(null);
    }

    /**
     * Subscribes the device to the notifications of the titles.
     */
    public void subscribeToNotifications(List<String> titleIds) {
        subscribeToDownloadInBackground(titleIds, null);
    }

    /**
     * Subscribes the device to the notifications of the titles, whose issues may then be downloaded in the background.
     */
    public void subscribeToDownloadInBackground(final List<String> titleIds, final PushControllerTitleListener listener) {
        _kkController.requestPushSubscribe(titleIds, new KioskKitPushNotificationsSubscriptionListener() {
            @Override
            public void onPushNotificationsSubscriptionCompleted() {
                saveSubscribed(true);
                if (listener != null) {
                    listener.onPushSubscribedToTitle(titleIds);
                }
            }

            @Override
            public void onPushNotificationsSubscriptionFailed(ConnectionError error) {
                if (listener != null) {
                    listener.onPushTitleError(titleIds, error);
                }
            }
        });
    }

    /**
     * Unsubscribes the device from the notifications.
     */
    public void unsubscribeToNotification() {
        _kkController.requestPushUnsubscribe(new KioskKitPushNotificationsUnsubscriptionListener() {
            @Override
            public void onPushNotificationsUnsubscriptionCompleted() {
                saveSubscribed(false);
            }

            @Override
            public void onPushNotificationsUnsubscriptionFailed(ConnectionError error) {
            }
        });
    }

    private void saveSubscribed(boolean subscribed) {
        getPreferences(_context).edit().putBoolean(KEY_SUBSCRIBED, subscribed).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFS_PUSH, Context.MODE_PRIVATE);
    }

    /**
     * Notified of the result of a subscription to title notifications.
     */
    public interface PushControllerTitleListener {

        void onPushSubscribedToTitle(List<String> titleIds);

        void onPushTitleError(List<String> titleIds, ConnectionError error);
    }
}
