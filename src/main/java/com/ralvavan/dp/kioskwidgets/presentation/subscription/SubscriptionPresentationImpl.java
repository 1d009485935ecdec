/*
 * Runs a subscription purchase through the subscription manager and passes each result to the
 * caller's listener and to every registered listener. On success it also increments a shared count
 * and invalidates the issue and title caches. A record per consumer of that count lets a returning
 * screen ask whether a subscription succeeded since it last asked. The subscription manager must
 * be set before subscribe is called, and the issue and title managers before a successful callback
 * runs.
 */
package com.ralvavan.dp.kioskwidgets.presentation.subscription;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.kioskkit.listener.product.SubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.subscription.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriptionPresentationImpl implements SubscriptionPresentationInterface {

    private IssueManagerInterface _issueManager;
    private TitleManagerInterface _titleManager;
    private SubscriptionManagerInterface _subscriptionManager;

    /**
     * Copy-on-write, so the callback loop iterates over a snapshot while other threads add or
     * remove listeners.
     */
    private final CopyOnWriteArrayList<SubscriptionPresentationListener> _listeners = new CopyOnWriteArrayList<>();
    /** Number of subscriptions made */
    private int _subscriptionCount = 0;
    /** Number of subscriptions each consumer has been told of */
    private final Map<String, Integer> _consumerSubscriptionCounts = new HashMap<>();

    @Override
    public void setIssueManager(IssueManagerInterface issueManager) {
        _issueManager = issueManager;
    }

    @Override
    public void setTitleManager(TitleManagerInterface titleManager) {
        _titleManager = titleManager;
    }

    @Override
    public void setSubscriptionManager(SubscriptionManagerInterface subscriptionManager) {
        _subscriptionManager = subscriptionManager;
    }

    @Override
    public void addListener(SubscriptionPresentationListener listener) {
        _listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(SubscriptionPresentationListener listener) {
        _listeners.remove(listener);
    }

    @Override
    public synchronized void beNotifiedFromPreviousSubscription(SubscriptionConsumer consumer) {
        Integer seen = _consumerSubscriptionCounts.put(consumer.getUniqueConsumerID(), _subscriptionCount);
        if (seen != null && seen < _subscriptionCount) {
            consumer.onNotifySubscriptionOccurred();
        }
    }

    @Override
    public void subscribe(String subscriptionSku, String fromView, final SubscriptionPresentationListener listener) {
        // The callback runs for every outcome type, and only SUCCESS changes state or caches.
        _subscriptionManager.subscribe(subscriptionSku, new SubscriptionListener() {
            @Override
            public void callback(@Nullable Product subscription, @Nullable String titleID, @NonNull PurchaseCallbackType type) {
                if (PurchaseCallbackType.SUCCESS.equals(type)) {
                    // Locks the outer instance, the same monitor that
                    // beNotifiedFromPreviousSubscription holds, so the increment never interleaves
                    // with a consumer's compare-and-record.
                    synchronized (SubscriptionPresentationImpl.this) {
                        _subscriptionCount++;
                    }
                    // Runs before any listener is told, so the caches are already invalidated when
                    // listeners react.
                    _issueManager.invalidateCaches();
                    _titleManager.invalidateCaches();
                }
                // The caller's own listener is told first and may be null.
                if (listener != null) {
                    listener.onSubscribe(subscription, titleID, type);
                }
                for (SubscriptionPresentationListener currentListener : _listeners) {
                    // The identity check skips the caller's listener when it is also registered,
                    // so it is called once, not twice.
                    if (currentListener != listener) {
                        currentListener.onSubscribe(subscription, titleID, type);
                    }
                }
            }
        });
    }
}
