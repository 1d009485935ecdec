/*
 * Collects the settings for a network request through chained setters and turns them into a
 * CCRequest in build(). build() validates the state first. It then wraps the controller in
 * response and error listeners, has the subclass supply the body builder and the concrete request,
 * and copies the optional settings onto that request. Caching is set up in one of two ways:
 * header-driven, honouring shouldCache, or flag-driven, using the base TTL and the manager's
 * cache. The cancelled flag and the tag are only stored and exposed here.
 */
package com.ralvavan.dp.connection.request.builder;

import android.support.annotation.NonNull;
import android.util.Log;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.CacheRequest;

public abstract class CCRequestBuilder<T> {

    private static final String TAG = "CCRequestBuilder";

    public interface BaseController<T> {

        void onResponse(int flags, T response);

        void onError(int flags, ConnectionError response);
    }


    private BaseController<T> _controller;
    private String _url;
    private String _cacheKey;
    private int _flags;
    private RetryPolicy _retryPolicy;
    private boolean _sessionRequired;
    /**
     * Defaults to true and is applied only when header cache-control is enabled.
     */
    private boolean _shouldCache = true;
    private Object _tag;
    /**
     * The default base TTL of 600000 is used only on the flag-driven cache path. It is ignored
     * when header cache-control is on.
     */
    private long _baseTtl = 600000;
    private String _debugName;
    private boolean _useHeadersCacheControl;
    private final ConnectionManager _connectionManager;
    /**
     * Set by cancel() and never reset. build() does not read it, so callers check it through
     * isCancelled().
     */
    private boolean _cancelled = false;

    public CCRequestBuilder(@NonNull ConnectionManager connectionManager) {
        _connectionManager = connectionManager;
    }

    public CCRequestBuilder setBaseUrl(@NonNull String url) {
        _url = url;
        return this;
    }

    /**
     * @param controller A controller implementation to be used. CCRequestBuilder does not provide any controller. To set a controller,
     * client must create a controller implementation and set it to the builder. Actual controller type depends on the builder type.
     * See {@see CCDictRequestBuilder} for details.
     */
    public CCRequestBuilder setController(@NonNull BaseController controller) {
        _controller = controller;
        return this;
    }

    public CCRequestBuilder setSessionRequired(boolean sessionRequired) {
        _sessionRequired = sessionRequired;
        return this;
    }

    /**
     * Forces the request to use cache-control headers instead of the base time to live and flags. Default is false
     */
    public CCRequestBuilder setUseHeadersCacheControl(boolean useHeadersCacheControl) {
        _useHeadersCacheControl = useHeadersCacheControl;
        return this;
    }

    public CCRequestBuilder setShouldCache(boolean shouldCache) {
        _shouldCache = shouldCache;
        return this;
    }

    public CCRequestBuilder setCacheKey(String cacheKey) {
        _cacheKey = cacheKey;
        return this;
    }

    public CCRequestBuilder setFlags(int flags) {
        _flags = flags;
        return this;
    }

    /**
     * Sets base time to live to be used as cache ttl
     */
    public CCRequestBuilder setBaseTimeToLive(long baseTtl) {
        _baseTtl = baseTtl;
        return this;
    }

    public CCRequestBuilder setTag(Object tag) {
        _tag = tag;
        return this;
    }

    public CCRequestBuilder setRetryPolicy(RetryPolicy retryPolicy) {
        _retryPolicy = retryPolicy;
        return this;
    }
    
    public CCRequestBuilder setDebugName(String debugName) {
        _debugName = debugName;
        return this;
    }

    public Object getTag() {
        return _tag;
    }

    public boolean isCancelled() {
        return _cancelled;
    }

    public void cancel() {
        _cancelled = true;
    }

    public CCRequest<?, ?> build() {
        checkState();

        // The listener reads the _controller field at response time, not at build time, and passes
        // flags and response through unchanged.
        CacheRequest.Listener<T> listener = new CacheRequest.Listener<T>() {

            @Override
            public void onResponse(int flags, T response) {
                _controller.onResponse(flags, response);
            }
        };
        CacheRequest.ErrorListener errorListener = new CacheRequest.ErrorListener() {

            @Override
            public void onErrorResponse(int flags, VolleyError volleyError) {
                // VolleyError is converted into a ConnectionError by the manager's error factory,
                // so the controller only receives ConnectionError instances.
                ConnectionError convertedError = _connectionManager.getErrorFactory().getError(volleyError);
                _controller.onError(flags, convertedError);
            }
        };

        // These are the subclass hooks. The data builder is derived from the controller, then the
        // concrete request is created with the URL and both listeners.
        CCRequest.DataBuilder<?> dataBuilder = getDataBuilder(_controller);
        CCRequest<?, ?> request = buildRequest(_connectionManager, _url, dataBuilder, listener, errorListener);
        request.setSessionRequired(_sessionRequired);

        // Optional settings are applied only when they are non-null; otherwise the request keeps
        // its own defaults.
        if (_cacheKey != null)
            request.setCacheKey(_cacheKey);
        if (_tag != null)
            request.setTag(_tag);
        if (_retryPolicy != null)
            request.setRetryPolicy(_retryPolicy);
        if (_debugName != null)
            request.setDebugName(_debugName);

        // The two cache modes exclude each other. Example: with flags 1 and headers off, the
        // request gets setBaseTimeToLive(600000) and then setupWithFlags(1, cache). With headers
        // on, the flags are never passed and only shouldCache applies.
        if (_useHeadersCacheControl) {
            request.setUseHeadersCacheControl(true);
            request.setShouldCache(_shouldCache);
        }
        else {
            request.setBaseTimeToLive(_baseTtl);
            request.setupWithFlags(_flags, _connectionManager.getCache());
        }

        return request;
    }

    /**
     * Throws on the first missing requirement, checked in this order: controller, URL, cache
     * flags, initialized manager. The two warnings come last in the same else-if chain, so at most
     * one of them is logged and neither stops the build.
     */
    private void checkState() {
        if (_controller == null) {
            throw new IllegalStateException("No controller provided.");
        }
        else if (_url == null) {
            throw new IllegalStateException("No base url provided.");
        }
        // Without cache-control headers, at least one of the two lowest flag bits must be set
        else if (!_useHeadersCacheControl && (_flags & 1) == 0 && (_flags & 2) == 0) {
            // Example: flags 4 sets neither bit 1 nor bit 2 and fails here, while flags 1, 2 or 3
            // pass.
            throw new IllegalStateException("Invalid request: Not using headers cache-control but no flags set.");
        }
        else if (!_connectionManager.isInitialized()) {
            throw new IllegalStateException("ConnectionManager has not been initialized.");
        }
        else if (_useHeadersCacheControl && _flags != 0) {
            Log.w(TAG, "Using headers cache control and flags together. Flags will be ignored.");
        }
        else if (_flags != 0 && !_shouldCache) {
            Log.w(TAG, "Using shouldCache and flags together. ShouldCache will be ignored.");
        }
    }

    /**
     * Implementations return a new request wired to the given listeners and data builder. build()
     * then applies the session, cache and optional settings to it.
     */
    protected abstract CCRequest<?,?> buildRequest(
            ConnectionManager connectionManager,
            String url,
            CCRequest.DataBuilder dataBuilder,
            CacheRequest.Listener listener,
            CacheRequest.ErrorListener errorListener);

    protected abstract CCRequest.DataBuilder<?> getDataBuilder(BaseController controller);

}
