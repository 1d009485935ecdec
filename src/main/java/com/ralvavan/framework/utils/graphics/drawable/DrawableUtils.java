package com.ralvavan.framework.utils.graphics.drawable;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;

/**
 * Drawable helpers.
 */
public class DrawableUtils {

    /**
     * @return a tinted copy of the drawable (null for null)
     */
    @Nullable
    public static Drawable changeTint(@Nullable Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }
}
