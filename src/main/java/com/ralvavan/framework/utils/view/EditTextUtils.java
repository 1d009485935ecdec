/*
 * Tints an edit text's cursor, where the system lets it be set, and its background underline with
 * one colour.
 */
package com.ralvavan.framework.utils.view;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.widget.EditText;

/**
 * EditText colours.
 */
public class EditTextUtils {

    /**
     * Tint the text cursor (API 29 and later; older systems keep the theme's cursor) and the underline.
     */
    public static void setCursorDrawableColor(EditText editText, int color) {
        // getTextCursorDrawable and setTextCursorDrawable exist only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Drawable cursor = editText.getTextCursorDrawable();
            if (cursor != null) {
                // mutate gives this view its own drawable state, so the tint does not reach other
                // views that use the same resource.
                Drawable tinted = DrawableCompat.wrap(cursor.mutate());
                DrawableCompat.setTint(tinted, color);
                editText.setTextCursorDrawable(tinted);
            }
        }
        Drawable background = editText.getBackground();
        if (background != null) {
            Drawable tinted = DrawableCompat.wrap(background.mutate());
            DrawableCompat.setTint(tinted, color);
            ViewCompat.setBackground(editText, tinted);
        }
    }
}
