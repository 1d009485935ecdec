/*
 * Holds the collaborators of a restore screen, a set of restore listeners, and a record per
 * consumer of the restoration count that consumer was last told of. A screen that comes back into
 * view calls beNotifiedFromPreviousRestoration to learn whether the count has grown since its last
 * call. The collaborators arrive only through the setters, and each stays null until its setter is
 * called.
 */
package com.ralvavan.dp.kioskwidgets.presentation.restore;

import com.ralvavan.dp.kioskkit.service.restore.interfaces.RestoreServiceInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.subscription.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RestorePresentationImpl implements RestorePresentationInterface {

    private IssueManagerInterface _issueManager;
    private TitleManagerInterface _titleManager;
    private SubscriptionManagerInterface _subscriptionManager;
    private RestoreServiceInterface _restoreService;

    /**
     * A copy-on-write list lets listeners be added or removed from any thread. addIfAbsent keeps
     * each listener in it at most once, and removing a listener that is absent changes nothing.
     */
    private final CopyOnWriteArrayList<RestorePresentationListener> _listeners = new CopyOnWriteArrayList<>();
    /** Number of restorations made */
    private int _restorationCount = 0;
    /** Number of restorations each consumer has been told of */
    private final Map<String, Integer> _consumerRestorationCounts = new HashMap<>();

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
    public void setRestoreServiceInterface(RestoreServiceInterface restoreService) {
        _restoreService = restoreService;
    }

    @Override
    public void addListener(RestorePresentationListener listener) {
        _listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(RestorePresentationListener listener) {
        _listeners.remove(listener);
    }

    @Override
    public synchronized void beNotifiedFromPreviousRestoration(RestoreConsumer consumer) {
        // put records the current count and returns the consumer's earlier value, or null on its
        // first call, so a first call only records. Example: stored 1 and count 3 notify the
        // consumer and store 3; a second call right after sees 3, not below 3, and stays silent.
        Integer seen = _consumerRestorationCounts.put(consumer.getUniqueConsumerID(), _restorationCount);
        if (seen != null && seen < _restorationCount) {
            consumer.onNotifyRestoreOccurred();
        }
    }
}
