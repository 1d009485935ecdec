/*
 * One callback reports, with a single boolean, whether ConnectionHelper initialization succeeded.
 */
package com.ralvavan.dp.connection.listener;

public interface OnConnectionHelperInitializedListener
{
    void onConnectionHelperInitialized(boolean isInitialized);
}
