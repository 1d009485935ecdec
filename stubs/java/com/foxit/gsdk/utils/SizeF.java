/*
 * Stand-in for the Foxit PDF SDK (a native PDF renderer that no registry serves): a page size in points.
 */
package com.foxit.gsdk.utils;

public class SizeF {

    private final float _width;
    private final float _height;

    public SizeF(float width, float height) {
        _width = width;
        _height = height;
    }

    public float getWidth() {
        return _width;
    }

    public float getHeight() {
        return _height;
    }
}
