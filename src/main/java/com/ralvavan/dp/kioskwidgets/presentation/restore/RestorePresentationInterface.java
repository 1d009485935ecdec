package com.ralvavan.dp.kioskwidgets.presentation.restore;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.service.restore.interfaces.RestoreServiceInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.subscription.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;

public interface RestorePresentationInterface {

    void setIssueManager(IssueManagerInterface issueManager);

    void setTitleManager(TitleManagerInterface titleManager);

    void setSubscriptionManager(SubscriptionManagerInterface subscriptionManager);

    void setRestoreServiceInterface(RestoreServiceInterface restoreService);

    void addListener(RestorePresentationListener listener);

    void removeListener(RestorePresentationListener listener);

    /**
     * Tells the consumer if purchases were restored since it last asked.
     */
    void beNotifiedFromPreviousRestoration(RestoreConsumer consumer);

    /**
     * Notified when the purchases have been restored.
     */
    interface RestorePresentationListener {
        void onPurchasesRestored(ConnectionError error);
    }

    /**
     * A screen that wants to know of the restorations made while it was away.
     */
    interface RestoreConsumer {
        String getUniqueConsumerID();

        void onNotifyRestoreOccurred();
    }
}
