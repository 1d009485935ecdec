/*
 * Shows one category's detail view inside a fragment and reloads it after a successful
 * subscription purchase. A factory method stores the category, or just its id, in the arguments.
 * onCreateView inflates the layout, resolves the id and asks the detail view to load it. onCreate
 * fetches the subscription presentation, and onResume and onPause register and unregister this
 * fragment as its listener, so reloads happen only while the fragment is resumed.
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
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationInterface;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.view.detailview.StoreKitCategoryDetailView;

import java.io.Serializable;

public class StoreKitCategoryFragment extends Fragment implements SubscriptionPresentationInterface.SubscriptionPresentationListener {

    public static final String ARG_FRAGMENT_ITEM = "ARG_FRAGMENT_ITEM";
    public static final String ARG_FRAGMENT_ITEM_ID = "ARG_FRAGMENT_ITEM_ID";

    protected StoreKitCategoryDetailView _categoryDetailView;
    protected SubscriptionPresentationInterface _subscriptionPresentation;

    protected String _categoryId;

    /**
     * The category must be non-null because its id is read here; both the object and its id are
     * stored.
     */
    public static StoreKitCategoryFragment newInstance(Category category) {
        // create a new fragment in which we save the model to display
        StoreKitCategoryFragment fragmentDetailCategory = new StoreKitCategoryFragment();
        Bundle params = new Bundle();
        params.putSerializable(ARG_FRAGMENT_ITEM, category);
        params.putString(ARG_FRAGMENT_ITEM_ID, category.getId());
        fragmentDetailCategory.setArguments(params);
        return fragmentDetailCategory;
    }

    /**
     * Only the id is stored, so onCreateView falls back to it because ARG_FRAGMENT_ITEM is absent.
     */
    public static StoreKitCategoryFragment newInstance(String category) {
        // create a new fragment in which we save the model to display
        StoreKitCategoryFragment fragmentDetailCategory = new StoreKitCategoryFragment();
        Bundle params = new Bundle();
        params.putString(ARG_FRAGMENT_ITEM_ID, category);
        fragmentDetailCategory.setArguments(params);
        return fragmentDetailCategory;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onResume, which registers this fragment with it.
        _subscriptionPresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getSubscriptionPresentation();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity's inflater is used, and container only supplies layout parameters since
        // attachToRoot is false.
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View view = layoutInflater.inflate(getContentViewId(), container, false);
        // The view found by getDetailViewId must be a StoreKitCategoryDetailView or this cast
        // fails.
        _categoryDetailView = (StoreKitCategoryDetailView) view.findViewById(getDetailViewId());

        if (getArguments() != null) {
            Serializable category = getArguments().getSerializable(ARG_FRAGMENT_ITEM);
            String categoryId = getArguments().getString(ARG_FRAGMENT_ITEM_ID);
            // A stored Category's own id wins over the id string; e.g. newInstance("42") stores no
            // Category, so _categoryId becomes "42".
            _categoryId = category instanceof Category ? ((Category) category).getId() : categoryId;
        }
        // With a null or empty id the detail view is left without a model.
        if (!TextUtils.isEmpty(_categoryId)) {
            _categoryDetailView.updateModel(_categoryId);
        }

        return view;
    }

    /**
     * Subclasses may override this and getDetailViewId to use another layout that holds the detail
     * view.
     */
    @LayoutRes
    protected int getContentViewId() {
        return R.layout.fragment_storekit_detail_category;
    }

    @IdRes
    protected int getDetailViewId() {
        return R.id.fragment_detail_globalview;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed, so onSubscribe is delivered only between onResume and
        // onPause.
        _subscriptionPresentation.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        _subscriptionPresentation.removeListener(this);
    }

    /**
     * Only a SUCCESS purchase reloads the detail view, and only when an id and the view exist; the
     * product and user data id are not used.
     */
    @Override
    public void onSubscribe(@Nullable Product subscriptions, @Nullable String userDataId,
                            @NonNull PurchaseCallbackType purchaseType) {

        // on purchase success -> update the detailView
        if (!TextUtils.isEmpty(_categoryId) && _categoryDetailView != null && PurchaseCallbackType.SUCCESS.equals(purchaseType)) {
            _categoryDetailView.updateModel(_categoryId);
        }
    }

}
