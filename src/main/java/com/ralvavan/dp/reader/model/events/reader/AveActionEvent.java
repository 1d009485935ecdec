package com.ralvavan.dp.reader.model.events.reader;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;

/**
 * Bus event: an action was performed in the reader.
 */
public class AveActionEvent {

    private final AveActionDescription _aveAction;

    public AveActionEvent(AveActionDescription aveAction) {
        _aveAction = aveAction;
    }

    public AveActionDescription getAveAction() {
        return _aveAction;
    }
}
