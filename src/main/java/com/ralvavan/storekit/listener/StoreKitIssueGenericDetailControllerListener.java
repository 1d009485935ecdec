package com.ralvavan.storekit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.List;

/**
 * Hears an issue and the other issues of its title as they are loaded.
 */
public interface StoreKitIssueGenericDetailControllerListener {

    void issueLoaded(IssueKiosk issue, ConnectionError error);

    void similarIssuesLoaded(List<IssueKiosk> issues, ConnectionError error);
}
