/*
 * Fixed highlight values read through getters; no member changes them after construction.
 */
package com.ralvavan.dp.reader.model;

/**
 * How searched text is highlighted on a page.
 */
public class HighlightStyle {

    private Integer _color = 0x55FFEB3B;
    private Integer _borderColor = 0xFFFBC02D;
    /**
     * Padding starts at 2 and the border thickness at 1.
     */
    private float _padding = 2f;
    private float _thickness = 1f;

    public Integer getColor() {
        return _color;
    }

    public Integer getBorderColor() {
        return _borderColor;
    }

    public float getPadding() {
        return _padding;
    }

    public float getThickness() {
        return _thickness;
    }
}
