package com.ralvavan.storekit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.List;

/**
 * Hears a title and its issues as they are loaded.
 */
public interface StoreKitTitleGenericDetailControllerListener {

    void titleLoaded(Title title, ConnectionError error);

    void issuesLoaded(List<IssueKiosk> issues, Title title, ConnectionError error);
}
