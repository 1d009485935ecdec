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

    public void setLatitude(double latitude) {
        _latitude = latitude;
    }

    public double getLongitude() {
        return _longitude;
    }

    public void setLongitude(double longitude) {
        _longitude = longitude;
    }

    public float getZoom() {
        return _zoom;
    }

    public void setZoom(float zoom) {
        _zoom = zoom;
    }

    public int getMapType() {
        return _mapType;
    }

    public void setMapType(int mapType) {
        _mapType = mapType;
    }
}
