package com.ralvavan.framework.utils.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Debug drawing.
 */
public class CanvasUtils {

    /** Outline the rectangle with the paint's colour. */
    public static void debugRect(Canvas canvas, int left, int top, int right, int bottom, Paint paint) {
        Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setStyle(style);
    }

    /** Write the text with its top-left corner at (x, y). */
    public static void debugText(Canvas canvas, String text, int x, int y, Paint paint) {
        canvas.drawText(text, x, y - paint.ascent(), paint);
    }
}
