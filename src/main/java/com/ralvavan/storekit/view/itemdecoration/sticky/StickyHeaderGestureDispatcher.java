package com.ralvavan.storekit.view.itemdecoration.sticky;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Hands the vertical drags made on a sticky header to the list under it, so the list scrolls from the header too;
 * taps and horizontal drags stay with the header.
 */
public class StickyHeaderGestureDispatcher {

    private ViewGroup _viewToIntercept;
    private float _downX;
    private float _downY;
    private boolean _dragging;

    public void setViewToIntercept(ViewGroup viewToIntercept) {
        _viewToIntercept = viewToIntercept;
    }

    /**
     * @return true once the gesture on the header is a vertical drag
     */
    public boolean onInterceptTouchEvent(View header, MotionEvent event) {
        if (_viewToIntercept == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _downX = event.getRawX();
                _downY = event.getRawY();
                _dragging = false;
                dispatch(header, event);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getRawX() - _downX);
                float dy = Math.abs(event.getRawY() - _downY);
                _dragging = dy > ViewConfiguration.get(header.getContext()).getScaledTouchSlop() && dy > dx;
                break;
            default:
                break;
        }
        return _dragging;
    }

    /**
     * @return true if the list took the event
     */
    public boolean onTouch(View header, MotionEvent event) {
        if (_viewToIntercept == null) {
            return false;
        }
        return dispatch(header, event);
    }

    private boolean dispatch(View header, MotionEvent event) {
        int[] headerLocation = new int[2];
        int[] listLocation = new int[2];
        header.getLocationOnScreen(headerLocation);
        _viewToIntercept.getLocationOnScreen(listLocation);
        MotionEvent listEvent = MotionEvent.obtain(event);
        listEvent.offsetLocation(headerLocation[0] - listLocation[0], headerLocation[1] - listLocation[1]);
        boolean handled = _viewToIntercept.onTouchEvent(listEvent);
        listEvent.recycle();
        return handled;
    }
}
