/*
 * Holds the address for action type 800. The parser requires a "url" string, so parsing fails when
 * it is absent.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Opens a web address.
 */
public class AveActionGoToWeb extends AveActionDescription {

    private String _url;

    public AveActionGoToWeb() {
        super(800);
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        _url = url;
    }
}
