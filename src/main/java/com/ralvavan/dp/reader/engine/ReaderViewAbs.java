package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A view that shows the pages of a document and tells its listeners when the page changes.
 */
public abstract class ReaderViewAbs extends FrameLayout {

    /**
     * The way the reader moved to a page.
     */
    public enum NavigationDirection {
        NONE, FORWARD, BACKWARD
    }

    private final List<OnPageChangeListener> _pageChangeListeners = new CopyOnWriteArrayList<>();

    public ReaderViewAbs(Context context) {
        super(context);
    }

    public void addPageChangeListener(OnPageChangeListener listener) {
        if (!_pageChangeListeners.contains(listener)) {
            _pageChangeListeners.add(listener);
        }
    }

    public void removePageChangeListener(OnPageChangeListener listener) {
        _pageChangeListeners.remove(listener);
    }

    protected void performPageSelected(int articleIndex, int pageIndex, boolean isChangedByGesture, NavigationDirection direction) {
        for (OnPageChangeListener listener : _pageChangeListeners) {
            listener.onPageSelected(this, articleIndex, pageIndex, isChangedByGesture, direction);
        }
    }
}
