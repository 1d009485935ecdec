/*
 * Base request that keeps a data builder and turns it into request data only when buildData() is
 * called, recording that it ran for hasDataBuilt. It also holds a session-required flag and a
 * debug name for toString.
 */
package com.ralvavan.dp.connection.request;

import android.text.TextUtils;

/**
 * This request will create its own data before the request is performed.
 *
 * @param <T2> the request body type
 */
public abstract class CCRequest<T1, T2> extends CacheRequest<T1> {

    private final DataBuilder<T2> _dataBuilder;
    private boolean _needSession;
    private String _debugName;
    private boolean _dataBuilt;

    public CCRequest(int method, String url, DataBuilder<T2> dataBuilder, Listener<T1> listener,
                     ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        _dataBuilder = dataBuilder;
    }

    /**
     * The flag is set after the abstract call, so an exception there leaves it false.
     */
    public void buildData() {
        buildData(_dataBuilder);
        _dataBuilt = true;
    }

    protected abstract void buildData(DataBuilder<T2> dataBuilder);

    public boolean hasDataBuilt() {
        return _dataBuilt;
    }

    public void setSessionRequired(boolean sessionRequired) {
        _needSession = sessionRequired;
    }

    public boolean isSessionRequired() {
        return _needSession;
    }

    public void setDebugName(String debugName) {
        _debugName = debugName;
    }

    @Override
    public String toString() {

        // An empty or null debug name falls back to the cache key, giving e.g. "[X] key NORMAL 3"
        // for a canceled request with normal priority and sequence 3.
        String name = _debugName;
        if (TextUtils.isEmpty(name)) {
            name = getCacheKey();
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(isCanceled() ? "[X] " : "");
        sb.append(name);
        sb.append(" ");
        sb.append(getPriority());
        sb.append(" ");
        sb.append(getSequence());

        return sb.toString();
    }

    public interface DataBuilder<T2> {
        T2 build();
    }
}
