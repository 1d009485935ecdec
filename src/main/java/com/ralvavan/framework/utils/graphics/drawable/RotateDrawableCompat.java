/*
 * Wraps a drawable, passing bounds, alpha and colour filter on to it, and rotates the canvas about
 * the centre of the bounds while it draws.
 */
package com.ralvavan.framework.utils.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws another drawable rotated about its centre by a fixed angle.
 */
public class RotateDrawableCompat extends Drawable {

    private final Drawable _drawable;
    private final float _degrees;

    public RotateDrawableCompat(Drawable drawable, float degrees) {
        _drawable = drawable;
        _degrees = degrees;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Restoring to this save count keeps the rotation from affecting whatever the canvas draws
        // next.
        int saveCount = canvas.save();
        canvas.rotate(_degrees, bounds.exactCenterX(), bounds.exactCenterY());
        _drawable.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // The inner drawable fills the same rectangle, so at 90 degrees a wide drawable is drawn
        // tall and can reach outside the bounds.
        _drawable.setBounds(bounds);
    }

    /**
     * These are the sizes of the unrotated drawable; they are not swapped for a quarter turn.
     */
    @Override
    public int getIntrinsicWidth() {
        return _drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return _drawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        _drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        _drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
