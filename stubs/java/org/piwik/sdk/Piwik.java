/*
 * Stand-in for the Piwik Android SDK (org.piwik.sdk): creates the trackers that send the tracking requests.
 */
package org.piwik.sdk;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

public class Piwik {

    private static Piwik sInstance;

    private final Context _context;

    private Piwik(Context context) {
        _context = context.getApplicationContext();
    }

    public static synchronized Piwik getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Piwik(context);
        }
        return sInstance;
    }

    /**
     * @param trackerUrl the tracking endpoint (piwik.php of the server)
     * @param siteId     the id of the site tracked
     * @return a tracker sending to the endpoint
     * @throws MalformedURLException if the endpoint is not a URL
     */
    public Tracker newTracker(String trackerUrl, int siteId) throws MalformedURLException {
        return new Tracker(new URL(trackerUrl), siteId);
    }

    public Context getContext() {
        return _context;
    }
}
