/*
 * Stores the id of the marker to go to under action type -21. The id stays null until setMarkerId
 * is called.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Goes to a marker of a sub-layout.
 */
public class AveActionGoToMarker extends AveActionDescription {

    private String _markerId;

    public AveActionGoToMarker() {
        super(-21);
    }

    public String getMarkerId() {
        return _markerId;
    }

    public void setMarkerId(String markerId) {
        _markerId = markerId;
    }
}
