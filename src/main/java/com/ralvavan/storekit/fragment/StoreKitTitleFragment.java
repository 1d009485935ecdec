/*
 * Shows the detail screen for one store title and reloads it after a successful subscription. The
 * newInstance methods store either the serialized Title and its id, or just the id. onCreateView
 * resolves _titleId from those arguments and asks the detail view to load it. The fragment listens
 * to the subscription presentation only between onResume and onPause.
 */
package com.ralvavan.storekit.fragment;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationInterface;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.view.detailview.StoreKitTitleDetailView;

import java.io.Serializable;

public class StoreKitTitleFragment extends Fragment implements SubscriptionPresentationInterface.SubscriptionPresentationListener
{
    public final static String ARG_FRAGMENT_ITEM = "ARG_FRAGMENT_ITEM";
    public final static String ARG_FRAGMENT_ITEM_ID = "ARG_FRAGMENT_ITEM_ID";

    /**
     * Set in onCreateView; null before then, which onSubscribe checks.
     */
    protected StoreKitTitleDetailView _titleDetailView;

    /**
     * Null when the fragment has no arguments; loading and reloading skip an empty id.
     */
    protected String _titleId;

    protected SubscriptionPresentationInterface _subscriptionPresentation;

    /**
     * Create a new StoreKitTitleFragment using directly an Title.
     * 
     * @param model : Title
     * @return StoreKitTitleFragment
     */
    public static StoreKitTitleFragment newInstance(Title model)
    {
        StoreKitTitleFragment f = new StoreKitTitleFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_FRAGMENT_ITEM, model);
        // The id is stored too, so onCreateView can fall back on it.
        args.putString(ARG_FRAGMENT_ITEM_ID, model.getId());
        f.setArguments(args);

        return f;
    }

    /**
     * Create a new StoreKitTitleFragment using directly an Title id.
     * 
     * @param modelId : Title id
     * @return StoreKitTitleFragment
     */
    public static StoreKitTitleFragment newInstance(String modelId)
    {
        StoreKitTitleFragment f = new StoreKitTitleFragment();

        Bundle args = new Bundle();
        args.putString(ARG_FRAGMENT_ITEM_ID, modelId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Fetched in onCreate, before onResume registers the listener.
        _subscriptionPresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getSubscriptionPresentation();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = LayoutInflater.from(getActivity()).inflate(getContentViewId(), container, false);

        // The view under getDetailViewId must be a StoreKitTitleDetailView, or this cast throws.
        _titleDetailView = (StoreKitTitleDetailView)rootView.findViewById(getDetailViewId());

        if (getArguments() != null)
        {
            Serializable object = getArguments().getSerializable(ARG_FRAGMENT_ITEM);
            String id = getArguments().getString(ARG_FRAGMENT_ITEM_ID);

            // instanceof is false for null, so a fragment built from an id string alone uses that
            // id.
            if (object instanceof Title)
            {
                Title title = (Title)object;
                _titleId = title.getId();
            }
            else
            {
                _titleId = id;
            }
        }

        if (!TextUtils.isEmpty(_titleId))
        {
            _titleDetailView.updateModel(_titleId);
        }

        return rootView;
    }

    @LayoutRes
    protected int getContentViewId()
    {
        // Overriding layouts must contain the view named by getDetailViewId.
        return R.layout.fragment_storekit_detail_title;
    }

    /**
     * Get the id of {@link StoreKitTitleDetailView} in the layout for Store Title detail
     *
     * @return a int corresponding to the resource ID
     */
    @IdRes
    protected int getDetailViewId()
    {
        return R.id.fragment_detail_globalview;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Paired with removal in onPause, so onSubscribe is only called while resumed.
        _subscriptionPresentation.addListener(this);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        _subscriptionPresentation.removeListener(this);
    }



    @Override
    public void onSubscribe(@Nullable Product product, @Nullable String productId, @NonNull PurchaseCallbackType callbackType)
    {
        // Reloads only when an id and the view both exist and the purchase succeeded; other
        // callback types leave the view unchanged.
        if (!TextUtils.isEmpty(_titleId))
        {
            if (_titleDetailView != null)
            {
                if (PurchaseCallbackType.SUCCESS.equals(callbackType))
                {
                    _titleDetailView.updateModel(_titleId);
                }
            }
        }
    }

}
