/*
 * Non-instantiable holder of two enums whose toString gives the lower-case constant name, e.g. PNG
 * prints "png" and FIT prints "fit".
 */
package com.ralvavan.dp.connection.model;

import java.util.Locale;

/**
 * Parameters of the image service (the certificate's kyashu URL).
 */
public final class Kyashu
{
    private Kyashu()
    {
    }

    public enum Format
    {
        PNG;

        @Override
        public String toString()
        {
            // Locale.US keeps the lower-casing independent of the device locale.
            return name().toLowerCase(Locale.US);
        }
    }

    public enum ScaleType
    {
        FILL, FIT;

        @Override
        public String toString()
        {
            return name().toLowerCase(Locale.US);
        }
    }
}
