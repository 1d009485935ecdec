/*
 * One callback reports through a boolean whether updating user rights succeeded.
 */
package com.ralvavan.dp.connection.listener;

public interface UpdateUserRightsListener
{
    void onUserRightsUpdated(boolean success);
}
