package com.ralvavan.dp.connection.exception;

import org.json.JSONException;

/**
 * Thrown when a search response cannot be parsed.
 */
public class ParseException extends Exception
{
    public ParseException(String message, JSONException cause)
    {
        super(message, cause);
    }
}
