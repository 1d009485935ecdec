/*
 * Wrappers over the support library, so callers get a drawable and set a view's background through
 * one call across API levels.
 */
package com.ralvavan.framework.utils.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * View helpers.
 */
public class AQViewUtils {

    public static Drawable getDrawable(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        ViewCompat.setBackground(view, drawable);
    }
}
