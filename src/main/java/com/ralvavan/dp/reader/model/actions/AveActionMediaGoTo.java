package com.ralvavan.dp.reader.model.actions;

/**
 * Seeks a media element to a time.
 */
public class AveActionMediaGoTo extends AveActionDescription {

    private int _timeMillis;

    public AveActionMediaGoTo() {
        super(-20);
    }

    public int getTimeMillis() {
        return _timeMillis;
    }
}
