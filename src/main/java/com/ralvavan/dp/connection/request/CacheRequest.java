package com.ralvavan.dp.connection.request;

import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralvavan.dp.connection.volley.CustomDiskBasedCache;

import java.util.Map;

/**
 * Request with flags;
 * always delivers the response;
 * with cache-control header information ability.
 *
 * @param <T> is the response typed
 */
public abstract class CacheRequest<T> extends Request<CacheRequest.ResponseWrapper<T>> {

    public static final long MINUTE_TTL = 60 * 1000;
    public static final long HOUR_TTL = 60 * MINUTE_TTL;
    public static final long DAY_TTL = 24 * HOUR_TTL;
    public static final long WEEK_TTL = 7 * DAY_TTL;
    public static final long MONTH_TTL = 30 * DAY_TTL;
    public static final long YEAR_TTL = 365 * DAY_TTL;
    public static final long CACHE_DEFAULT_TTL = 10 * MINUTE_TTL;

    private Listener<T> _listener;
    private ErrorListener _errorListener;

    protected static final String PROTOCOL_CHARSET = "utf-8";
    protected long _ttl = CACHE_DEFAULT_TTL;
    protected long _softTtl = CACHE_DEFAULT_TTL;
    protected long _baseTtl = CACHE_DEFAULT_TTL;
    protected boolean _fromCache = false;
    private boolean _shouldRequestWebservice = true;
    private boolean _useHeadersCacheControl = false;
    private String _cacheKey;

    /**
     * Creates a new request with the given method.
     *
     * @param method        the request {@link Method} to use
     * @param url           URL to fetch the data at
     * @param listener      Listener to receive the data response
     * @param errorListener Error listener
     */
    public CacheRequest(int method, String url, Listener<T> listener, ErrorListener errorListener) {
        super(method, url, null);

        _listener = listener;
        _errorListener = errorListener;
    }

    @Override
    public void deliverResponse(ResponseWrapper<T> response) {
        int flags = 0;
        if (response.fromCache) {
            // delivered from cache
            flags |= 1;
            if (response.cacheEntry == null) {
                // a network refresh is expected
                flags |= 0x10000;
            } else {
                if (response.cacheEntry.refreshNeeded() && shouldRequestWebservice()) {
                    flags |= 0x10000;
                }
            }
        } else {
            // delivered from network
            flags |= 2;
        }
        _listener.onResponse(flags, response.result);
    }

    @Override
    public void deliverError(VolleyError error) {
        if (error instanceof VolleyErrorWrapper) {
            VolleyErrorWrapper wrapper = (VolleyErrorWrapper) error;
            deliverError(wrapper.error, wrapper.flags);
        } else {
            deliverError(error, 0);
        }
    }

    protected void deliverError(VolleyError error, int flags) {
        _errorListener.onErrorResponse(flags, error);
    }

    public long getTimeToLive() {
        return _ttl;
    }

    /**
     * Set after what time the entry will expire in the cache.
     *
     * @param ttl time to live of this entry, in milliseconds
     */
    public void setTimeToLive(long ttl) {
        _ttl = ttl;
    }

    /**
     * Gets the differential between serverDate and softTtl of the cache of this request.
     */
    public long getSoftTimeToLive() {
        return _softTtl;
    }

    /**
     * Set after what time the entry will need a refresh in the cache.
     *
     * @param softTtl soft time to live of this entry, in milliseconds
     */
    public void setSoftTimeToLive(long softTtl) {
        _softTtl = softTtl;
    }

    public long getBaseTimeToLive() {
        return _baseTtl;
    }

    /**
     * Set the base time to live used when setting up the cache behaviour with flags.
     *
     * @param baseTtl base time to live, in milliseconds
     */
    public void setBaseTimeToLive(long baseTtl) {
        _baseTtl = baseTtl;
    }

    /**
     * Sets your own cache key from your data.
     * Until it is set, the Url will be used as the key.
     *
     * @param cacheKey is a string to identify the response in the cache Disk.
     */
    public void setCacheKey(String cacheKey) {
        this._cacheKey = cacheKey;
    }

    @Override
    public String getCacheKey() {
        return TextUtils.isEmpty(_cacheKey) ? getUrl() : _cacheKey;
    }

    public void setShouldRequestWebservice(boolean request) {
        _shouldRequestWebservice = request;
    }

    public boolean shouldRequestWebservice() {
        return _shouldRequestWebservice;
    }

    public void setUseHeadersCacheControl(boolean useHeadersCacheControl) {
        _useHeadersCacheControl = useHeadersCacheControl;
    }

    public boolean useHeadersCacheControl() {
        return _useHeadersCacheControl;
    }

    protected Cache.Entry parseIgnoreCacheHeaders(NetworkResponse response) {
        long now = System.currentTimeMillis();

        Map<String, String> headers = response.headers;
        long serverDate = now;

        String serverEtag = headers.get("ETag");
        long softExpire = now + getSoftTimeToLive();
        long ttl = now + getTimeToLive();

        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = serverEtag;
        entry.softTtl = softExpire;
        entry.ttl = ttl;
        entry.responseHeaders = headers;
        entry.serverDate = serverDate;

        return entry;
    }

    @Override
    public void addMarker(String tag) {
        super.addMarker(tag);
        if (tag.equals("cache-hit")) {
            _fromCache = true;
        } else if (tag.equals("cache-hit-parsed")) {
            _fromCache = false;
        } else if (tag.equals("network-queue-take")) {
            if (!_shouldRequestWebservice) {
                cancel();
            }
        }
    }

    /**
     * Set the cache-data behaviour with flags sent.
     * Does nothing when the cache-control headers are used.
     *
     * @param flags related to the cache behaviour for this request
     * @param cache the cache to use (disk)
     */
    public void setupWithFlags(int flags, Cache cache) {
        if (!useHeadersCacheControl()) {
            boolean withFallback = (flags & 2) > 0;
            boolean shouldCache = (flags & 1) > 0;
            boolean notOutdate = (flags & 0x800) > 0;
            boolean forceUpdate = (flags & 0x1000) > 0;

            setShouldRequestWebservice(withFallback);
            setShouldCache(shouldCache);

            if (shouldCache && cache != null) {
                if (notOutdate) {
                    setTimeToLive(getBaseTimeToLive());
                } else {
                    setTimeToLive(YEAR_TTL);
                }
                setSoftTimeToLive(getBaseTimeToLive());

                Cache.Entry cachedData;
                long cacheSize = 0;

                if (cache instanceof CustomDiskBasedCache) {
                    CustomDiskBasedCache.CacheHeader header = ((CustomDiskBasedCache) cache).getHeader(getCacheKey());
                    if (header != null) {
                        cachedData = header.toCacheEntry(null);
                        cacheSize = header.size;
                    } else {
                        cachedData = null;
                    }
                } else {
                    cachedData = cache.get(getCacheKey());
                }

                if (cachedData != null) {
                    boolean updateCache = false;
                    if (forceUpdate && System.currentTimeMillis() < cachedData.softTtl) {
                        cachedData.softTtl = 0;
                        updateCache = true;
                    }

                    if (!notOutdate && cachedData.ttl != (cachedData.serverDate + YEAR_TTL)) {
                        cachedData.ttl = cachedData.serverDate + YEAR_TTL;
                        updateCache = true;
                    } else if (notOutdate && cachedData.ttl == (cachedData.serverDate + YEAR_TTL)) {
                        cachedData.ttl = cachedData.serverDate + getBaseTimeToLive();
                        updateCache = true;
                    }

                    if (updateCache) {
                        if (cache instanceof CustomDiskBasedCache) {
                            CustomDiskBasedCache.CacheHeader header = new CustomDiskBasedCache.CacheHeader(getCacheKey(), cachedData, cacheSize);
                            ((CustomDiskBasedCache) cache).putHeader(getCacheKey(), header);
                        } else {
                            cache.put(getCacheKey(), cachedData);
                        }
                    }
                }
            }
        }
    }

    public Response<ResponseWrapper<T>> getWrappedResponse(T object, Cache.Entry cacheEntry) {
        ResponseWrapper<T> wrapper = new ResponseWrapper<>(object, cacheEntry, _fromCache);
        return Response.success(wrapper, cacheEntry);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        VolleyError error = super.parseNetworkError(volleyError);
        int flags;
        if (_fromCache) {
            flags = 1;
        } else {
            flags = 2;
        }
        return new VolleyErrorWrapper(error, flags);
    }

    public interface Listener<T> {
        void onResponse(int flags, T response);
    }

    public interface ErrorListener {
        void onErrorResponse(int flags, VolleyError error);
    }

    /**
     * Wrapper for nested responses and full response from network.
     */
    static class ResponseWrapper<T> {
        public final T result;
        public final Cache.Entry cacheEntry;
        public final boolean fromCache;

        /**
         * @param result    The parsed response data.
         * @param cacheEntry Cache metadata for this response, or null if none exists.
         * @param fromCache  is the boolean to indicate that response was from cache.
         */
        ResponseWrapper(T result, Cache.Entry cacheEntry, boolean fromCache) {
            this.result = result;
            this.cacheEntry = cacheEntry;
            this.fromCache = fromCache;
        }
    }

    private static class VolleyErrorWrapper extends VolleyError {
        public final VolleyError error;
        public final int flags;

        public VolleyErrorWrapper(VolleyError error, int flags) {
            this.error = error;
            this.flags = flags;
        }
    }

}
