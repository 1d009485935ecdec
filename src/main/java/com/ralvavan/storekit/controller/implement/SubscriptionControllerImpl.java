/*
 * Wraps five KioskKit and title manager queries for the subscription screens. Subscription answers
 * reach the listener through callback, with a null title id for the SKU and all-user queries, or
 * through error with the ConnectionError's message. The user's products for a title are requested
 * only after the title itself has been loaded, and title manager answers are filtered on bit
 * 0x10000.
 */
package com.ralvavan.storekit.controller.implement;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.product.ProductType;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.product.ProductsBySku;
import com.ralvavan.dp.kioskkit.listener.subscription.AllUserSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.subscription.TitleSubscriptionsListener;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.subscription.SubscriptionControllerInterface;
import com.ralvavan.storekit.controller.listener.subscription.SubscriptionsListener;
import com.ralvavan.storekit.controller.listener.subscription.TitlesSubscriptionListener;
import com.ralvavan.utils.BaseAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Subscription list data through KioskKit: the offers of a title from the database, the subscriptions of the user
 * and the offers of SKUs from the backend, the titles from the title manager.
 */
public class SubscriptionControllerImpl implements SubscriptionControllerInterface {

    /**
     * Obtained once at construction with the application context rather than the given one; every
     * KioskKit request below goes through it.
     */
    private final KioskKitController _kioskKitController;

    public SubscriptionControllerImpl(Context context) {
        _kioskKitController = KioskKitController.getInstance(context.getApplicationContext());
    }

    /**
     * The title is loaded first: KioskKit keeps the subscriptions of the user under the stored title, and stores the
     * offers of the title with it.
     */
    @Override
    public void retrieveUserProductsFromTitleID(final String titleID, final SubscriptionsListener listener) {
        StoreKitApplication.getInstance().getKioskKitManagerFactory().getTitleManager().retrieveTitleByBundleID(titleID, 259, new Callback<Title>() {
            private boolean _requested = false;

            @Override
            public void callback(@Nullable Title title, int validationFlags, @NonNull ConnectionError error) {
                // Answers with bit 0x10000 set are skipped, and _requested lets only the first
                // remaining answer through, so the subscription request is sent at most once per
                // call.
                if ((validationFlags & 0x10000) != 0 || _requested) {
                    return;
                }
                _requested = true;
                // A null title ends the call with the manager's error message and no subscription
                // request.
                if (title == null) {
                    listener.error(error.getMessage());
                    return;
                }
                _kioskKitController.requestUserSubscriptionsForTitleID(titleID, new TitleSubscriptionsListener() {
                    @Override
                    public void callback(String titleId, List<Product> products, ConnectionError error) {
                        // Success passes the products with the title id that KioskKit echoes back;
                        // any other outcome sends only the error message.
                        if (ConnectionError.isSuccess(error)) {
                            listener.callback(titleId, products);
                        } else {
                            listener.error(error.getMessage());
                        }
                    }
                });
            }
        });
    }

    @Override
    public void retrieveProductsFromTitleID(final String titleID, final SubscriptionsListener listener) {
        new BaseAsyncTask<Void, Void, List<Product>>() {
            @Override
            protected List<Product> doInBackground(Void... params) {
                // The database read happens in doInBackground, and its list, possibly null, goes
                // to the listener unchanged in onPostExecute. This path never calls error.
                return _kioskKitController.getProductsFromTitle(titleID, true);
            }

            @Override
            protected void onPostExecute(List<Product> products) {
                listener.callback(titleID, products);
            }
        }.execute();
    }

    @Override
    public void retrieveSubscriptionsBySku(List<String> skuList, final SubscriptionsListener listener) {
        _kioskKitController.requestProductsFromSku(skuList, ProductType.SUBSCRIPTION, new ProductsBySku() {
            @Override
            public void callback(List<Product> products, boolean fromCache, ConnectionError error) {
                // On success a null product list becomes an empty one, so the listener always gets
                // a list on this branch.
                if (ConnectionError.isSuccess(error)) {
                    listener.callback(null, products != null ? products : new ArrayList<Product>());
                } else if (!fromCache) {
                    listener.error(error.getMessage());
                }
            }
        });
    }

    @Override
    public void retrieveAllUserSubscriptions(final SubscriptionsListener listener) {
        _kioskKitController.requestApplicationUserSubscriptions(new AllUserSubscriptionsListener() {
            @Override
            public void callback(List<Product> products, ConnectionError error) {
                if (ConnectionError.isSuccess(error)) {
                    // Products for all titles come at once, so the title id passed on is null.
                    listener.callback(null, products);
                } else {
                    listener.error(error.getMessage());
                }
            }
        });
    }

    @Override
    public void retrieveTitlesByIDs(final ArrayList<String> titleIDs, final TitlesSubscriptionListener listener) {
        StoreKitApplication.getInstance().getKioskKitManagerFactory().getTitleManager()
                .retrieveTitlesByBundleIDs(titleIDs, 259, false, -1, 0, new Callback<List<Title>>() {
                    @Override
                    public void callback(@Nullable List<Title> titles, int validationFlags, @NonNull ConnectionError error) {
                        // An answer with bit 0x10000 set and no titles is skipped. Otherwise a
                        // non-null list, even an empty one, goes to callback with the requested
                        // ids, and only a null list reports the error.
                        if ((validationFlags & 0x10000) != 0 && (titles == null || titles.isEmpty())) {
                            return;
                        }
                        // Unlike retrieveUserProductsFromTitleID, there is no once-only flag here,
                        // so every answer that passes the filter reaches the listener.
                        if (titles != null) {
                            listener.callback(titles, titleIDs);
                        } else {
                            listener.error(error.getMessage());
                        }
                    }
                });
    }
}
