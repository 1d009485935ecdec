/*
 * Describes a map target for action type -22: latitude and longitude as doubles, a float zoom and
 * an int map type. All four can only be read from outside the class.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Moves a map element to a place.
 */
public class AveActionMapGoToLocation extends AveActionDescription {

    private double _latitude;
    private double _longitude;
    private float _zoom;
    private int _mapType;

    public AveActionMapGoToLocation() {
        super(-22);
    }

    public double getLatitude() {
        return _latitude;
    }

    public double getLongitude() {
        return _longitude;
    }

    public float getZoom() {
        return _zoom;
    }

    public int getMapType() {
        return _mapType;
    }
}
