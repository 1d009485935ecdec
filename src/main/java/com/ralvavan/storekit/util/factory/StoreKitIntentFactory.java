/*
 * Builds the explicit Intents that open the store kit's detail, store model, see-all and
 * new-subscription screens, handed out through StoreKitApplication's intent factory.
 */
package com.ralvavan.storekit.util.factory;

import android.content.Context;
import android.content.Intent;

import com.ralvavan.storekit.activity.SeeAllActivity;
import com.ralvavan.storekit.activity.StoreModelActivity;
import com.ralvavan.storekit.activity.detailview.StoreKitDetailActivity;
import com.ralvavan.storekit.controller.interfaces.detailview.StoreKitIntentFactoryInterface;
import com.ralvavan.storekit.view.detailview.subscription.NewSubscriptionActivity;

/**
 * Each method returns a new Intent with no extras; callers such as
 * AbsStoreElementView.startDetailActivity add the extras and start the activity themselves.
 */
public class StoreKitIntentFactory implements StoreKitIntentFactoryInterface {
    @Override
    public Intent getDetailActivityIntent(Context context){
        return new Intent(context, StoreKitDetailActivity.class);
    }

    @Override
    public Intent getStoreModelActivityIntent(Context context){
        return new Intent(context, StoreModelActivity.class);
    }

    @Override
    public Intent getSeeAllActivityIntent(Context context){
        return new Intent(context, SeeAllActivity.class);
    }

    @Override
    public Intent getNewSubscriptionActivityIntent(Context context) {
        return new Intent(context, NewSubscriptionActivity.class);
    }
}
