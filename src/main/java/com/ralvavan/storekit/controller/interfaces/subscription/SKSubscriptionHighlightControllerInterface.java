package com.ralvavan.storekit.controller.interfaces.subscription;

/**
 * Tells the issue detail whether the title of the issue has subscription offers and whether the user holds one.
 */
public interface SKSubscriptionHighlightControllerInterface {

    void isSubscribed(String titleId, Listener listener);

    interface Listener {
        void onSubscriptionStatusGot(boolean hasSubscription, boolean isSubscribed);
    }
}
