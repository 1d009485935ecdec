/*
 * Stand-in for the Piwik Android SDK (org.piwik.sdk): sends each tracking request as a form POST
 * (Piwik HTTP tracking API parameters) to the tracker URL, on a background thread.
 */
package org.piwik.sdk;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Tracker {

    private static final String TAG = "PiwikTracker";

    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private final URL _url;
    private final int _siteId;
    private String _userId;

    Tracker(URL url, int siteId) {
        _url = url;
        _siteId = siteId;
    }

    public void setUserId(String userId) {
        _userId = (userId == null || userId.isEmpty()) ? null : userId;
    }

    public String getUserId() {
        return _userId;
    }

    /**
     * Tracks a screen view
     *
     * @param path  path of the screen
     * @param title title of the screen
     */
    public void trackScreenView(String path, String title) {
        track(new TrackMe().set(QueryParams.URL_PATH, path).set(QueryParams.ACTION_NAME, title));
    }

    /**
     * Sends a tracking request
     *
     * @param trackMe its parameters
     */
    public void track(TrackMe trackMe) {
        trackMe.set(QueryParams.SITE_ID, String.valueOf(_siteId)).set(QueryParams.RECORD, "1").set(QueryParams.USER_ID, _userId);
        final String body = encode(trackMe.toMap());
        // Each request is sent at once on the one shared background thread and is dropped after
        // any failure (see send). The Piwik SDK instead queues requests and dispatches them in
        // batches on an interval.
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                send(body);
            }
        });
    }

    private static String encode(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }

    private void send(String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) _url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() >= 400) {
                Log.w(TAG, "tracking refused: HTTP " + connection.getResponseCode());
            }
        } catch (Exception e) {
            Log.w(TAG, "tracking not sent: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
