/*
 * Gathers, in one interface, the ConnectionHelper callbacks a controller implements when it takes
 * every connection result itself: it extends eleven single-callback interfaces and adds one
 * callback of its own. Every method it inherits or declares carries a ConnectionError argument, so
 * an implementer checks that argument in each callback.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.account.LookUpAccountListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;

import java.util.HashMap;

/**
 * All the ConnectionHelper callbacks of a controller that handles the connection's results itself.
 */
public interface ConnectionListener extends OnConnectionEstablishedListener, OnAccountCreationListener, LookUpAccountListener,
        OnAccountLinkedListener, OnAccountUnlinkedListener, AllIssuesListener, SourceIssueListener, OnNotificationSubscribedListener,
        OnNotificationUnsubscribedListener, UserSubscriptionsListener, OnTransactionRestoredListener
{
    /**
     * Delivers issue metadata as a key-to-value map with the request's ConnectionError; it is the
     * only callback declared here rather than inherited.
     */
    void onIssuesMetadataFinished(HashMap<String, Object> metadataInfo, ConnectionError error);
}
