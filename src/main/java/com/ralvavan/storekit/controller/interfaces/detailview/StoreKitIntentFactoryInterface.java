/*
 * Declares factory methods that each build an Intent from a Context for one screen: see-all,
 * detail, store model and new subscription.
 */
package com.ralvavan.storekit.controller.interfaces.detailview;

import android.content.Context;
import android.content.Intent;

public interface StoreKitIntentFactoryInterface {

    Intent getSeeAllActivityIntent(Context context);

    Intent getDetailActivityIntent(Context context);

    Intent getStoreModelActivityIntent(Context context);

    Intent getNewSubscriptionActivityIntent(Context context);

}
