package com.ralvavan.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Button helpers.
 */
public class ButtonUtils {

    private static final int PRESSED_FILTER_COLOR = 0x77000000;

    /**
     * @return a touch listener that darkens the touched view (its image, or else its background) while it is pressed
     */
    public static View.OnTouchListener getFilterTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Drawable drawable = v instanceof ImageView && ((ImageView) v).getDrawable() != null
                        ? ((ImageView) v).getDrawable() : v.getBackground();
                if (drawable != null) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            drawable.setColorFilter(PRESSED_FILTER_COLOR, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            drawable.clearColorFilter();
                            v.invalidate();
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        };
    }
}
