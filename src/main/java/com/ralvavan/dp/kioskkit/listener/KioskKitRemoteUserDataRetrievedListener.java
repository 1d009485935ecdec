/*
 * Callback for a page of remote user data of one RemoteUserDataInfo.Types value, described by
 * offset and limit, with a ConnectionError.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import java.util.Collection;

public interface KioskKitRemoteUserDataRetrievedListener
{
    void onUserDataRetrieved(RemoteUserDataInfo.Types type, int offset, int limit, ConnectionError error, Collection<RemoteUserData> data);
}
