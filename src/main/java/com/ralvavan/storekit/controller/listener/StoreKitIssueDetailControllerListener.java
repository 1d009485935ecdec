package com.ralvavan.storekit.controller.listener;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Listener fired by the {@link StoreKitIssueDetailController} which allow to get errors and to respond to UI interactions.
 */
public interface StoreKitIssueDetailControllerListener {

    /**
     * Called when an issue is download with success
     *
     * @param issueId can be <b>null</b>
     */
    void onIssueDownloadSuccess(String issueId);

    /**
     * Called when an issue download fails
     *
     * @param issueId can be <b>null</b>
     */
    void onIssueDownloadFailed(String issueId, Exception e);

    /**
     * Called when an issue download has been cancelled
     *
     * @param issueId can be <b>null</b>
     */
    void onIssueDownloadCanceled(String issueId);

    /**
     * Called when an issue has been successfully bought or subscribed
     *
     * @param downloadUrl download Url for the bought source Info
     */
    void onIssueBoughtSucceed(@NonNull String downloadUrl);

    /**
     * Called when an issue has been failed while buying or subscribing
     *
     */
    void onIssueBoughtFailed(@Nullable ConnectionError connectionError);

}
