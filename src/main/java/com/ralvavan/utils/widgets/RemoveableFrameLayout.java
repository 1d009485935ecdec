package com.ralvavan.utils.widgets;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The FrameLayout base of the reader's removable bars.
 */
public class RemoveableFrameLayout extends FrameLayout {

    public RemoveableFrameLayout(Context context) {
        super(context);
    }
}
