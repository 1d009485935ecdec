/*
 * Builds unchangeable log messages and posts them on the shared bus. LogEventBuilder gathers a
 * level, a message and tags in order. build copies the tags into an unmodifiable list, so later
 * changes to the builder don't reach events already built. post sends the event itself, and
 * toString prints the tag list before the message.
 */
package com.ralvavan.framework.event;

import android.util.Log;

import com.ralvavan.framework.utils.square.BusProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A log message with a level and tags, posted on the event bus for whoever records the app's activity.
 */
public class LogEvent {

    /**
     * The levels reuse android.util.Log's priority values, so they keep the same order: DEBUG
     * below INFO below WARN below ERROR.
     */
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;

    private final int _level;
    private final String _message;
    private final List<String> _tags;

    private LogEvent(int level, String message, List<String> tags) {
        _level = level;
        _message = message;
        // Copying the tags before wrapping them detaches the event from the builder's list.
        _tags = Collections.unmodifiableList(new ArrayList<>(tags));
    }

    public int getLevel() {
        return _level;
    }

    public String getMessage() {
        return _message;
    }

    public List<String> getTags() {
        return _tags;
    }

    /** Post this event on the app's bus. */
    public void post() {
        BusProvider.getInstance().post(this);
    }

    @Override
    public String toString() {
        // Example: tags [reader, pdf] and message "open" give "[reader, pdf] open". A null message
        // prints as "null".
        return _tags + " " + _message;
    }

    /**
     * Builds a {@link LogEvent}.
     */
    public static class LogEventBuilder {
        private final int _level;
        private String _message;
        private final List<String> _tags = new ArrayList<>();

        /**
         * With this constructor the message stays null until message() is called.
         */
        public LogEventBuilder(int level) {
            _level = level;
        }

        /** @param tags the first tags of the event */
        public LogEventBuilder(int level, String message, String... tags) {
            _level = level;
            _message = message;
            // Tags keep the order given, and the same tag may appear more than once.
            _tags.addAll(Arrays.asList(tags));
        }

        public LogEventBuilder message(String message) {
            _message = message;
            return this;
        }

        public LogEventBuilder addTag(String tag) {
            _tags.add(tag);
            return this;
        }

        public LogEventBuilder addTags(String... tags) {
            _tags.addAll(Arrays.asList(tags));
            return this;
        }

        public LogEvent build() {
            return new LogEvent(_level, _message, _tags);
        }
    }
}
