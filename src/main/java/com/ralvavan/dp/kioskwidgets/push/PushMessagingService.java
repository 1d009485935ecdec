package com.ralvavan.dp.kioskwidgets.push;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the Firebase push messages and hands each one on as the local broadcast "PUSH_INTENT_RECEIVED" (extra
 * "PUSH_INTENT_DATA": the RemoteMessage), which the app's {@link PushReceiver} and the Localytics controller listen to.
 */
public class PushMessagingService extends FirebaseMessagingService {

    public static final String PUSH_INTENT_RECEIVED = "PUSH_INTENT_RECEIVED";
    public static final String PUSH_INTENT_DATA = "PUSH_INTENT_DATA";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PushReceiver.register(getApplicationContext());
        Intent intent = new Intent(PUSH_INTENT_RECEIVED);
        intent.putExtra(PUSH_INTENT_DATA, remoteMessage);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
