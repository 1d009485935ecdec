/*
 * Holds the animation values of a layout element, read through getters; no member assigns them
 * after construction, so each getter returns the field's starting value.
 */
package com.ralvavan.dp.reader.model;

import android.graphics.Path;

/**
 * Animation of a layout element: a path, a scale, a fade and their timing.
 */
public class AnimationDescription {

    private int _alphaAnimType;
    private long _delay;
    /**
     * Starts at 1000 rather than 0, so the duration read back is never zero.
     */
    private int _duration = 1000;
    private int _easing;
    private float _offsetX;
    private float _offsetY;
    private Path _path;
    /**
     * The scales start at 1, which leaves the size as it is; the offsets, delay and easing start
     * at 0, and the path starts as null.
     */
    private float _scaleX = 1f;
    private float _scaleY = 1f;
    private boolean _autoPlay;
    private boolean _looped;
    private boolean _reversed;

    public int getAlphaAnimType() {
        return _alphaAnimType;
    }

    public long getDelay() {
        return _delay;
    }

    public int getDuration() {
        return _duration;
    }

    public int getEasing() {
        return _easing;
    }

    public float getOffsetX() {
        return _offsetX;
    }

    public float getOffsetY() {
        return _offsetY;
    }

    public Path getPath() {
        return _path;
    }

    public float getScaleX() {
        return _scaleX;
    }

    public float getScaleY() {
        return _scaleY;
    }

    public boolean isAutoPlay() {
        return _autoPlay;
    }

    public boolean isLooped() {
        return _looped;
    }

    public boolean isReversed() {
        return _reversed;
    }
}
