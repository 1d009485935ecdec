package com.ralvavan.dp.reader.model;

/**
 * Reader settings of a document.
 */
public class ReaderSettings {

    private final SearchSettings _searchSettings = new SearchSettings();

    public SearchSettings getSearchSettings() {
        return _searchSettings;
    }
}
