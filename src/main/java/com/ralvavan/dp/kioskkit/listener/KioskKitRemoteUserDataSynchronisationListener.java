/*
 * Callback reporting that remote user data of one RemoteUserDataInfo.Types value was synchronised,
 * with a ConnectionError.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;

public interface KioskKitRemoteUserDataSynchronisationListener
{
    void onRemoteUserDataSynchronized(RemoteUserDataInfo.Types type, ConnectionError error);
}
