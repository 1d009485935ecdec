/*
 * Fresco image view used for the image pages of the pager; both constructors only pass their
 * arguments on.
 */
package com.ralvavan.dp.kioskwidgets.view.fresco.draweeview;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * The Fresco image view of the kiosk cells.
 */
public class CustomSimpleDraweeView extends SimpleDraweeView {

    public CustomSimpleDraweeView(Context context) {
        super(context);
    }

    public CustomSimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
