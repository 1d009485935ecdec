package com.ralvavan.utils.web;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One blocking HTTP GET whose status code is kept.
 */
public class HTTPRequest {

    private static final String LOG_TAG = HTTPRequest.class.getSimpleName();
    private static final int TIMEOUT_MS = 20000;

    private final String _url;
    private int _httpResponseCode = -1;

    public HTTPRequest(String url) {
        _url = url;
    }

    /**
     * Send the request (on the calling thread); the status is -1 when the server cannot be reached.
     */
    public void connect() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(_url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            _httpResponseCode = connection.getResponseCode();
        } catch (IOException | RuntimeException e) {
            Log.w(LOG_TAG, "Request failed: " + _url, e);
            _httpResponseCode = -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public int getHttpResponseCode() {
        return _httpResponseCode;
    }
}
