package com.ralvavan.dp.kioskwidgets.presentation.subscription;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.subscription.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;

public interface SubscriptionPresentationInterface {

    void setIssueManager(IssueManagerInterface issueManager);

    void setTitleManager(TitleManagerInterface titleManager);

    void setSubscriptionManager(SubscriptionManagerInterface subscriptionManager);

    void addListener(SubscriptionPresentationListener listener);

    void removeListener(SubscriptionPresentationListener listener);

    /**
     * Tells the consumer if a subscription was made since it last asked.
     */
    void beNotifiedFromPreviousSubscription(SubscriptionConsumer consumer);

    /**
     * Buys the subscription; the listener and the added listeners are told of the result.
     * @param subscriptionSku the sku of the subscription
     * @param fromView the name of the screen the purchase starts from
     * @param listener told of the result
     */
    void subscribe(String subscriptionSku, String fromView, SubscriptionPresentationListener listener);

    /**
     * Notified of the result of a subscription.
     */
    interface SubscriptionPresentationListener {
        void onSubscribe(@Nullable Product subscription, @Nullable String titleID, @NonNull PurchaseCallbackType purchaseCallbackType);
    }

    /**
     * A screen that wants to know of the subscriptions made while it was away.
     */
    interface SubscriptionConsumer {
        String getUniqueConsumerID();

        void onNotifySubscriptionOccurred();
    }
}
