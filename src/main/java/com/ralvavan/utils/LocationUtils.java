/*
 * Finds the device location through the network provider in up to three steps: a permission and
 * provider check, then the last known fix, then one live update. A failed check or a known last
 * fix is answered at once, on the calling thread, before the method returns; otherwise the answer
 * comes later on the main looper.
 */
package com.ralvavan.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

/**
 * The device location from the network provider.
 */
public class LocationUtils {

    /**
     * Answer of {@link #getCurrentLocationWithNetwork(Context, GetCurrentLocationListener)}.
     */
    public interface GetCurrentLocationListener {
        /**
         * Gets either the last known fix or the one fresh update.
         */
        void onGetCurrentLocation(Location location);

        /**
         * Called when the permission is missing, the provider is off, or the provider is turned
         * off while waiting.
         */
        void onGetCurrentLocationFailed();
    }

    /** @return whether the app may use the network location and the provider is on */
    public static boolean isNetworkLocationAccessible(Context context) {
        // Either the coarse or the fine permission is enough; only lacking both fails.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Ask the network provider for one location; the listener is called on the main thread.
     */
    @SuppressWarnings("MissingPermission")
    public static void getCurrentLocationWithNetwork(Context context, final GetCurrentLocationListener listener) {
        if (!isNetworkLocationAccessible(context)) {
            listener.onGetCurrentLocationFailed();
            return;
        }
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A cached fix is returned without waiting, however old it may be.
        Location last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (last != null) {
            listener.onGetCurrentLocation(last);
            return;
        }
        // Asks for one update only, delivered on the main looper whatever thread called.
        manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onGetCurrentLocation(location);
            }

            // Status and enable events are ignored; only a fix or a disable ends the wait.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Unregisters first, so the waiting request is dropped before failure is reported.
                manager.removeUpdates(this);
                listener.onGetCurrentLocationFailed();
            }
        }, Looper.getMainLooper());
    }
}
