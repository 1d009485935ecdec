/*
 * One callback reports the notification subscription outcome through a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.notification;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnNotificationSubscribedListener
{
    void onNotificationSubscribed(ConnectionError error);
}
