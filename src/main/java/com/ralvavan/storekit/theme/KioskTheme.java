/*
 * Reads two app colours once at construction and derives the other theme colours from the primary
 * one. It darkens the primary colour through HSV, makes a half-transparent copy, and picks black
 * or white for contrast. A colour of 0 passed for the status bar falls back to the derived dark
 * colour.
 */
package com.ralvavan.storekit.theme;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import com.ralvavan.kiosk.R;

/**
 * Kiosk theme built from the primary colour of the app (R.color.app_solid_primary_color); the titles on the pages
 * take R.color.app_solid_text_dark_color.
 */
public class KioskTheme implements KioskThemeInterface {

    private final int _primaryColor;
    private final int _titleColor;

    public KioskTheme(Context context) {
        _primaryColor = ContextCompat.getColor(context, R.color.app_solid_primary_color);
        _titleColor = ContextCompat.getColor(context, R.color.app_solid_text_dark_color);
    }

    @Override
    public int getPrimaryColor() {
        return _primaryColor;
    }

    @Override
    public int getPrimaryDarkColor() {
        float[] hsv = new float[3];
        Color.colorToHSV(_primaryColor, hsv);
        // Keeps hue and saturation and scales only the HSV value by 0.8, so pure red 0xFF0000
        // (value 1.0) becomes value 0.8, about 0xCC0000. Alpha is carried over unchanged.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(_primaryColor), hsv);
    }

    @Override
    public int getPrimaryDarkColorWithAlpha() {
        int dark = getPrimaryDarkColor();
        // Alpha 128 of 255 is about half opacity. The RGB channels are those of the darkened
        // colour.
        return Color.argb(128, Color.red(dark), Color.green(dark), Color.blue(dark));
    }

    @Override
    public int getPrimaryOppositeColor() {
        // Weighted brightness from 0 to 1. White gives 1.0, so the result is black text; pure red
        // gives 0.299, so the result is white.
        double luminance = (0.299 * Color.red(_primaryColor) + 0.587 * Color.green(_primaryColor) + 0.114 * Color.blue(_primaryColor)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    @Override
    public int getPrimaryTitleColor() {
        return _titleColor;
    }

    @Override
    public int getStatusBarColor(int color) {
        // Because 0 is the "none" marker, fully transparent black can never be chosen as the
        // status bar colour.
        return color != 0 ? color : getPrimaryDarkColor();
    }
}
