package com.ralvavan.dp.connection.exception;

/**
 * Thrown when the certificate file cannot be read.
 */
public class CertificateNotFoundException extends RuntimeException
{
    public CertificateNotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
