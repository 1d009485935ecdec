/*
 * A list of pages tagged with one of the two orientation constants; the list is returned live, and
 * AVEDocument fills it by adding to it.
 */
package com.ralvavan.dp.reader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of an article in one orientation.
 */
public class LayoutDescription {

    public static final int LAYOUT_ORIENTATION_VERTICAL = 0;
    public static final int LAYOUT_ORIENTATION_HORIZONTAL = 1;

    private final int _orientation;
    private final List<Page> _pages = new ArrayList<>();

    public LayoutDescription(int orientation) {
        _orientation = orientation;
    }

    public int getOrientation() {
        return _orientation;
    }

    public List<Page> getPages() {
        return _pages;
    }
}
