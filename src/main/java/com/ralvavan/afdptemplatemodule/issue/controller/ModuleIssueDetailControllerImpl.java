/*
 * Extends the store kit issue-detail controller so that user actions on an issue also leave a
 * trace. Each override calls the superclass first and only then acts. Reading stores the current
 * issue as the last one read. Downloading, cancelling, deleting, buying and purchase results each
 * send an analytics event for the current issue with a fixed path suffix. The event is sent once
 * super returns, with no check of what that call achieved.
 */
package com.ralvavan.afdptemplatemodule.issue.controller;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralvavan.afdptemplatemodule.utils.KioskUtils;
import com.ralvavan.analyticsmanagerlibrary.DefaultAnalyticsEvent;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.storekit.controller.implement.StoreKitIssueDetailControllerImpl;

import java.util.HashMap;
import java.util.Map;

public class ModuleIssueDetailControllerImpl extends StoreKitIssueDetailControllerImpl {


    public ModuleIssueDetailControllerImpl(Context context) {
        super(context);
    }

    @Override
    public void read(final Activity activity, String sourceId, Map<String, Object> readerExtras, String forceIssueId, KioskDialogListener forceRenewDialogListener) {
        super.read(activity, sourceId, readerExtras, forceIssueId, forceRenewDialogListener);
        // Reads the inherited current issue after super.read, so it reflects whatever issue
        // super.read leaves selected.
        KioskUtils.saveLastReading(activity, _currentIssueKiosk);

    }

    @Override
    public void download(final String sourceId) {
        super.download(sourceId);
        // The "/Download/Succeeded" event depends only on super.download returning, not on any
        // completion result.
        KioskUtils.sendAnalyticsEvents(getCurrentIssueKiosk(), "/Download/Succeeded");
    }

    @Override
    public void buy(@NonNull Activity contextActivity, @NonNull SourceInfo.SourceType sourceType, @NonNull SourceInfo.SourceFormatType sourceFormatType) {
        super.buy(contextActivity, sourceType, sourceFormatType);
        KioskUtils.sendAnalyticsEvents(getCurrentIssueKiosk(), "/Purchase");
    }

    @Override
    public void cancelDownload(String sourceId) {
        super.cancelDownload(sourceId);
        KioskUtils.sendAnalyticsEvents(getCurrentIssueKiosk(), "/Download/Canceled");
    }

    @Override
    public void delete() {
        super.delete();
        KioskUtils.sendAnalyticsEvents(getCurrentIssueKiosk(), "/Remove");
    }

    @Override
    public void onPurchaseCompleted(String requestId, String productId) {
        super.onPurchaseCompleted(requestId, productId);
        KioskUtils.sendAnalyticsEvents(getCurrentIssueKiosk(), "/Purchase/Succeeded");
    }

    @Override
    public void onPurchaseFailed(String requestId, ConnectionError connectionError, boolean errorMessageAlreadyShown) {
        super.onPurchaseFailed(requestId, connectionError, errorMessageAlreadyShown);
        // A purchase failure is reported as "/Purchase/Canceled" whatever the connection error or
        // errorMessageAlreadyShown value.
        KioskUtils.sendAnalyticsEvents(getCurrentIssueKiosk(), "/Purchase/Canceled");
    }

    @Override
    public void setCurrentIssueKiosk(IssueKiosk issueKiosk) {
        super.setCurrentIssueKiosk(issueKiosk);
        // An empty or null name gives an empty path; otherwise the name gets a leading slash, so a
        // name "March" gives "/March". A null issueKiosk throws NullPointerException at getName,
        // after super has already stored it.
        String viewPathString = TextUtils.isEmpty(issueKiosk.getName()) ? "" : "/" + issueKiosk.getName();
        Map<String, String> issueData = new HashMap<>();
        issueData.put(DefaultAnalyticsEvent.AnalyticsPropertyKeys.VIEW_PATH.name(), viewPathString);
    }

}
