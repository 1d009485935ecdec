/*
 * Passes each connectivity change on to listeners kept in a static list, which outlives the
 * receiver instances the system creates for each broadcast. Every broadcast checks the connection
 * once and gives all listeners the same result.
 */
package com.ralvavan.utils.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvavan.utils.Internet;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the network connection comes or goes; declared in the manifest for
 * android.net.conn.CONNECTIVITY_CHANGE.
 */
public class ConnectivityListener extends BroadcastReceiver {

    /**
     * Told of each connectivity change.
     */
    public interface OnConnectivityChangedListener {
        void onConnectivityChanged(boolean isAvailable);
    }

    private static final CopyOnWriteArrayList<OnConnectivityChangedListener> sListeners = new CopyOnWriteArrayList<>();

    public static void addOnConnectivityChangedListener(OnConnectivityChangedListener listener) {
        // addIfAbsent keeps a listener from being added, and then called, twice.
        sListeners.addIfAbsent(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean available = Internet.checkInternetConnection(context);
        // The copy-on-write list is iterated over a snapshot, so listeners may register during
        // dispatch.
        for (OnConnectivityChangedListener listener : sListeners) {
            listener.onConnectivityChanged(available);
        }
    }
}
