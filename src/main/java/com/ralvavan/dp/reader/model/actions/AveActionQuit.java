package com.ralvavan.dp.reader.model.actions;

/**
 * Quits the current reader, or all of them.
 */
public class AveActionQuit extends AveActionDescription {

    private boolean _exitAll;

    public AveActionQuit() {
        super(816);
    }

    public boolean shouldExitAll() {
        return _exitAll;
    }

    public void setExitAll(boolean exitAll) {
        _exitAll = exitAll;
    }
}
