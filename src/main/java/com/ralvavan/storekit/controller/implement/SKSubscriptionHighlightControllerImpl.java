/*
 * Answers two yes/no questions about a title from KioskKit's local product lists and hands both
 * answers to the listener in one call.
 */
package com.ralvavan.storekit.controller.implement;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.subscription.SKSubscriptionHighlightControllerInterface;
import com.ralvavan.utils.BaseAsyncTask;

import java.util.List;

/**
 * Reads from the KioskKit database whether a title has subscription offers and whether the user holds one.
 */
public class SKSubscriptionHighlightControllerImpl implements SKSubscriptionHighlightControllerInterface {

    @Override
    public void isSubscribed(final String titleId, final Listener listener) {
        final KioskKitController kioskKitController = KioskKitController.getInstance(StoreKitApplication.getInstance());
        new BaseAsyncTask<Void, Void, boolean[]>() {
            @Override
            protected boolean[] doInBackground(Void... params) {
                List<Product> offers = kioskKitController.getProductsFromTitle(titleId, true);
                List<Product> userProducts = kioskKitController.getUserProductsFromTitle(titleId, true);
                // Index 0 is true when the title has at least one offer, and index 1 when the user
                // holds at least one of its products. A null list counts as empty, e.g. offers [A]
                // and no user products give {true, false}.
                return new boolean[]{offers != null && !offers.isEmpty(), userProducts != null && !userProducts.isEmpty()};
            }

            @Override
            protected void onPostExecute(boolean[] status) {
                // A null listener is allowed: the lookup still runs, but its result is dropped.
                if (listener != null) {
                    listener.onSubscriptionStatusGot(status[0], status[1]);
                }
            }
        }.execute();
    }
}
