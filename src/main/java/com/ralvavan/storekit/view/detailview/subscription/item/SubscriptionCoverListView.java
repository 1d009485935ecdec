/*
 * A horizontally scrolling row that holds one SubscriptionCoverView per cover id inside an inner
 * horizontal LinearLayout. Each updateModel rebuilds the row from scratch: old covers are removed
 * first, and a null list leaves the row empty.
 */
package com.ralvavan.storekit.view.detailview.subscription.item;

import android.content.Context;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;

import java.util.List;

/**
 * A row of the covers of the titles of a subscription family.
 */
public class SubscriptionCoverListView extends HorizontalScrollView implements StoreKitGenericItemInterface<List<String>> {

    private final LinearLayout _coverContainer;

    public SubscriptionCoverListView(Context context) {
        super(context);
        _coverContainer = new LinearLayout(context);
        _coverContainer.setOrientation(LinearLayout.HORIZONTAL);
        // A HorizontalScrollView takes a single child, so the covers go into this container rather
        // than into the scroll view itself.
        addView(_coverContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void updateModel(List<String> coverIds) {
        _coverContainer.removeAllViews();
        if (coverIds != null) {
            for (String coverId : coverIds) {
                SubscriptionCoverView coverView = new SubscriptionCoverView(getContext());
                _coverContainer.addView(coverView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                coverView.updateModel(coverId);
            }
        }
    }
}
