package com.ralvavan.dp.reader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the table of contents.
 */
public class TocItem {

    private final List<TocItem> _children = new ArrayList<>();

    public List<TocItem> getChildren() {
        return _children;
    }
}
