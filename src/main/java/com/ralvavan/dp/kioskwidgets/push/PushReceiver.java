package com.ralvavan.dp.kioskwidgets.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.utils.firebase.FirebaseUtils;

import java.util.Map;

/**
 * Push notification settings that the splash screen gives before the kiosk starts: the notification
 * name and icons, the task information and the source an issue pushed for background download takes.
 * As the app's receiver of the "PUSH_INTENT_RECEIVED" broadcast, it shows each application push as a notification
 * that opens the launcher (the splash screen) on the pushed issue.
 */
public class PushReceiver extends BroadcastReceiver {

    private static final String SHARED_PREFS_PUSH = "kiosk_push_receiver";
    private static final String KEY_DOWNLOAD_IN_BACKGROUND = "allowDownloadInBackground";
    private static final String CHANNEL_ID = "push";
    /** Keys of the push data */
    private static final String DATA_ISSUE_ID = "issueId";
    private static final String DATA_MESSAGE = "message";
    /** Extras the splash screen reads (SplashscreenStoreKitActivity.PUSH_INTENT_KEY, PUSH_INTENT_ISSUE_ID_KEY) */
    private static final String PUSH_INTENT_KEY = "PUSH_INTENT_KEY";
    private static final String PUSH_INTENT_ISSUE_ID_KEY = "PUSH_INTENT_ISSUE_ID_KEY";

    private static PushReceiver sInstance;

    /** Application name shown in the notifications */
    public static String NOTIFICATION_APP_NAME;
    /** Notification icon */
    public static int NOTIFICATION_ICON;
    /** Small notification icon */
    public static int NOTIFICATION_ICON_SMALL;
    /** Gives the task information of the downloads a push starts */
    public static TaskInfoPushFactory sTaskInfoFactory;
    /** The source a push download takes */
    public static PushReceiverDownloadParams sDownloadParams;

    private PushReceiver() {
    }

    /**
     * Registers the receiver of the push broadcasts, once.
     */
    public static synchronized void register(Context context) {
        if (sInstance == null) {
            sInstance = new PushReceiver();
            LocalBroadcastManager.getInstance(context).registerReceiver(sInstance, new IntentFilter(PushMessagingService.PUSH_INTENT_RECEIVED));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        RemoteMessage remoteMessage = intent.getParcelableExtra(PushMessagingService.PUSH_INTENT_DATA);
        Map<String, String> data = remoteMessage.getData();
        if (FirebaseUtils.PushType.fromPushData(data) != FirebaseUtils.PushType.APPLICATION) {
            return;
        }
        String message = data.get(DATA_MESSAGE);
        if (TextUtils.isEmpty(message) && remoteMessage.getNotification() != null) {
            message = remoteMessage.getNotification().getBody();
        }
        Intent openIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        openIntent.putExtra(PUSH_INTENT_KEY, true);
        openIntent.putExtra(PUSH_INTENT_ISSUE_ID_KEY, data.get(DATA_ISSUE_ID));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        }
        String appName = TextUtils.isEmpty(NOTIFICATION_APP_NAME) ? context.getApplicationInfo().loadLabel(context.getPackageManager()).toString() : NOTIFICATION_APP_NAME;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(NOTIFICATION_ICON_SMALL != 0 ? NOTIFICATION_ICON_SMALL : context.getApplicationInfo().icon)
                .setContentTitle(appName)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(remoteMessage.getMessageId() != null ? remoteMessage.getMessageId().hashCode() : 0, builder.build());
    }

    /**
     * Whether an issue announced by a push may be downloaded in the background.
     */
    public static void allowDownloadInBackground(Context context, boolean allow) {
        context.getSharedPreferences(SHARED_PREFS_PUSH, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_DOWNLOAD_IN_BACKGROUND, allow).apply();
    }

    public static boolean isDownloadInBackgroundAllowed(Context context) {
        return context.getSharedPreferences(SHARED_PREFS_PUSH, Context.MODE_PRIVATE).getBoolean(KEY_DOWNLOAD_IN_BACKGROUND, false);
    }

    /**
     * The source type and format that a push download takes.
     */
    public static class PushReceiverDownloadParams {

        private final SourceInfo.SourceType _sourceType;
        private final SourceInfo.SourceFormatType _sourceFormatType;

        public PushReceiverDownloadParams(SourceInfo.SourceType sourceType, SourceInfo.SourceFormatType sourceFormatType) {
            _sourceType = sourceType;
            _sourceFormatType = sourceFormatType;
        }
    }
}
