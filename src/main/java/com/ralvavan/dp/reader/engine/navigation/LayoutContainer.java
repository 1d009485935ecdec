/*
 * Builds the layout elements of a page, and after each size change fits the page model to the
 * view, centred with padding, then lays the elements out. Loading is split in two. load records
 * the request and only starts the elements once a posted layout pass has set the scale. unload
 * pauses and unloads loaded elements and destroys all of them. The page model defaults to 768x1024
 * unless an element gives its original page size.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.AveActionListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a page: its layout elements, laid out on the page model scaled to fit the view and centred.
 */
public class LayoutContainer extends FrameLayout {

    /**
     * The way pages move past each other.
     */
    public enum Direction {
        LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM, BOTTOM_TO_TOP
    }

    private final Page _page;
    private final List<LayoutElement<?>> _layoutElements = new ArrayList<>();
    /**
     * Each element that gives an original page size overwrites this, so the last such element
     * wins.
     */
    private final Constants.Size _pageModelSize = new Constants.Size(768, 1024);
    /**
     * Stays 0 until the first layout pass after a non-zero size. load uses that 0 to tell it must
     * wait.
     */
    private double _screenFitScale;
    /**
     * Set by load and cleared by unload, so a layout pass still pending after unload won't load
     * the elements.
     */
    private boolean _loadRequested;
    private boolean _loaded;

    public LayoutContainer(Context context, Page page, AveActionListener actionListener) {
        super(context);
        _page = page;
        for (LayoutElementDescription description : page.getLayoutElements()) {
            if (description.getOriginalPageSize() != null) {
                _pageModelSize.width = description.getOriginalPageSize().width;
                _pageModelSize.height = description.getOriginalPageSize().height;
            }
            LayoutElement<?> layoutElement = LayoutElementFactory.getLayoutElement(description, context);
            // Descriptions the factory can't turn into an element are skipped and never shown.
            if (layoutElement != null) {
                layoutElement.setOnActionListener(actionListener);
                _layoutElements.add(layoutElement);
                addView(layoutElement);
            }
        }
    }

    public Page getPage() {
        return _page;
    }

    public List<LayoutElement<?>> getLayoutElements() {
        return _layoutElements;
    }

    public Constants.Size getPageModelSize() {
        return _pageModelSize;
    }

    /**
     * @return the zoom of the page (the reader doesn't zoom)
     */
    public double getScale() {
        return 1;
    }

    /**
     * @return the scale that fits the page model in the view
     */
    public double getScreenFitScale() {
        return _screenFitScale;
    }

    public double getPageHorizontalPadding() {
        return getPaddingLeft();
    }

    public double getPageVerticalPadding() {
        return getPaddingTop();
    }

    /**
     * @return the page's rectangle in the view
     */
    public Constants.Rect getBounds() {
        // x and y are the centring padding. The size is the page model times the fit scale.
        return new Constants.Rect(getPaddingLeft(), getPaddingTop(), _pageModelSize.width * _screenFitScale, _pageModelSize.height * _screenFitScale);
    }

    public Constants.Rect getBoundsWithoutPadding() {
        return new Constants.Rect(0, 0, _pageModelSize.width * _screenFitScale, _pageModelSize.height * _screenFitScale);
    }

    /**
     * @return the view's rectangle on the screen
     */
    public Constants.Rect getParentBoundsInScreenUpdate() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        return new Constants.Rect(location[0], location[1], getWidth(), getHeight());
    }

    /**
     * Lays the elements out on the new size, after the layout pass that gave it (their own layout is requested).
     */
    private final Runnable _layoutElementsOnSize = new Runnable() {
        @Override
        public void run() {
            int w = getWidth();
            int h = getHeight();
            // Takes the smaller ratio so the whole page fits. A 1536x1024 view with a 768x1024
            // model gives ratios 2 and 1, so the scale is 1, with padding (1536 - 768) / 2 = 384
            // on each side and 0 above and below.
            _screenFitScale = Math.min(w / _pageModelSize.width, h / _pageModelSize.height);
            int horizontalPadding = (int) ((w - _pageModelSize.width * _screenFitScale) / 2);
            int verticalPadding = (int) ((h - _pageModelSize.height * _screenFitScale) / 2);
            setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            for (LayoutElement<?> layoutElement : _layoutElements) {
                layoutElement.setLayoutContainerParent(LayoutContainer.this);
                // Each element computes its bounds from this container, so the scale and padding
                // must be set before this loop.
                layoutElement.initBounds();
            }
            // Completes a load that was requested before the size was known. _loaded keeps it from
            // starting twice.
            if (_loadRequested && !_loaded) {
                loadElements();
            }
        }
    };

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are ignored. Removing the pending runnable first means a burst of size
        // changes lays the elements out once.
        if (w > 0 && h > 0) {
            removeCallbacks(_layoutElementsOnSize);
            post(_layoutElementsOnSize);
        }
    }

    /**
     * Loads and starts the layout elements, once the page has its size.
     */
    public void load() {
        _loadRequested = true;
        // When the size isn't ready, loading waits for _layoutElementsOnSize to run.
        if (getWidth() > 0 && getHeight() > 0 && !_loaded && _screenFitScale > 0) {
            loadElements();
        }
    }

    private void loadElements() {
        // Set before the loop, so a call to load during it can't start the elements again.
        _loaded = true;
        for (LayoutElement<?> layoutElement : _layoutElements) {
            layoutElement.preload();
            layoutElement.load();
            layoutElement.start();
        }
    }

    /**
     * Stops and frees the layout elements.
     */
    public void unload() {
        _loadRequested = false;
        for (LayoutElement<?> layoutElement : _layoutElements) {
            // Elements that were never loaded are only destroyed, not paused or unloaded.
            if (_loaded) {
                layoutElement.pause();
                layoutElement.unload();
            }
            layoutElement.destroy();
        }
        _loaded = false;
    }
}
