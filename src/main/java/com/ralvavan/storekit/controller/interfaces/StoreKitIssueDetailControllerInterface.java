package com.ralvavan.storekit.controller.interfaces;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.storekit.controller.listener.StoreKitIssueDetailControllerListener;

import java.util.Map;

public interface StoreKitIssueDetailControllerInterface {

    /**
     * Add a {@link StoreKitIssueDetailControllerListener} to listen for buy/purchase states
     *
     * @param issueDetailControllerListener listener to add
     */
    void addIssueDetailListener(StoreKitIssueDetailControllerListener issueDetailControllerListener);

    /**
     * Remove the given {@link StoreKitIssueDetailControllerListener}
     *
     * @param issueDetailControllerListener listener to remove
     */
    void removeIssueDetailListener(StoreKitIssueDetailControllerListener issueDetailControllerListener);

    /**
     * Set the current {@link IssueKiosk}
     *
     * @param currentIssueKiosk current issue
     */
    void setCurrentIssueKiosk(IssueKiosk currentIssueKiosk);

    /**
     * Returns the current {@link IssueKiosk} (if one is set)
     *
     * @return the current issue kiosk
     */
    IssueKiosk getCurrentIssueKiosk();

    /**
     * retrieve the {@link Title} given the titleId and the {@link com.ralvavan.storekit.controller.interfaces.StoreKitIssueDetailControllerInterface.TitleListener}.
     *
     * @param titleId appId of the target title.
     */
    void getTitle(String titleId, final TitleListener listener);

    /**
     * Returns <b>true</b> if the current user is currently connected with an AquaAccount, <b>false</b> otherwise.
     *
     * @return status about aqua account used by the user
     */
    boolean isConnectedToAccount();

    /**
     * Read the current {@link IssueKiosk}
     *
     * @param activity current activity
     */
    void read(Activity activity, String location, final Map<String, Object> extraInfo, String scheme);

    /**
     * Do as {@link #read(Activity, String, Map, String)} and add a {@link KioskDialogListener}
     *
     * @param activity      activity
     * @param location      the location.[Optional, use to track]
     * @param extraInfo     extra info to send to the reading activity.[Optional, use to track]
     * @param scheme        scheme of the title
     * @param dialogListner The KioskDialog listener to execute when loading the magazine view
     */
    void read(Activity activity, String location, final Map<String, Object> extraInfo, String scheme, KioskDialogListener dialogListner);

    /**
     * Cancel the download of the current issue or the given one
     *
     * @param issueId (will use the current issue kiosk if this one is not specified)
     */
    void cancelDownload(String issueId);

    /**
     * Download only the current {@link IssueKiosk}, or the one passed as parameter.
     *
     * @param issueId issue id to download (if set, current issue kiosk will be updated with it)
     */
    void download(String issueId);

    /**
     * Delete the current {@link IssueKiosk}
     */
    void delete();

    /**
     * Called when the user has to buy an {@link IssueKiosk}
     *
     * @param type tyepe of the source
     */
    void buy(@NonNull Activity activity, @NonNull SourceInfo.SourceType type, @NonNull SourceInfo.SourceFormatType formatType);

    /**
     * Called when the user gets the current or give source Info {@link IssueKiosk}, by their {@link Category} Subscription
     *
     * @param sourceInfo source info to get
     */
    void acquiredFromSubscription(@NonNull IssueKiosk sourceInfo);

    public interface TitleListener {
        void onTitleGot(final Title title, int flags);
    }

}
