/*
 * Sends a Volley request and parses the whole response body as one JSON object, returned wrapped
 * with its cache entry by getWrappedResponse. The Params builder is passed on to CCJsonRequest.
 */
package com.ralvavan.dp.connection.request;

import android.support.annotation.NonNull;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CCJsonObjectRequest extends CCJsonRequest<JSONObject> {
    public CCJsonObjectRequest(int method, String url, CCRequest.DataBuilder<Params> dataBuilder,
                               @NonNull Listener<JSONObject> listener,
                               @NonNull ErrorListener errorListener) {
        super(method, url, dataBuilder, listener, errorListener);
    }

    @Override
    protected Response<ResponseWrapper<JSONObject>> parseNetworkResponse(NetworkResponse response) {
        Response<ResponseWrapper<JSONObject>> wrappedResponse;
        try {
            // Uses the header charset or UTF-8 when none is given; an unknown charset or malformed
            // JSON is returned as a ParseError.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

            // With useHeadersCacheControl off, the entry expires at now plus the request's TTL and
            // needs refresh at now plus its soft TTL.
            wrappedResponse = getWrappedResponse(new JSONObject(jsonString),
                    useHeadersCacheControl() ? HttpHeaderParser.parseCacheHeaders(response) : parseIgnoreCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            wrappedResponse = Response.error(new ParseError(e));
        } catch (JSONException je) {
            wrappedResponse = Response.error(new ParseError(je));
        }
        return wrappedResponse;
    }
}
