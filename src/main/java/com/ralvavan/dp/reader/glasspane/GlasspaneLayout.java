package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The layer over the pages that holds the reader's bars, each at the top or the bottom.
 */
public class GlasspaneLayout extends FrameLayout {

    /**
     * Layout of a bar: its place (top or bottom) and the size of the shadow it casts.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {

        public enum Position {
            TOP, BOTTOM
        }

        public final Position _position;
        public int _shadowSize;

        public LayoutParams(int width, int height, Position position) {
            super(width, height, position == Position.TOP ? Gravity.TOP : Gravity.BOTTOM);
            _position = position;
        }
    }

    public GlasspaneLayout(Context context) {
        super(context);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof FrameLayout.LayoutParams;
    }
}
