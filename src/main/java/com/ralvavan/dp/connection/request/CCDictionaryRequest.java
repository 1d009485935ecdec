/*
 * Builds a Volley request from a key/value map and returns a map parsed from JSON. buildData,
 * called before sending, turns the map into a query string appended to the URL for GET or a UTF-8
 * body for POST, which getUrl and getBody then return. A network reply needs a "result" object
 * whose numeric status maps to a successful ConnectionError; its "data" object goes to DPConnect,
 * and the returned string is both parsed and cached. Cached replies skip the check and are parsed
 * directly.
 */
package com.ralvavan.dp.connection.request;

import android.support.annotation.NonNull;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.error.VolleyConnectionError;
import com.ralvavan.dp.connection.utils.ConnectionUtils;
import com.ralvavan.dp.connection.utils.DPConnect;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CCDictionaryRequest extends CCRequest<Map<String, Object>, Map<String, Object>> {

    private static final String TAG = "CCDictRequest";

    @NonNull
    private final ConnectionErrorFactory _errorFactory;
    @NonNull
    private final DPConnect _dpConnect;
    /**
     * Null until a GET is built; while null, getUrl returns the constructor URL.
     */
    private String _url = null;
    /**
     * Set only for POST; otherwise null, so getBody returns null.
     */
    private String _requestBody = null;

    /**
     * Creates a new request with the given method.
     *
     * @param method        the request {@link Method} to use
     * @param url           URL to fetch the data at
     * @param dataBuilder   the request body builder
     * @param listener      Listener to receive the data response
     * @param errorListener Error listener
     */
    public CCDictionaryRequest(int method, String url, DataBuilder<Map<String, Object>> dataBuilder,
                               @NonNull ConnectionErrorFactory connectionErrorFactory,
                               @NonNull DPConnect dpConnect,
                               Listener<Map<String, Object>> listener, ErrorListener errorListener) {
        super(method, url, dataBuilder, listener, errorListener);
        _errorFactory = connectionErrorFactory;
        _dpConnect = dpConnect;
    }

    @Override
    public String getUrl() {
        return _url == null ? super.getUrl() : _url;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        byte[] body = null;
        try {
            // A failed UTF-8 conversion is only logged, leaving body null.
            body = _requestBody == null ? null : _requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Body conversion error: ", e);
        }
        return body;
    }

    @Override
    protected void buildData(DataBuilder<Map<String, Object>> dataBuilder) {
        // A null builder changes nothing; for methods other than GET and POST the map is built but
        // unused.
        if (dataBuilder != null) {
            Map<String, Object> dataMap = dataBuilder.build();

            if (getMethod() == Method.GET) {
                // GET passes false for createSession where POST passes true.
                String queryString = queryStringWithDataLast(dataMap, false);
                _url = super.getUrl() + queryString;
            } else if (getMethod() == Method.POST) {
                _requestBody = ConnectionUtils.queryStringFromDataDictionary(dataMap, true);
            }
        }
    }

    /**
     * Takes "data" out of the map itself, so the builder's map loses that key. Example: {a=1,
     * data=X} gives queryStringFromDataDictionary({a=1}) + "&data=X", with X appended by toString
     * rather than through ConnectionUtils. Without "data" the map is converted as is.
     */
    private static String queryStringWithDataLast(@NonNull Map<String, Object> dataMap, boolean createSession) {
        String result;
        if (!dataMap.containsKey("data")) {
            result = ConnectionUtils.queryStringFromDataDictionary(dataMap, createSession);
        } else {
            Object dataValue = dataMap.remove("data");
            String firstQueryPart = ConnectionUtils.queryStringFromDataDictionary(dataMap, createSession);
            result = firstQueryPart + "&data=" + dataValue;
        }
        return result;
    }

    @Override
    protected Response<ResponseWrapper<Map<String, Object>>> parseNetworkResponse(NetworkResponse response) {
        Response<ResponseWrapper<Map<String, Object>>> wrappedResponse;
        try {
            String responseJSONString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            JSONObject jsonResponse = new JSONObject(responseJSONString);

            String jsonStringDecrypted;
            // addMarker sets _fromCache on "cache-hit" and clears it on "cache-hit-parsed"; a
            // cached body already holds the string stored by getCacheEntry, so it skips the status
            // check.
            if (!_fromCache) {
                // A missing "result", "status" or "message" throws JSONException and becomes a
                // ParseError.
                JSONObject result = jsonResponse.getJSONObject("result");
                String status = result.getString("status");
                String errorMessage = result.getString("message");

                int errorCode;
                try {
                    errorCode = Integer.parseInt(status);
                } catch (Exception e) {
                    // A non-numeric status becomes the DecodedResponseError code, with the
                    // exception text as the message.
                    errorCode = ConnectionError.ConnectionErrorType.DecodedResponseError.getConnectionError();
                    errorMessage = e.getMessage();
                }

                ConnectionError connectionError = _errorFactory.getError(ConnectionError.ConnectionErrorType.getConnectionErrorType(errorCode));
                // Any non-success type returns a VolleyConnectionError carrying the message;
                // deliverError later marks it.
                if (!ConnectionError.isSuccess(connectionError)) {
                    connectionError.setAditionalMessage(errorMessage);
                    return Response.error(new VolleyConnectionError(connectionError));
                }

                // A missing "data" object yields an empty string; when present, "crypt" and the
                // "seal" fields "crypted" and "envKey" are all required.
                JSONObject jsonData = jsonResponse.optJSONObject("data");
                if (jsonData != null) {
                    String crypt = jsonData.getString("crypt");

                    JSONObject seal = jsonData.getJSONObject("seal");
                    String crypted = seal.getString("crypted");
                    String envKey = seal.getString("envKey");

                    jsonStringDecrypted = _dpConnect.stringWithDataDictionary(crypt, crypted, envKey);
                } else {
                    jsonStringDecrypted = "";
                }
            } else {
                jsonStringDecrypted = responseJSONString;
            }

            Map<String, Object> data = ConnectionUtils.dictionaryWithJSONString(jsonStringDecrypted);

            Cache.Entry cacheEntry = getCacheEntry(response, jsonStringDecrypted);

            wrappedResponse = getWrappedResponse(data, cacheEntry);
        } catch (UnsupportedEncodingException e) {
            wrappedResponse = Response.error(new ParseError(e));
        } catch (JSONException je) {
            wrappedResponse = Response.error(new ParseError(je));
        }
        return wrappedResponse;
    }

    /**
     * Copies the response with its body replaced by the returned string, encoded with the platform
     * default charset by getBytes(), so a later cache hit reads that string. Timing comes from
     * HTTP headers or, by default, from the request's own TTLs.
     */
    private Cache.Entry getCacheEntry(NetworkResponse response, String jsonStringDecrypted) {
        NetworkResponse decryptedResponse = updateResponseData(response, jsonStringDecrypted.getBytes());
        return useHeadersCacheControl() ? HttpHeaderParser.parseCacheHeaders(decryptedResponse) : parseIgnoreCacheHeaders(decryptedResponse);
    }

    private static NetworkResponse updateResponseData(NetworkResponse response, byte[] data) {
        return new NetworkResponse(response.statusCode, data, response.headers, response.notModified, response.networkTimeMs);
    }

    @Override
    protected void deliverError(VolleyError error, int flags) {
        // Only a VolleyConnectionError gets a marker naming its type; every error still reaches
        // the error listener with the flags CacheRequest unwrapped.
        if (error instanceof VolleyConnectionError) {
            VolleyConnectionError volleyConnectionError = (VolleyConnectionError) error;
            ConnectionError connectionError = volleyConnectionError.getConnectionError();
            addMarker("connection-error: " + connectionError.getType().name());
        }

        super.deliverError(error, flags);
    }

}
