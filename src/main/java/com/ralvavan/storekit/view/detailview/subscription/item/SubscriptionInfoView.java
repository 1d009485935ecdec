package com.ralvavan.storekit.view.detailview.subscription.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;

/**
 * Head of the subscription list: the text that introduces the offers (from its layout).
 */
public class SubscriptionInfoView extends FrameLayout implements StoreKitGenericItemInterface<Boolean> {

    public SubscriptionInfoView(Context context) {
        super(context);
    }

    public SubscriptionInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateModel(Boolean model) {
        // the text is fixed
    }
}
