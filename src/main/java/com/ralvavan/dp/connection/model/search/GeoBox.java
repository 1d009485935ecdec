package com.ralvavan.dp.connection.model.search;

/**
 * A geographic box, from its top left to its bottom right corner.
 */
public class GeoBox
{
    public final LatLng topLeft;
    public final LatLng bottomRight;

    public GeoBox(LatLng topLeft, LatLng bottomRight)
    {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    @Override
    public String toString()
    {
        return topLeft + ";" + bottomRight;
    }
}
