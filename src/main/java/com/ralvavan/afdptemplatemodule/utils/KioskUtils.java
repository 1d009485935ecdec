package com.ralvavan.afdptemplatemodule.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.ralvavan.afdptemplatemodule.ModuleKioskApplication;
import com.ralvavan.afdptemplatemodule.ModuleSharedPrefManager;
import com.ralvavan.analyticsmanagerlibrary.DefaultAnalyticsEvent;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.reader.ReaderActivity;

import java.util.Map;

/**
 * Reader start, last readings and issue events of the kiosk template
 */
public class KioskUtils {

    /**
     * Opens the reader on the downloaded document of the issue
     *
     * @param activity          the activity that opens the reader
     * @param issueKiosk        the issue to read
     * @param sourceId          id of the source read
     * @param uniqueId          unique id of the reading
     * @param zavePath          path of the downloaded document
     * @param readerExtras      extras of the reader (issue data, reading history ...)
     */
    public static void startReader(Activity activity, IssueKiosk issueKiosk, String sourceId, String uniqueId, String zavePath, Map<String, Object> readerExtras) {
        activity.startActivity(ReaderActivity.createIntent(activity, zavePath, readerExtras));
    }

    /**
     * Puts the issue first in the last readings of the current user
     *
     * @param activity   a context
     * @param issueKiosk the issue opened
     */
    public static void saveLastReading(Activity activity, IssueKiosk issueKiosk) {
        if (activity == null || issueKiosk == null || TextUtils.isEmpty(issueKiosk.getId())) {
            return;
        }
        String cryptedMail = KioskKitController.getInstance(activity).getUserData().getAccount().getCryptedMail();
        new ModuleSharedPrefManager(activity, cryptedMail).addLastReadingId(issueKiosk.getId());
    }

    /**
     * Sends an event about the issue to the analytics
     *
     * @param issueKiosk the issue
     * @param path       the action on the issue ("/Purchase", "/Download/Succeeded" ...)
     */
    public static void sendAnalyticsEvents(IssueKiosk issueKiosk, String path) {
        if (issueKiosk == null) {
            return;
        }
        DefaultAnalyticsEvent analyticsEvent = new DefaultAnalyticsEvent()
                .putProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.CATEGORY, "issue")
                .putProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.ACTION, path)
                .putProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.LABEL, issueKiosk.getName())
                .putProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.STAT_IDENTIFIER, issueKiosk.getId());
        ModuleKioskApplication.getInstance().getKioskControllerFactory().getAnalyticsController().sendEvent(analyticsEvent);
    }
}
