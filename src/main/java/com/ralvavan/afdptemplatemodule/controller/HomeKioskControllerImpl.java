/*
 * Exposes home-screen actions on top of kiosk services: purchases go through the subscription
 * presentation, title lists come from the title manager and push registration goes through
 * PushController. The constructor resolves these collaborators once from the application
 * singletons and keeps them for the controller's lifetime. Both push-enabling methods fetch titles
 * asynchronously, collect their ids and only then subscribe, so their work finishes in callbacks
 * after the call has returned.
 */
package com.ralvavan.afdptemplatemodule.controller;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.afdptemplatemodule.ModuleKioskApplication;
import com.ralvavan.afdptemplatemodule.ModuleSharedPrefManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationInterface;
import com.ralvavan.dp.kioskwidgets.push.PushController;
import com.ralvavan.storekit.StoreKitApplication;

import java.util.ArrayList;
import java.util.List;

public class HomeKioskControllerImpl implements HomeKioskControllerInterface
{
    private Context _context;

    private SubscriptionPresentationInterface _subscriptionPresentation;
    /**
     * Source of the title lists both push methods turn into id lists.
     */
    private TitleManagerInterface _titleManager;

    protected ModuleSharedPrefManager _moduleSharedPrefManager;

    public HomeKioskControllerImpl(Context context)
    {
        _context = context;
        _subscriptionPresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getSubscriptionPresentation();
        _titleManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getTitleManager();
        _moduleSharedPrefManager = ModuleKioskApplication.getInstance().getKioskControllerFactory().getSharePreferenceController();
    }

    @Override
    public void subscribe(String subscriptionSku, final String fromView, final SubscriptionListener subscriptionListener)
    {
        // subscriptionListener is called without a null check, so callers must pass one.
        _subscriptionPresentation.subscribe(subscriptionSku, fromView, new SubscriptionPresentationInterface.SubscriptionPresentationListener() {
            @Override
            public void onSubscribe(@Nullable Product subscription, @Nullable String titleID, @NonNull PurchaseCallbackType purchaseCallbackType) {
                // Only SUCCESS counts as success; every other callback type is passed to
                // subscriptionFailed unchanged.
                switch(purchaseCallbackType) {
                    case SUCCESS:
                        subscriptionListener.subscriptionSucceeded();
                        break;
                    default:
                        subscriptionListener.subscriptionFailed(purchaseCallbackType);
                }
            }
        });
    }

    @Override
    public void activateTextualPush(boolean isActivated)
    {
        // Turning push off unsubscribes at once, while turning it on must first fetch titles.
        if (!isActivated)
        {
            PushController.getInstance(_context).unsubscribeToNotification();
        }
        else
        {
            _titleManager.retrieveTitles(2, new Callback<List<Title>>() {

                @Override
                public void callback(@Nullable List<Title> titles, int outputFlags, @NonNull ConnectionError error)
                {
                    // On an error or a null list nothing is subscribed and no caller is told.
                    if (titles != null && ConnectionError.isSuccess(error))
                    {
                        List<String> titleIds = new ArrayList<String>();

                        for (Title currentTitle : titles)
                        {
                            titleIds.add(currentTitle.getId());
                        }

                        PushController.getInstance(_context).subscribeToNotifications(titleIds);
                    }
                }
            });
        }
    }

    @Override
    public void subscribeToAllTitlesNotification(@Nullable final PushController.PushControllerTitleListener listener)
    {
        _titleManager.retrieveTitles(2, new Callback<List<Title>>() {
            @Override
            public void callback(@Nullable List<Title> titles, int outputFlags, @NonNull ConnectionError error)
            {
                // Ids are gathered even when the request failed, so the error path can pass
                // whatever titles arrived, possibly none.
                List<String> titleIds = new ArrayList<String>();

                if (titles != null)
                {
                    for (Title currentTitle : titles)
                    {
                        titleIds.add(currentTitle.getId());
                    }
                }

                if (ConnectionError.isSuccess(error))
                {
                    // Wraps the caller's listener so that a null listener is tolerated on both
                    // outcomes.
                    PushController.getInstance(_context).subscribeToDownloadInBackground(titleIds, new PushController.PushControllerTitleListener() {
                        @Override
                        public void onPushSubscribedToTitle(List<String> subscribedTitleIds) {
                            if (listener != null)
                                listener.onPushSubscribedToTitle(subscribedTitleIds);
                        }

                        @Override
                        public void onPushTitleError(@Nullable List<String> titleIds, ConnectionError error) {
                            if (listener != null)
                                listener.onPushTitleError(titleIds, error);
                        }
                    });
                }
                else if (listener != null)
                {
                    // A failed title fetch is reported through onPushTitleError with the collected
                    // ids and the fetch error.
                    listener.onPushTitleError(titleIds, error);
                }
            }
        });
    }

    @Override
    public boolean isPushSet()
    {
        // Delegates to PushController.containsValue with the "isSubscribedToPush" key.
        return PushController.getInstance(_context).containsValue(_context, "isSubscribedToPush");
    }

    @Override
    public boolean isAnalyticsOptionInitialized()
    {
        // Answers from the shared preference manager resolved in the constructor.
        return _moduleSharedPrefManager.isAnalyticsOptionInitialized();
    }
}
