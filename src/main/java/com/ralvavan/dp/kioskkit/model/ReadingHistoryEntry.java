package com.ralvavan.dp.kioskkit.model;

/**
 * One issue of the user's reading history: the issue id, what was stored about the reading and
 * when it was stored.
 */
public class ReadingHistoryEntry {

    private final String _issueId;
    private final String _metadata;
    private final long _timestamp;

    public ReadingHistoryEntry(RemoteUserData data) {
        _issueId = data.getKey();
        _metadata = data.getMetadata();
        _timestamp = data.getTimestamp();
    }

    public String getIssueId() {
        return _issueId;
    }

    public String getMetadata() {
        return _metadata;
    }

    public long getTimestamp() {
        return _timestamp;
    }
}
