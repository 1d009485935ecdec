package com.ralvavan.utils.firebase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.json.JSONException;

import java.util.Map;

/**
 * The app's Firebase instance, made from the google-services.json asset (see {@link JsonGoogleServices}), and its
 * push token. When Firebase gives no token (no Google Play services on the device), listeners receive a null
 * token, which the callers treat as a failed push registration.
 */
public class FirebaseUtils {

    private static final String LOG_TAG = FirebaseUtils.class.getSimpleName();
    /** Key of the Localytics payload in a push message's data. */
    private static final String LOCALYTICS_PUSH_KEY = "ll";

    /**
     * Receives the push token.
     */
    public interface FirebaseListener {
        /** @param token the push token, null or empty when there is none */
        void onTokenReceived(@Nullable String token, @Nullable FirebaseApp firebaseApp);
    }

    /**
     * Who a push message is for.
     */
    public enum PushType {
        LOCALYTICS,
        APPLICATION;

        public static PushType fromPushData(@Nullable Map pushData) {
            return pushData != null && pushData.containsKey(LOCALYTICS_PUSH_KEY) ? LOCALYTICS : APPLICATION;
        }
    }

    /** Register the device for push messages; the listener gets the token on the main thread. */
    public static void registerToPush(Context context, FirebaseListener listener) {
        getToken(context, listener);
    }

    /** Ask for the push token; the listener gets it on the main thread. */
    public static void getToken(Context context, final FirebaseListener listener) {
        final FirebaseApp app = getFirebaseApp(context);
        if (app != null) {
            try {
                FirebaseInstanceId.getInstance(app).getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        listener.onTokenReceived(task.isSuccessful() ? task.getResult().getToken() : null, app);
                    }
                });
                return;
            } catch (RuntimeException e) {
                Log.w(LOG_TAG, "No Firebase push token", e);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onTokenReceived(null, app);
            }
        });
    }

    /**
     * @return the app's Firebase instance, created on first use; null when google-services.json is missing or
     *         does not name this package
     */
    @Nullable
    public static synchronized FirebaseApp getFirebaseApp(Context context) {
        for (FirebaseApp app : FirebaseApp.getApps(context)) {
            if (JsonGoogleServices.APP_NAME.equals(app.getName())) {
                return app;
            }
        }
        try {
            JsonGoogleServices services = new JsonGoogleServices(context);
            if (TextUtils.isEmpty(services.getAppId())) {
                return null;
            }
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(services.getAppId())
                    .setApiKey(services.getApiKey())
                    .setGcmSenderId(services.getSenderId())
                    .setStorageBucket(services.getStorageBucket())
                    .setDatabaseUrl(services.getFirebaseUrl())
                    .build();
            return FirebaseApp.initializeApp(context.getApplicationContext(), options, JsonGoogleServices.APP_NAME);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Invalid google-services.json", e);
            return null;
        }
    }
}
