/*
 * Drives the actions on a single issue (reading, downloading, buying, cancelling and deleting)
 * against one current IssueKiosk held by the controller, and fans the outcomes out to a list of
 * registered listeners. Download outcomes come back through a one-shot listener on the download
 * manager. Purchase outcomes come back because the controller passes itself as the purchase
 * listener. setCurrentIssueKiosk must be called before the issue actions, since each of them hands
 * the stored kiosk to the issue manager.
 */
package com.ralvavan.storekit.controller.implement;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.StoreKitIssueDetailControllerInterface;
import com.ralvavan.storekit.controller.listener.StoreKitIssueDetailControllerListener;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreKitIssueDetailControllerImpl implements StoreKitIssueDetailControllerInterface, KioskKitPurchaseListener {

    protected IssueManagerInterface _issueManager;
    protected Context _context;
    protected TitleServiceInterface _titleService;
    protected Title _title;
    /**
     * Every issue action below uses this kiosk; it stays null until setCurrentIssueKiosk is
     * called.
     */
    protected IssueKiosk _currentIssueKiosk;

    /**
     * Receives download and purchase outcomes. Listeners are notified in the order they were
     * added.
     */
    protected List<StoreKitIssueDetailControllerListener> _issueDetailListenerList;

    @Override
    public void addIssueDetailListener(StoreKitIssueDetailControllerListener issueDetailListener) {
        // Adding the same listener twice is ignored, so each listener is notified at most once per
        // event.
        if (!_issueDetailListenerList.contains(issueDetailListener)) {
            _issueDetailListenerList.add(issueDetailListener);
        }
    }

    @Override
    public void removeIssueDetailListener(@Nullable StoreKitIssueDetailControllerListener issueDetailListener) {
        // Removing a listener that was never added, or null, leaves the list unchanged.
        _issueDetailListenerList.remove(issueDetailListener);
    }

    public StoreKitIssueDetailControllerImpl(Context context) {
        _context = context;

        _issueManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager();
        _titleService = StoreKitApplication.getInstance().getKioskKitServiceFactory().getTitleService();

        _issueDetailListenerList = new ArrayList<StoreKitIssueDetailControllerListener>();
    }

    @Override
    public IssueKiosk getCurrentIssueKiosk() {
        return _currentIssueKiosk;
    }

    @Override
    public void setCurrentIssueKiosk(IssueKiosk issueKiosk) {
        _currentIssueKiosk = issueKiosk;
    }

    @Override
    public void getTitle(String titleID, final TitleListener listener) {
        _titleService.retrieveTitleByBundleID(titleID, 259, new Callback<Title>() {
            @Override
            public void callback(@Nullable Title title, int validationFlags, @NonNull ConnectionError error) {
                // The title is delivered when it is non-null. A null title is delivered only when
                // bit 0x10000 of validationFlags is clear and the error type is NoError. For
                // example, flags 0x10000 with a null title produce no call at all. validationFlags
                // is forwarded so the listener can inspect the same bits.
                if ((title != null || (((validationFlags & 0x10000) == 0) && ConnectionError.ConnectionErrorType.NoError == error.getType())) && listener != null) {
                    listener.onTitleGot(title, validationFlags);
                }
            }
        });
    }

    @Override
    public boolean isConnectedToAccount() {
        // This reports whether the KioskKit controller for this context is linked to an account.
        return KioskKitController.getInstance(_context).isLinked();
    }

    @Override
    public void read(Activity activity, String sourceId, Map<String, Object> readerExtras, String issueId) {
    }

    @Override
    public void read(Activity activity, String sourceId, Map<String, Object> readerExtras, String issueId, KioskDialogListener dialogListener) {
        // The dialog listener is set before read starts, so any dialog the read raises reaches it.
        _issueManager.setReadDialogListener(dialogListener);
        _issueManager.read(activity, _currentIssueKiosk, sourceId, readerExtras);
    }

    @Override
    public void download(final String sourceId) {
        // The listener is registered before the download is started, so a completion reported
        // right away is not missed.
        ZaveDownloadManager.getInstance(_context).addListener(new ZaveDownloadManager.ZaveDownloadManagerListener() {
            @Override
            public void onProgressChanged(String zaveId, HashMap<String, Object> tags, int globalProgress, int firstPartProgress) {
            }

            @Override
            public void onFirstPartCompleted(String zaveId, HashMap<String, Object> tags, boolean hasMultiplePart) {
            }

            @Override
            public void onCompleted(String zaveId, HashMap<String, Object> tags) {
                // Matching is by substring, so this listener reacts to any download whose id
                // contains sourceId.
                if (zaveId.contains(sourceId)) {
                    for (StoreKitIssueDetailControllerListener listener : _issueDetailListenerList) {
                        listener.onIssueDownloadSuccess(sourceId);
                    }
                    // Each terminal event (completed, canceled or failed) unregisters this
                    // listener, so a download produces one final notification per call to
                    // download.
                    ZaveDownloadManager.getInstance(_context).removeListener(this);
                }
            }

            @Override
            public void onCanceled(String zaveId, HashMap<String, Object> tags) {
                if (zaveId.contains(sourceId)) {
                    for (StoreKitIssueDetailControllerListener listener : _issueDetailListenerList) {
                        listener.onIssueDownloadCanceled(sourceId);
                    }
                    ZaveDownloadManager.getInstance(_context).removeListener(this);
                }
            }

            @Override
            public void onExceptionOccurred(String zaveId, HashMap<String, Object> tags, Exception e) {
                if (zaveId.contains(sourceId)) {
                    for (StoreKitIssueDetailControllerListener listener : _issueDetailListenerList) {
                        listener.onIssueDownloadFailed(sourceId, e);
                    }
                    ZaveDownloadManager.getInstance(_context).removeListener(this);
                }
            }

        });

        _issueManager.download(_context, _currentIssueKiosk, sourceId);
    }

    @Override
    public void buy(@NonNull Activity activity, @NonNull SourceInfo.SourceType sourceType,
                    @NonNull SourceInfo.SourceFormatType formatType) {
        // Passing this as the purchase listener routes the result back to onPurchaseFailed or
        // onPurchaseCompleted below.
        _issueManager.buy(activity, _currentIssueKiosk, sourceType, formatType, this);
    }

    @Override
    public void cancelDownload(String sourceId) {
        _issueManager.cancelDownload(_context, _currentIssueKiosk, sourceId);
    }

    @Override
    public void delete() {
        _issueManager.deleteZaves(_currentIssueKiosk);
    }

    @Override
    public void acquiredFromSubscription(@NonNull IssueKiosk issueKiosk) {
        _issueManager.acquiredFromSubscription(issueKiosk);
    }

    @Override
    public void onPurchaseFailed(String requestId, ConnectionError error, boolean errorMessageAlreadyShown) {
        // Failures are forwarded to every listener with the error; requestId and
        // errorMessageAlreadyShown are not passed on.
        for (StoreKitIssueDetailControllerListener listener : _issueDetailListenerList) {
            listener.onIssueBoughtFailed(error);
        }
    }

    @Override
    public void onPurchaseCompleted(String requestId, String productId) {
        // The title service caches are cleared before listeners hear of the success, so any title
        // request they make in response comes after the clear.
        _titleService.invalidateCaches();
        for (StoreKitIssueDetailControllerListener listener : _issueDetailListenerList) {
            listener.onIssueBoughtSucceed(productId);
        }
    }
}
