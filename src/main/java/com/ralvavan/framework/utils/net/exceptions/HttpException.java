package com.ralvavan.framework.utils.net.exceptions;

/**
 * Thrown when an HTTP request answers with a status other than the expected one.
 */
public class HttpException extends Exception {

    private final int _statusCode;

    public HttpException(int statusCode) {
        super("HTTP error " + statusCode);
        _statusCode = statusCode;
    }

    public int getStatusCode() {
        return _statusCode;
    }
}
