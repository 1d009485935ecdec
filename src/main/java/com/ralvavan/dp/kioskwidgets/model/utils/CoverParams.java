package com.ralvavan.dp.kioskwidgets.model.utils;

/**
 * What a cover shows: the cover of a title.
 */
public class CoverParams {

    private final String _titleId;

    public CoverParams(String titleId) {
        _titleId = titleId;
    }

    public String getTitleId() {
        return _titleId;
    }
}
