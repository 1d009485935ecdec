package com.ralvavan.dp.reader.model.actions.draw;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;

/**
 * Opens the drawing screen with a pen colour and width.
 */
public class AveActionSimpleDraw extends AveActionDescription {

    private int _color = 0xFF000000;
    private float _strokeWidth = 4f;

    public AveActionSimpleDraw() {
        super(809);
    }

    public int getColor() {
        return _color;
    }

    public float getStrokeWidth() {
        return _strokeWidth;
    }
}
