/*
 * Shows the user's library: a list of issues, a last-read list, and a no-content view for empty or
 * failed loads. The factory-made controllers are created once in onCreate; each onResume reloads
 * by hiding the no-content view and asking the init controller to build the library, which answers
 * in onLibraryInitialized. Account changes, a used voucher and a successful subscription also
 * reload. onPause removes the listeners that onResume added. The empty-state flag and the last
 * error message are saved and restored when the view is rebuilt.
 */
package com.ralvavan.afdptemplatenextgen.library.fragment;

import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.afdptemplatemodule.ModuleKioskApplication;
import com.ralvavan.afdptemplatenextgen.NextGenApplication;
import com.ralvavan.afdptemplatenextgen.R;
import com.ralvavan.afdptemplatenextgen.controller.LibraryInitController;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.LibraryInitControllerInterface;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.RefreshIssueFragmentControllerInterface;
import com.ralvavan.afdptemplatenextgen.library.view.LibraryListView;
import com.ralvavan.afdptemplatenextgen.library.view.lastread.LastReadListView;
import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationInterface;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.view.generic.BaseListNoContentItemView;

import java.util.List;

public class LibraryFragment extends Fragment implements LibraryInitController.OnLibraryInitializedListener, RefreshIssueFragmentControllerInterface.RefreshIssueFragmentListener, SubscriptionPresentationInterface.SubscriptionPresentationListener {

    /**
     * Bundle keys for the view state saved in onSaveInstanceState and read back in onCreateView.
     */
    private static final String IS_IN_EMPTY_STATE = "isInEmptyState";
    private static final String ERROR_MSG = "errorMsg";

    protected SubscriptionPresentationInterface _subscriptionPresentation;

    private LibraryInitControllerInterface _controller;
    private LibraryListView _libraryListView;
    private LastReadListView _lastReadListView;
    private RefreshIssueFragmentControllerInterface _refreshController;
    private BaseListNoContentItemView _baseListNoContentItemView;
    /**
     * Error from the latest library load; only its message is saved, and only when the error is
     * non-null.
     */
    private ConnectionError _error;

    public static LibraryFragment newInstance() {
        return new LibraryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the controllers and _error across configuration changes,
        // while the views are inflated anew each time.
        setRetainInstance(true);

        _controller = NextGenApplication.getInstance().getKioskControllerFactory().getLibraryInitController();
        _refreshController = NextGenApplication.getInstance().getKioskControllerFactory().getRefreshIssueFragmentController();
        // The refresh controller reports back to this fragment, which is registered before the
        // first onResume.
        _refreshController.setRefreshIssueFragmentListener(this);

        _subscriptionPresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getSubscriptionPresentation();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.library_fragment, container, false);
        _libraryListView = (LibraryListView) inflatedView.findViewById(R.id.library_list_view);
        _lastReadListView = (LastReadListView) inflatedView.findViewById(R.id.library_lastread);
        _baseListNoContentItemView = (BaseListNoContentItemView) inflatedView.findViewById(R.id.no_content_view);

        // The spinner stays until onLibraryInitialized or displayNoContentView turns it off.
        StoreKitViewUtil.setProgressBar(_libraryListView, true);

        // The container is nullable here, so the list gets a size hint only when it exists.
        if (container != null) {
            _libraryListView.setContainerSize(new Point(container.getMeasuredWidth(), container.getMeasuredHeight()));
        }
        // The empty state is restored with the default empty text, and any saved error message
        // then replaces that text; the next onResume still hides the view and loads again.
        if (savedInstanceState != null) {
            boolean isInEmptyState = savedInstanceState.getBoolean(IS_IN_EMPTY_STATE, false);
            if (isInEmptyState) {
                displayNoContentView(null);
            }
            final String errorMsg = savedInstanceState.getString(ERROR_MSG);
            if (!TextUtils.isEmpty(errorMsg)) {
                _baseListNoContentItemView.setNoContentText(errorMsg);
            }
        }

        return inflatedView;
    }

    @Override
    public void onResume() {
        super.onResume();

        ModuleKioskApplication.getInstance().getKioskControllerFactory().getAnalyticsController().sendView("library");
        _refreshController.onResumeController();
        _subscriptionPresentation.addListener(this);

        // Every resume starts a fresh load, so returning to the screen picks up changes made
        // elsewhere.
        updateData();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with onResumeController in onResume, so the refresh controller runs only while the
        // fragment is resumed.
        _refreshController.onDestroyController();
        _subscriptionPresentation.removeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The empty state is not tracked in a field; it is read from the no-content view's
        // visibility.
        boolean isInEmptyState = _baseListNoContentItemView.getVisibility() == View.VISIBLE;
        outState.putBoolean(IS_IN_EMPTY_STATE, isInEmptyState);

        if (_error != null) {
            outState.putString(ERROR_MSG, _error.getMessage());
        }
    }

    /**
     * A null or successful error shows the default empty-purchases text with a null type; any
     * other error shows its own type and message. In both cases the spinner is hidden.
     */
    private void displayNoContentView(ConnectionError error) {
        _baseListNoContentItemView.setVisibility(View.VISIBLE);

        Pair<ConnectionError.ConnectionErrorType, String> noContentData;

        if (error == null || ConnectionError.isSuccess(error)) {
            noContentData = new Pair<>(null, getResources().getString(R.string.afsmt_empty_purchased_content));
        } else {
            noContentData = new Pair<>(error.getType(), error.getMessage());
        }

        _baseListNoContentItemView.updateModel(noContentData);
        StoreKitViewUtil.setProgressBar(_libraryListView, false);
    }

    @Override
    public void onAccountStateChanged(UserData data) {
        updateData();
    }

    /**
     * Clears any stale empty view before the load; the result arrives later through
     * onLibraryInitialized.
     */
    private void updateData() {
        _baseListNoContentItemView.setVisibility(View.GONE);
        _controller.initializeLibrary(this);
    }

    @Override
    public void onUseVoucherCompleted(String code) {
        updateData();
    }

    @Override
    public void onUseVoucherFailed(String code, ConnectionError error) {

    }

    @Override
    public void onLibraryInitialized(final int libraryViewType, List<Title> titles, ConnectionError error) {

        StoreKitViewUtil.setProgressBar(_libraryListView, false);
        _error = error;
        _libraryListView.setLastReadToDisplay(true);
        _libraryListView.setNeedToUpdateLastRead(true);
        if (_lastReadListView != null) {
            // Type 0 clears the last-read model at once. Type 1 with titles waits until the list
            // reports enough issues, and type 1 with no titles clears it at once.
            if (libraryViewType == 0) {
                _lastReadListView.updateModel(null);
            } else if (1 == libraryViewType) {
                if (titles == null || titles.isEmpty()) {
                    _lastReadListView.updateModel(null);
                } else {
                    _libraryListView.setIssuesLoadedListener(new LibraryListView.IssuesLoadedListener() {
                        @Override
                        public void enoughIssuesLoaded() {
                            // The listener removes itself first, so the last-read update runs only
                            // once per load.
                            _libraryListView.setIssuesLoadedListener(null);
                            _lastReadListView.updateModel(null);
                        }
                    });
                }
            }
        }

        // Type 2 always ends in the empty state: with three titles and type 2, the list is still
        // cleared and the no-content view is shown with the given error.
        if (titles == null || titles.isEmpty() || libraryViewType == 2) {
            _libraryListView.clear();
            displayNoContentView(error);
        } else {
            // Only type 1 passes the first title's id to the list; other types, or a null first
            // title, pass null.
            if (titles.get(0) != null && 1 == libraryViewType) {
                _libraryListView.updateModel(titles.get(0).getId());
            } else {
                _libraryListView.updateModel(null);
            }
        }
    }

    @Override
    public void onSubscribe(@Nullable Product subscription, @Nullable String titleID, @NonNull PurchaseCallbackType purchaseCallbackType) {
        // Only a successful purchase reloads; other callback types leave the library as it is.
        if (PurchaseCallbackType.SUCCESS.equals(purchaseCallbackType)) {
            updateData();
        }
    }
}
