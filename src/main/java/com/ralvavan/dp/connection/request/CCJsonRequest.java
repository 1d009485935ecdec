package com.ralvavan.dp.connection.request;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * Request with plain JSON: the built {@link Params} give the URL query and the JSON body.
 *
 * @param <T> the JSON response type
 */
public abstract class CCJsonRequest<T> extends CCRequest<T, CCJsonRequest.Params> {

    private static final String TAG = "CCJsonRequest";

    private String _url = null;
    private JSONObject _body = null;

    public CCJsonRequest(int method, String url, DataBuilder<Params> dataBuilder, Listener<T> listener,
                         ErrorListener errorListener) {
        super(method, url, dataBuilder, listener, errorListener);
    }

    @Override
    protected void buildData(DataBuilder<Params> dataBuilder) {
        if (dataBuilder != null) {
            Params params = dataBuilder.build();
            _url = super.getUrl() + (params.queryString != null ? params.queryString : "");
            _body = params.body;
        }
    }

    @Override
    public String getUrl() {
        return _url == null ? super.getUrl() : _url;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=" + PROTOCOL_CHARSET;
    }

    @Override
    public byte[] getBody() {
        if (_body == null) {
            return null;
        }
        try {
            return _body.toString().getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Body conversion error: ", e);
            return null;
        }
    }

    /**
     * The query string (with its '?') appended to the URL, and the JSON body (null for none).
     */
    public static class Params {
        public final String queryString;
        public final JSONObject body;

        public Params(String queryString, JSONObject body) {
            this.queryString = queryString;
            this.body = body;
        }
    }
}
