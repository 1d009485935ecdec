package com.ralvavan.dp.reader.model.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the actions an element performs when tapped, and how many times.
 */
public class AveActionSetTapActions extends AveActionDescription {

    private List<AveActionDescription> _tapActions = new ArrayList<>();
    private int _numberOfExecutions;

    public AveActionSetTapActions() {
        super(-26);
    }

    public List<AveActionDescription> getTapActions() {
        return _tapActions;
    }

    public int getNumberOfExecutions() {
        return _numberOfExecutions;
    }
}
