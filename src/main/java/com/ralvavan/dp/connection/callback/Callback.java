package com.ralvavan.dp.connection.callback;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Result of a request manager call.
 *
 * @param <T> the parsed result type
 */
public interface Callback<T>
{
    /**
     * @param result      the parsed result, null on error
     * @param outputFlags the delivery flags (1 = cache, 2 = network, 0x10000 = refresh pending, 0x20000 = more to load)
     * @param error       {@link ConnectionError#NO_ERROR} on success
     */
    void callback(T result, int outputFlags, ConnectionError error);
}
