package com.ralvavan.afdptemplatemodule.controller;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskwidgets.push.PushController;

public interface HomeKioskControllerInterface
{
	void subscribe(String subscriptionSku, final String fromView, final SubscriptionListener subscriptionListener);

    /**
     * Allows user to subscribe or unsubscribe to a Push Notification to be warned when a newsstand is published
     *
     * @param isActivated True will activate push notifications for every newsstands published
     */
	void activateTextualPush(boolean isActivated);

    /**
     * Launch a request to all titles to activate push notifications then download them
     */
	void subscribeToAllTitlesNotification(@Nullable PushController.PushControllerTitleListener listener);

    boolean isPushSet();

    boolean isAnalyticsOptionInitialized();

    interface SubscriptionListener {
        void subscriptionSucceeded();
        void subscriptionFailed(@NonNull PurchaseCallbackType purchaseCallbackType);
    }
}
