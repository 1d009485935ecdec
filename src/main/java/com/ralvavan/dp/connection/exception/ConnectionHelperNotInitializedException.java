package com.ralvavan.dp.connection.exception;

/**
 * Thrown when the ConnectionHelper is used before its certificate is loaded.
 */
public class ConnectionHelperNotInitializedException extends RuntimeException
{
    public ConnectionHelperNotInitializedException(String message)
    {
        super(message);
    }
}
