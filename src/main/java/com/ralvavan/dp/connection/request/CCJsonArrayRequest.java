/*
 * Sends a Volley request and parses the whole response body as a JSON array, returned wrapped with
 * its cache entry by getWrappedResponse. The Params builder is passed on to CCJsonRequest.
 */
package com.ralvavan.dp.connection.request;

import android.support.annotation.NonNull;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

public class CCJsonArrayRequest extends CCJsonRequest<JSONArray> {
    public CCJsonArrayRequest(int method, String url, CCRequest.DataBuilder<Params> dataBuilder,
                              @NonNull Listener<JSONArray> listener,
                              @NonNull ErrorListener errorListener) {
        super(method, url, dataBuilder, listener, errorListener);
    }

    @Override
    protected Response<ResponseWrapper<JSONArray>> parseNetworkResponse(NetworkResponse response) {
        Response<ResponseWrapper<JSONArray>> wrappedResponse;
        try {
            // Decodes with the Content-Type charset, falling back to UTF-8; a bad charset or
            // invalid JSON becomes a ParseError instead of throwing.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

            // Cache timing follows HTTP headers only when useHeadersCacheControl is set; otherwise
            // the request's own soft TTL and TTL are added to the current time.
            wrappedResponse = getWrappedResponse(new JSONArray(jsonString),
                    useHeadersCacheControl() ? HttpHeaderParser.parseCacheHeaders(response) : parseIgnoreCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            wrappedResponse = Response.error(new ParseError(e));
        } catch (JSONException je) {
            wrappedResponse = Response.error(new ParseError(je));
        }
        return wrappedResponse;
    }
}
