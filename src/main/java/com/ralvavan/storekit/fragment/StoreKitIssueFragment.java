/*
 * Shows the detail screen for one store issue and reloads it after subscriptions and purchase
 * restores. The newInstance methods store either the serialized Issue and its id, or just the id;
 * onCreateView resolves _issueId from them, reads the read/buy deeplink flags from the host
 * activity's intent, and asks the detail view to load the issue. Between onResume and onPause the
 * fragment is registered with the subscription and restore presentations, and their callbacks
 * reload the view through updateUI (onSubscribe only on SUCCESS). The detail view queries and
 * clears the deeplink flags through the listener methods, and an optional share menu item hands
 * the issue id to a sharing helper.
 */
package com.ralvavan.storekit.fragment;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskwidgets.presentation.restore.RestorePresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationInterface;
import com.ralvavan.framework.utils.graphics.drawable.DrawableUtils;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.listener.StoreKitDeeplinkListener;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.view.detailview.StoreKitIssueDetailView;

import java.io.Serializable;

public class StoreKitIssueFragment extends Fragment implements StoreKitDeeplinkListener, SubscriptionPresentationInterface.SubscriptionPresentationListener,
        SubscriptionPresentationInterface.SubscriptionConsumer, RestorePresentationInterface.RestorePresentationListener, RestorePresentationInterface.RestoreConsumer
{
    public final static String ARG_FRAGMENT_ITEM = "ARG_FRAGMENT_ITEM";
    public final static String ARG_FRAGMENT_ITEM_ID = "ARG_FRAGMENT_ITEM_ID";

    /**
     * Assigned in onCreateView, so it is null before the view exists; updateUI checks for that.
     */
    protected StoreKitIssueDetailView _storeKitIssueDetailView;

    /**
     * Stays null when the fragment has no arguments; updateModel, updateUI and sharing all skip an
     * empty id.
     */
    protected String _issueId;

    /**
     * Mirror booleans in the activity's intent extras; reset on each onCreateView and cleared by
     * the cancel callbacks.
     */
    protected boolean _readDeeplinkReceived;
    protected boolean _buyDeeplinkReceived;
    /**
     * Both presentations are fetched in onCreate, which runs before onResume registers this
     * fragment with them.
     */
    protected SubscriptionPresentationInterface _subscriptionPresentation;
    protected RestorePresentationInterface _restorePresentation;

    /**
     * Create a new StoreKitIssueFragment using directly an Issue.
     * 
     * @param model : Issue
     * @return StoreKitIssueFragment
     */
    public static StoreKitIssueFragment newInstance(Issue model)
    {
        StoreKitIssueFragment f = new StoreKitIssueFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_FRAGMENT_ITEM, model);
        // The id is stored as well, so onCreateView can use it if the serialized Issue is absent.
        args.putString(ARG_FRAGMENT_ITEM_ID, model.getId());
        f.setArguments(args);

        return f;
    }

    /**
     * Create a new StoreKitIssueFragment using directly an Issue id.
     * 
     * @param modelId : Issue id
     * @return StoreKitIssueFragment
     */
    public static StoreKitIssueFragment newInstance(String modelId)
    {
        StoreKitIssueFragment f = new StoreKitIssueFragment();

        Bundle args = new Bundle();
        // Without ARG_FRAGMENT_ITEM, onCreateView takes this id directly.
        args.putString(ARG_FRAGMENT_ITEM_ID, modelId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        _subscriptionPresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getSubscriptionPresentation();
        _restorePresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getRestorePresentation();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Needed for onCreateOptionsMenu to be called, so the share item can be added.
        setHasOptionsMenu(true);

        View rootView = LayoutInflater.from(getActivity()).inflate(getContentViewId(), container, false);

        // The view found under getStoreKitIssueDetailViewId must be a StoreKitIssueDetailView, or
        // this cast throws.
        _storeKitIssueDetailView = (StoreKitIssueDetailView)rootView.findViewById(getStoreKitIssueDetailViewId());

        if (getArguments() != null)
        {
            Serializable object = getArguments().getSerializable(ARG_FRAGMENT_ITEM);
            String id = getArguments().getString(ARG_FRAGMENT_ITEM_ID);

            // instanceof is false for null, so newInstance("abc") leaves object null and _issueId
            // becomes "abc".
            if (object instanceof Issue)
            {
                Issue issue = (Issue)object;
                _issueId = issue.getId();
            }
            else
            {
                _issueId = id;
            }
        }

        // Runs before updateModel, so the deeplink flags and listener are already set when the
        // detail view receives the id.
        addBehaviorToOnCreateView(rootView);

        if (!TextUtils.isEmpty(_issueId)){
            _storeKitIssueDetailView.updateModel(_issueId);
        }
        return rootView;
    }

    protected void addBehaviorToOnCreateView(View rootView)
    {
        // Reset first so a recreated view does not keep old flags when the intent has no extras.
        _readDeeplinkReceived = false;
        _buyDeeplinkReceived = false;

        /**
         * get data from deeplink intents
         */
        if (getActivity() != null)
        {
            Bundle bundle = getActivity().getIntent().getExtras();
            if (bundle != null)
            {
                // getBoolean yields false for a missing key; the deeplink listener is only
                // attached when the intent has extras.
                _readDeeplinkReceived = bundle.getBoolean("INTENT_READ_ISSUE_KEY");
                _buyDeeplinkReceived = bundle.getBoolean("INTENT_BUY_ISSUE_KEY");
                _storeKitIssueDetailView.setDeeplinkListener(this);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Paired with removal in onPause, so callbacks arrive only while the fragment is resumed.
        _restorePresentation.addListener(this);
        _subscriptionPresentation.addListener(this);

        // Passes this fragment as a consumer; its onNotifyRestoreOccurred and
        // onNotifySubscriptionOccurred both reload the view.
        _restorePresentation.beNotifiedFromPreviousRestoration(this);
        _subscriptionPresentation.beNotifiedFromPreviousSubscription(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        _restorePresentation.removeListener(this);
        _subscriptionPresentation.removeListener(this);

    }

    @Override
    public void onSubscribe(@Nullable Product product, @Nullable String title, @NonNull PurchaseCallbackType callbackType)
    {
        // Any other callback type leaves the view unchanged.
        if (PurchaseCallbackType.SUCCESS.equals(callbackType))
        {
            updateUI();
        }
    }

    @Override
    public void onNotifySubscriptionOccurred()
    {
        updateUI();
    }

    @Override
    public void onNotifyRestoreOccurred()
    {
        updateUI();
    }

    @Override
    public void onPurchasesRestored(ConnectionError connectionError)
    {
        // Reloads even when a connectionError is passed.
        updateUI();
    }

    @Override
    public String getUniqueConsumerID()
    {
        // Class simple name followed by the issue id, e.g. "StoreKitIssueFragment" and "42" give
        // "StoreKitIssueFragment42", so fragments for different issues are distinct consumers.
        return this.getClass().getSimpleName().concat(_issueId);
    }

    protected void updateUI()
    {
        // Guards against callbacks that arrive before the view exists or without an id.
        if (!TextUtils.isEmpty(_issueId) && _storeKitIssueDetailView != null)
            _storeKitIssueDetailView.updateModel(_issueId);
    }

    @LayoutRes
    protected int getContentViewId()
    {
        // Subclasses may override this, but the layout must contain the view named by
        // getStoreKitIssueDetailViewId.
        return R.layout.fragment_storekit_detail_issue;
    }

    /**
     * Get the id of {@link StoreKitIssueDetailView} in the layout for Store issue detail
     *
     * @return a int corresponding to the resource ID
     */
    @IdRes
    protected int getStoreKitIssueDetailViewId()
    {
        return R.id.fragment_detail_globalview;
    }

    @Override
    public boolean onBuyReceived()
    {
        // Reports the flag without clearing it; only onBuyCanceled clears it.
        boolean buyDeeplinkReceived = _buyDeeplinkReceived;
        return buyDeeplinkReceived;
    }

    @Override
    public void onBuyCanceled()
    {
        _buyDeeplinkReceived = false;
        // Also writes false into the activity intent, so the next onCreateView, e.g. after
        // recreation, reads false instead of replaying the buy deeplink.
        if (getActivity() != null)
            getActivity().getIntent().putExtra("INTENT_BUY_ISSUE_KEY", false);
    }

    @Override
    public boolean onReadReceived()
    {
        boolean readDeeplinkReceived = _readDeeplinkReceived;
        return readDeeplinkReceived;
    }

    @Override
    public void onReadCanceled()
    {
        _readDeeplinkReceived = false;
        // Same as onBuyCanceled, but for the read flag and its intent extra.
        if (getActivity() != null)
            getActivity().getIntent().putExtra("INTENT_READ_ISSUE_KEY", false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The share item is only added when issue sharing is enabled.
        if (StoreKitApplication.getInstance().getSocialSharingData().isIssueSharingEnabled())
        {
            Drawable icon;
            // The theme-aware getDrawable overload exists from API 21; older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                icon = getContext().getResources().getDrawable(R.drawable.ic_share_white_24dp, getActivity().getTheme());
            }
            else
            {
                icon = getContext().getResources().getDrawable(R.drawable.ic_share_white_24dp);
            }

            boolean isPaletteEnabled = getContext().getResources().getBoolean(R.bool.app_is_palette_enable);

            // Item id 10 is what onOptionsItemSelected matches.
            MenuItem item = menu.add(Menu.NONE, 10, Menu.NONE, "share");
            // With palette enabled the icon keeps its own colour; otherwise it is tinted with the
            // theme's primary opposite colour.
            if (isPaletteEnabled)
                item.setIcon(icon)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            else
                item.setIcon(DrawableUtils.changeTint(icon, StoreKitApplication.getInstance().getKioskTheme().getPrimaryOppositeColor()))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 10 :
                // Sharing needs both a host activity and an id; otherwise the selection is
                // ignored.
                if (getActivity() != null && !TextUtils.isEmpty(_issueId))
                    StoreKitViewUtil.shareIssueType(getActivity(), _issueId);
                break;
        }

        // The super result is returned even for the share item, so the selection is not reported
        // as consumed here.
        return super.onOptionsItemSelected(item);
    }
}
