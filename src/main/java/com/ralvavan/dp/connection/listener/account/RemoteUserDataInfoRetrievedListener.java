/*
 * One callback delivers a page of RemoteUserDataInfo entries for one collection type, with the
 * offset and limit describing that page and a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;

import java.util.Collection;

public interface RemoteUserDataInfoRetrievedListener
{
    void onUserDataRetrieved(RemoteUserDataInfo.Types type, int offset, int limit, ConnectionError error, Collection<RemoteUserDataInfo> result);
}
