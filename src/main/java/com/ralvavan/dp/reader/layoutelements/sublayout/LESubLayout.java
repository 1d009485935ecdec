/*
 * A sub-layout element that keeps a list of other sub-layouts bound into its single page and the
 * marker last passed to goToMarker; its own lifecycle hooks act on neither value.
 */
package com.ralvavan.dp.reader.layoutelements.sublayout;

import android.content.Context;

import com.ralvavan.dp.reader.model.Anchor;

import java.util.ArrayList;
import java.util.List;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A sub-layout: pages of its own, moved to markers; other sub-layouts can be bound into its single page.
 */
public class LESubLayout extends LayoutElement<LayoutElementDescription> {

    /**
     * Insertion order is kept, and each sub-layout appears once, because binding first checks for
     * it with equals.
     */
    private final List<LESubLayout> _boundSubLayouts = new ArrayList<>();
    private Anchor _currentMarker;

    public LESubLayout(Context context, LayoutElementDescription description) {
        super(context);
        setLayoutElementDescription(description);
    }

    public void bindSubLayoutInASinglePage(LESubLayout subLayout) {
        if (!_boundSubLayouts.contains(subLayout)) {
            _boundSubLayouts.add(subLayout);
        }
    }

    public void goToMarker(Anchor marker) {
        // Only records the marker; a later call replaces it, and null is accepted.
        _currentMarker = marker;
    }

    @Override
    public void onPreload() {
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onUnload() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        // Returns null, so callers get no event-well listener from this element.
        return null;
    }
}
