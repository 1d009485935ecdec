/*
 * Specializes the request builder for requests whose payload is a string-keyed map. The controller
 * set on the builder must implement the nested Controller interface, because the data builder
 * casts it and calls buildData() whenever its build() runs. buildRequest creates a
 * CCDictionaryRequest from the chosen HTTP method (POST by default), the manager's error factory
 * and its DPConnect instance.
 */
package com.ralvavan.dp.connection.request.builder;

import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.request.CCDictionaryRequest;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.CacheRequest;

import java.util.Map;

public class CCDictRequestBuilder extends CCRequestBuilder {

    public interface Controller extends BaseController<Map<String, Object>> {

        Map<String, Object> buildData();
    }

    private int _method = Request.Method.POST;

    public CCDictRequestBuilder(@NonNull ConnectionManager connectionManager) {
        super(connectionManager);
    }

    @Override
    protected CCRequest.DataBuilder<?> getDataBuilder(final BaseController controller) {
        // The controller must implement Controller. The cast happens inside build(), not here, so
        // a controller of another type is only rejected when the data is built.
        return new CCRequest.DataBuilder<Map<String, Object>>() {

            @Override
            public Map<String, Object> build() {
                return ((Controller) controller).buildData();
            }
        };
    }

    /**
     * Sets the method to use to perform the query
     *
     * @param method One of the constants defined in {@see Request.Method}. Default is POST.
     */
    public CCRequestBuilder setMethod(int method) {
        // The method is only stored here. It is read in buildRequest during
        // CCRequestBuilder.build(), so it must be set before build() is called.
        _method = method;
        return this;
    }

    @Override
    protected CCRequest<?, ?> buildRequest(
            ConnectionManager connectionManager,
            String url,
            CCRequest.DataBuilder dataBuilder,
            CacheRequest.Listener listener,
            CacheRequest.ErrorListener errorListener) {
        return new CCDictionaryRequest(
                _method,
                url,
                dataBuilder,
                connectionManager.getErrorFactory(),
                connectionManager.getDPConnect(),
                listener,
                errorListener);
    }
}
