package com.ralvavan.storekit.controller.interfaces.subscription;

import com.ralvavan.storekit.controller.listener.subscription.SubscriptionsListener;
import com.ralvavan.storekit.controller.listener.subscription.TitlesSubscriptionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the subscription offers and the subscriptions of the user for the subscription list.
 */
public interface SubscriptionControllerInterface {

    /**
     * The subscriptions the user holds for a title.
     */
    void retrieveUserProductsFromTitleID(String titleID, SubscriptionsListener listener);

    /**
     * The subscription offers of a title.
     */
    void retrieveProductsFromTitleID(String titleID, SubscriptionsListener listener);

    void retrieveSubscriptionsBySku(List<String> skuList, SubscriptionsListener listener);

    /**
     * All the subscriptions the user holds in the application.
     */
    void retrieveAllUserSubscriptions(SubscriptionsListener listener);

    void retrieveTitlesByIDs(ArrayList<String> titleIDs, TitlesSubscriptionListener listener);
}
