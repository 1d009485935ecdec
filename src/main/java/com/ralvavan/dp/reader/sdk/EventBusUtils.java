/*
 * Wraps the type, the layout element and its values into a LayoutElementEvent and posts it on the
 * shared bus.
 */
package com.ralvavan.dp.reader.sdk;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.events.reader.LayoutElementEvent;
import com.ralvavan.framework.utils.square.BusProvider;

/**
 * Posts layout element events of a reader on the event bus.
 */
public class EventBusUtils {

    public static void dispatchLEEvent(AVEReaderContext context, int eventType, LayoutElementDescription description, Object... values) {
        // The reader context serves only as a guard: a null context drops the event, and the
        // context is never put into the event.
        if (context != null) {
            BusProvider.getInstance().post(new LayoutElementEvent(eventType, description, values));
        }
    }
}
