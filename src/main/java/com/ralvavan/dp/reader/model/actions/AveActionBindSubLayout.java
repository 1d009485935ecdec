package com.ralvavan.dp.reader.model.actions;

/**
 * Binds a sub-layout into the single page of another one.
 */
public class AveActionBindSubLayout extends AveActionDescription {

    private String _targetToBindTo;

    public AveActionBindSubLayout() {
        super(-28);
    }

    public String getTargetToBindTo() {
        return _targetToBindTo;
    }
}
