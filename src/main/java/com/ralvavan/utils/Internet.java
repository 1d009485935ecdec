/*
 * Reports connectivity from the active network; a missing ConnectivityManager or no active network
 * counts as offline.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state.
 */
public class Internet {

    /** @return whether the device has a connected network */
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only a connected network counts, not one that is still connecting.
        return info != null && info.isConnected();
    }
}
