package com.ralvavan.dp.reader.model;

/**
 * Search settings of a document.
 */
public class SearchSettings {

    private final HighlightStyle _highlightStyle = new HighlightStyle();

    public HighlightStyle getHighlightStyle() {
        return _highlightStyle;
    }
}
