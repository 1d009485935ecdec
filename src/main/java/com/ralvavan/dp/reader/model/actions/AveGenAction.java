package com.ralvavan.dp.reader.model.actions;

/**
 * An action that the target element executes itself.
 */
public class AveGenAction extends AveActionDescription {

    public AveGenAction() {
        super(-1);
    }
}
