/*
 * Holds what a reader leaves behind when it opens a modal one: its document path, layout element
 * states keyed by id, glasspane bar names and session start time. It is Serializable, so it can
 * travel as an intent extra, as ReaderFactory.putExtraHistoryEntry does.
 */
package com.ralvavan.dp.reader.engine;

import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * What a reader leaves behind when it opens a modal one: its document, element states, bars and session start.
 */
public class DocumentHistoryEntry implements Serializable {

    private String _documentPath;
    private final HashMap<String, LayoutElementState> _leStates = new HashMap<>();
    private final ArrayList<String> _glasspaneBars = new ArrayList<>();
    private long _sessionStartTimestamp;

    public String getDocumentPath() {
        return _documentPath;
    }

    public void setDocumentPath(String documentPath) {
        _documentPath = documentPath;
    }

    /**
     * A second state for the same element id replaces the first.
     */
    public void addLEState(String layoutElementId, LayoutElementState state) {
        _leStates.put(layoutElementId, state);
    }

    /**
     * Appends rather than replaces, so repeated calls can add the same bar twice. A null array is
     * ignored.
     */
    public void addGlasspaneBars(String[] bars) {
        if (bars != null) {
            _glasspaneBars.addAll(Arrays.asList(bars));
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getGlasspaneBars() {
        return _glasspaneBars;
    }

    public long getSessionStartTimestamp() {
        return _sessionStartTimestamp;
    }

    public void setSessionStartTimestamp(long sessionStartTimestamp) {
        _sessionStartTimestamp = sessionStartTimestamp;
    }
}
