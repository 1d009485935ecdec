/*
 * Callback contract for controller-wide events such as the login outcome and issue-list changes.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import java.util.List;

public interface KioskKitControllerListener
{
    /**
     * Takes a list of Issue objects and, unlike the other methods, no controller.
     */
    void canRemoveDataForIssue(List<Issue> issues);
    void onError(KioskKitController controller, ConnectionError error);
    void onIssueListUpdated(KioskKitController controller);
    void onLoginCompleted(KioskKitController controller);
    void onLoginFailed(KioskKitController controller, ConnectionError error);
}
