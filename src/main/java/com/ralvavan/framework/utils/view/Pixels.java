/*
 * Converts between dips, scaled pixels and pixels with the whole system's display metrics,
 * rounding each result to the nearest integer.
 */
package com.ralvavan.framework.utils.view;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Conversions between dips, scaled pixels and pixels with the display's density.
 */
public class Pixels {

    public static int convertDipsToPixels(int dips) {
        // At density 2.0, 10 dips give 20 pixels.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, metrics()));
    }

    public static int convertPixelsToDips(int pixels) {
        // Divides by the density, so at 2.0, 25 pixels give 12.5, rounded to 13 dips.
        return Math.round(pixels / metrics().density);
    }

    public static int convertSpToPx(int sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics()));
    }

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }
}
