/*
 * Stand-in for the publisher's backend (part of PublisherBackend): a call refused with one of the protocol's
 * status codes (the numbers the app's ConnectionError.ConnectionErrorType maps).
 */
package com.ralvavan.stub.backend;

/**
 * A refused call: its status code and message go into the reply's "result".
 */
class ServiceError extends Exception
{
    static final int NO_SESSION = 3;
    static final int BAD_PARAMETER = 5;
    static final int MISSING_APP_CERTIFICATE = 8;
    static final int MALFORMED_DATA = 105;
    static final int BAD_LOGIN = 202;
    static final int LOGIN_ALREADY_USED = 205;
    static final int USER_NOT_FOUND = 212;
    static final int NO_TITLE_FOUND = 304;
    static final int ISSUE_NOT_FOUND = 305;
    static final int ADD_ISSUE_NO_PRODUCT_FOUND = 306;
    static final int ISSUE_NOT_ACQUIRED = 309;
    static final int NO_SOURCE_FOUND = 311;
    static final int MANIFEST_MISMATCH = 401;
    static final int RECEIPT_ALREADY_USED = 403;
    static final int VOUCHER_ALREADY_USED = 601;
    static final int BAD_VOUCHER_CODE = 602;

    private final int _status;

    ServiceError(int status, String message)
    {
        super(message);
        _status = status;
    }

    int getStatus()
    {
        return _status;
    }
}
