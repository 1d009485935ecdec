package com.ralvavan.storekit.view.detailview.subscription.utils;

import android.content.Context;
import android.content.Intent;

import com.ralvavan.storekit.StoreKitApplication;

/**
 * Opens the subscription list of a title.
 */
public class SubscriptionViewUtil {

    private static SubscriptionViewUtil _instance;

    public static synchronized SubscriptionViewUtil getInstance() {
        if (_instance == null) {
            _instance = new SubscriptionViewUtil();
        }
        return _instance;
    }

    /**
     * @param titleId  the title whose offers are listed
     * @param fromView the name of the view the list is opened from (tracking)
     */
    public void displaySubscription(Context context, String titleId, String fromView) {
        Intent intent = StoreKitApplication.getInstance().getIntentFactory().getNewSubscriptionActivityIntent(context);
        intent.putExtra("subscription_title_ID_key", titleId);
        intent.putExtra("subscription_from_view_key", fromView);
        context.startActivity(intent);
    }
}
