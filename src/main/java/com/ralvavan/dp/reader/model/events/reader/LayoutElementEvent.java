/*
 * Bus event carrying an integer event type, the layout element it concerns and any extra values.
 * EventBusUtils.dispatchLEEvent creates and posts these events.
 */
package com.ralvavan.dp.reader.model.events.reader;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * Bus event about a layout element (shown, hidden, fullscreen, content index ...), with its values.
 */
public class LayoutElementEvent {

    private final int _type;
    private final LayoutElementDescription _description;
    private final Object[] _values;

    public LayoutElementEvent(int type, LayoutElementDescription description, Object... values) {
        _type = type;
        _description = description;
        // The varargs array is kept as passed. When the call supplies no extra arguments, it is an
        // empty array.
        _values = values;
    }

    public int getType() {
        return _type;
    }

    public LayoutElementDescription getDescription() {
        return _description;
    }

    public Object[] getValues() {
        return _values;
    }
}
