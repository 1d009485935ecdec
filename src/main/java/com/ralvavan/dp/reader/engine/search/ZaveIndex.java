package com.ralvavan.dp.reader.engine.search;

/**
 * The text searched in the open issue, highlighted on its pages.
 */
public class ZaveIndex {

    private static String _searchedText;

    public static String getSearchedText() {
        return _searchedText;
    }
}
