/*
 * Makes CCJsonObjectRequest objects, which expect a JSON object answer. The controller's buildData
 * does not run here: getDataBuilder wraps it in a DataBuilder that the request calls later, which,
 * as CCJsonRequest shows, appends the query string to the URL and keeps the JSON body.
 * buildRequest reads the HTTP method set so far, which is POST unless setMethod was called
 * earlier.
 */
package com.ralvavan.dp.connection.request.builder;

import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.request.CCJsonObjectRequest;
import com.ralvavan.dp.connection.request.CCJsonRequest;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.CacheRequest;

import org.json.JSONObject;

public class CCJsonObjectRequestBuilder extends CCRequestBuilder {

    public interface Controller extends BaseController<JSONObject> {

        /**
         * Returns the query string, with its '?', and the JSON body. A null body means the request
         * sends none.
         */
        CCJsonRequest.Params buildData();
    }

    private int _method = Request.Method.POST;

    public CCJsonObjectRequestBuilder(@NonNull ConnectionManager connectionManager) {
        super(connectionManager);
    }

    /**
     * Sets the method to use to perform the query
     *
     * @param method One of the constants defined in {@see Request.Method}. Default is POST.
     */
    public CCJsonObjectRequestBuilder setMethod(int method) {
        _method = method;
        return this;
    }

    @Override
    protected CCRequest.DataBuilder<?> getDataBuilder(final BaseController controller) {
        return new CCRequest.DataBuilder<CCJsonRequest.Params>() {

            @Override
            public CCJsonRequest.Params build() {
                // The cast requires the controller to implement this builder's Controller; any
                // other BaseController fails with ClassCastException when build runs.
                return ((Controller) controller).buildData();
            }
        };
    }

    @Override
    protected CCRequest<?, ?> buildRequest(
            ConnectionManager connectionManager,
            String url,
            CCRequest.DataBuilder dataBuilder,
            CacheRequest.Listener listener,
            CacheRequest.ErrorListener errorListener) {
        // The method is read now, so calling setMethod afterwards does not change this request.
        return new CCJsonObjectRequest(_method, url, dataBuilder, listener, errorListener);
    }
}
