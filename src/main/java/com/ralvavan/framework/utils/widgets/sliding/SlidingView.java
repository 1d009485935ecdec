/*
 * Lays one content view against a side through its layout gravity and animates its translation
 * when this view's visibility changes. onMeasure can shrink the content to a ratio of this view's
 * size. A show sets this view VISIBLE first and slides the content from off the side to zero
 * translation. A hide slides it off the side and only then applies the requested visibility.
 * _hiding marks a hide in progress, so a show during it reverses from wherever the content is.
 */
package com.ralvavan.framework.utils.widgets.sliding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds one content view against one of its sides; the content slides in from that side when the view is shown
 * and out to it when the view is hidden. The content takes a ratio of the view's size.
 */
public class SlidingView extends FrameLayout {

    /**
     * Duration of both the show and the hide slide.
     */
    private static final int SLIDE_DURATION_MS = 250;

    private View _contentView;
    /**
     * Used both as the content's layout gravity and by offsideX and offsideY to pick the direction
     * of the slide.
     */
    private int _slidingSide = Gravity.BOTTOM;
    private float _widthRatio = 1f;
    private float _heightRatio = 1f;
    /**
     * True from the start of a hide slide until its end action runs; meanwhile this view is still
     * VISIBLE.
     */
    private boolean _hiding;

    public SlidingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setContentView(View contentView) {
        // Only one content view is kept; any earlier one is removed.
        removeAllViews();
        _contentView = contentView;
        // Copies the content's own layout params, or MATCH_PARENT wide and WRAP_CONTENT high when
        // it has none, into FrameLayout params so that a gravity can be set.
        LayoutParams params = new LayoutParams(contentView.getLayoutParams() != null ? contentView.getLayoutParams()
                : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        params.gravity = _slidingSide;
        addView(contentView, params);
    }

    /** @param side the Gravity side (TOP, BOTTOM, LEFT or RIGHT) the content sits against and slides from */
    public void setSlidingSide(int side) {
        _slidingSide = side;
        if (_contentView != null) {
            ((LayoutParams) _contentView.getLayoutParams()).gravity = side;
            // The new gravity takes effect only at the next layout.
            requestLayout();
        }
    }

    /** The content's size as ratios of this view's width and height (1 keeps the content's own size). */
    public void setContentSizeRatio(float widthRatio, float heightRatio) {
        _widthRatio = widthRatio;
        _heightRatio = heightRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only ratios below 1 remeasure the content. For example, with a width of 1080 and ratios
        // 0.5 and 1, the content gets exactly 540 wide and keeps its own measured height.
        if (_contentView != null && (_widthRatio < 1f || _heightRatio < 1f)) {
            int width = _widthRatio < 1f ? (int) (getMeasuredWidth() * _widthRatio) : _contentView.getMeasuredWidth();
            int height = _heightRatio < 1f ? (int) (getMeasuredHeight() * _heightRatio) : _contentView.getMeasuredHeight();
            _contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void setVisibility(final int visibility) {
        // No content, no layout yet (the slide needs the content's size), or no change of
        // visibility while no hide is in progress: the visibility is set at once.
        if (_contentView == null || !isLaidOut() || ((visibility == VISIBLE) == (getVisibility() == VISIBLE) && !_hiding)) {
            super.setVisibility(visibility);
            return;
        }
        // Cancelling a hide skips its end action, so the view stays VISIBLE and _hiding stays true
        // until the next branch resets it.
        _contentView.animate().cancel();
        if (visibility == VISIBLE) {
            super.setVisibility(VISIBLE);
            if (!_hiding) {
                // A fresh show starts off the side; a show during a hide keeps the current
                // translation and slides back from there.
                setOffside(true);
            }
            _hiding = false;
            _contentView.animate().translationX(0).translationY(0).setDuration(SLIDE_DURATION_MS).start();
        } else {
            _hiding = true;
            // The requested visibility is applied only in the end action, so this view stays
            // visible while the content slides out.
            _contentView.animate().translationX(offsideX()).translationY(offsideY()).setDuration(SLIDE_DURATION_MS)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            _hiding = false;
                            SlidingView.super.setVisibility(visibility);
                            // Leaves the hidden content at zero translation.
                            setOffside(false);
                        }
                    }).start();
        }
    }

    private void setOffside(boolean offside) {
        _contentView.setTranslationX(offside ? offsideX() : 0);
        _contentView.setTranslationY(offside ? offsideY() : 0);
    }

    private float offsideX() {
        int side = _slidingSide & Gravity.HORIZONTAL_GRAVITY_MASK;
        // LEFT with a content width of 300 gives -300 and RIGHT gives 300; any other horizontal
        // gravity, as with BOTTOM, gives 0.
        return side == Gravity.LEFT ? -_contentView.getWidth() : side == Gravity.RIGHT ? _contentView.getWidth() : 0;
    }

    private float offsideY() {
        int side = _slidingSide & Gravity.VERTICAL_GRAVITY_MASK;
        // BOTTOM with a content height of 200 gives 200 and TOP gives -200; any other vertical
        // gravity gives 0.
        return side == Gravity.TOP ? -_contentView.getHeight() : side == Gravity.BOTTOM ? _contentView.getHeight() : 0;
    }
}
