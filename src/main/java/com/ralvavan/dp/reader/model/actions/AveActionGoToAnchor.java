package com.ralvavan.dp.reader.model.actions;

/**
 * Goes to a named anchor of the document.
 */
public class AveActionGoToAnchor extends AveActionDescription {

    private String _anchorName;

    public AveActionGoToAnchor() {
        super(820);
    }

    public String getAnchorName() {
        return _anchorName;
    }

    public void setAnchorName(String anchorName) {
        _anchorName = anchorName;
    }
}
