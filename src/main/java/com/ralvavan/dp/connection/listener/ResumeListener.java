/*
 * One callback, taking no arguments, signals that the account was disconnected remotely.
 */
package com.ralvavan.dp.connection.listener;

public interface ResumeListener
{
    void onAccountRemotelyDisconnected();
}
