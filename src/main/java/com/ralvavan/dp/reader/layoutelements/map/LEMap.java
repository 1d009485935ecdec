/*
 * Holds the latitude, longitude, zoom and map type last given to goToLocation. No method of the
 * class reads them or draws a map, and every lifecycle hook is empty.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A map element: the place and zoom it shows.
 */
public class LEMap extends LayoutElement<LayoutElementDescription> {

    /**
     * All four stay 0 until goToLocation is first called.
     */
    private double _latitude;
    private double _longitude;
    private float _zoom;
    private int _mapType;

    public LEMap(Context context, LayoutElementDescription description) {
        super(context);
        setLayoutElementDescription(description);
    }

    /**
     * Replaces all four values at once, with no range check on the coordinates or the zoom.
     */
    public void goToLocation(double latitude, double longitude, float zoom, int mapType) {
        _latitude = latitude;
        _longitude = longitude;
        _zoom = zoom;
        _mapType = mapType;
    }

    @Override
    public void onPreload() {
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onUnload() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return null;
    }
}
