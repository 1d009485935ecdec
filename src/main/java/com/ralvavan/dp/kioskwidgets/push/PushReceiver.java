package com.ralvavan.dp.kioskwidgets.push;

import android.content.Context;

import com.ralvavan.dp.connection.model.SourceInfo;

/**
 * Push notification settings that the splash screen gives before the kiosk starts: the notification
 * name and icons, the task information and the source an issue pushed for background download takes.
 */
public class PushReceiver {

    private static final String SHARED_PREFS_PUSH = "kiosk_push_receiver";
    private static final String KEY_DOWNLOAD_IN_BACKGROUND = "allowDownloadInBackground";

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
     * Whether an issue announced by a push may be downloaded in the background.
     */
    public static void allowDownloadInBackground(Context context, boolean allow) {
        context.getSharedPreferences(SHARED_PREFS_PUSH, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_DOWNLOAD_IN_BACKGROUND, allow).apply();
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
