package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.utils.zave.ZavePart;

import java.util.HashMap;
import java.util.List;

public interface ConnectionListener
{
    void onConnectionEtablished(ConnectionError error);

    void onAccountCreationFinished(ConnectionError error);

    void onLookUpAccountFinished(ConnectionError error);

    void onAccountLinked(ConnectionError error);

    void onAccountUnlinked(ConnectionError error);

    void onAllIssuesFinished(String titleId, List<IssueInfo> issueInfoList, ConnectionError error);

    void onIssueSourceFinished(String issueId, String url, String hashUserBundle, String kind, ConnectionError error, List<ZavePart> parts);

    void onNotificationSubscribed(ConnectionError error);

    void onNotificationUnsubscribed(ConnectionError error);

    void onUserSubscriptionsFinished(String titleId, List<ProductInfo> userSubscriptions, ConnectionError error);

    void onTransactionRestored(ConnectionError error, String payload);

    void onIssuesMetadataFinished(HashMap<String, Object> metadataInfo, ConnectionError error);
}
