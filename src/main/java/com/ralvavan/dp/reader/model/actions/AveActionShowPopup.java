/*
 * Names the popup to show by its id for action type 805. Parsing fails when the "popupId" string
 * is absent.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Shows a popup of layout elements.
 */
public class AveActionShowPopup extends AveActionDescription {

    private String _popupId;

    public AveActionShowPopup() {
        super(805);
    }

    public String getPopupId() {
        return _popupId;
    }

    public void setPopupId(String popupId) {
        _popupId = popupId;
    }
}
