/*
 * Immutable coordinate pair whose toString joins the two values with a comma, e.g. "48.5,2.25".
 * GeoBox joins two such strings with ';'.
 */
package com.ralvavan.dp.connection.model.search;

/**
 * A geographic position.
 */
public class LatLng
{
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString()
    {
        return latitude + "," + longitude;
    }
}
