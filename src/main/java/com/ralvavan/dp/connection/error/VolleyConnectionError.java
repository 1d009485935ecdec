package com.ralvavan.dp.connection.error;

import com.android.volley.VolleyError;

/**
 * A Volley error carrying the {@link ConnectionError} the server answered.
 */
public class VolleyConnectionError extends VolleyError
{
    private final ConnectionError _connectionError;

    public VolleyConnectionError(ConnectionError connectionError)
    {
        super(connectionError.toString());
        _connectionError = connectionError;
    }

    public ConnectionError getConnectionError()
    {
        return _connectionError;
    }
}
