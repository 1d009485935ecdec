package com.ralvavan.framework.model;

import android.support.annotation.Nullable;

import java.io.Serializable;

/**
 * The reading of one issue source, handed to the reader at launch and back from it: where reading starts,
 * when it started (server time) and where it got to.
 */
public class ReadingHistoryData implements Serializable {

    /**
     * A reading location in a source and when it was reached (server time, ms).
     */
    public static class LocationInfos implements Serializable {
        private final String _location;
        private final long _date;

        public LocationInfos(String location, long date) {
            _location = location;
            _date = date;
        }

        public String getLocation() {
            return _location;
        }

        public long getDate() {
            return _date;
        }
    }

    private String _issueID;
    private String _sourceID;
    private long _readStart;
    private long _serverTimeOffset;
    private LocationInfos _lastSourceLocation;
    private String _lastCrossLocation;

    /**
     * Set the data the reader starts from.
     * @param relativeUTC the current server time (ms), the start of this reading
     * @param serverTimeOffset the offset of the server time from the device time (ms)
     */
    public void prepareForReaderLaunch(String issueID, String sourceID, long relativeUTC, long serverTimeOffset,
                                       @Nullable LocationInfos lastSourceLocation, @Nullable String lastCrossLocation) {
        _issueID = issueID;
        _sourceID = sourceID;
        _readStart = relativeUTC;
        _serverTimeOffset = serverTimeOffset;
        _lastSourceLocation = lastSourceLocation;
        _lastCrossLocation = lastCrossLocation;
    }

    public String getIssueID() {
        return _issueID;
    }

    public String getSourceID() {
        return _sourceID;
    }

    public long getReadStart() {
        return _readStart;
    }

    public long getServerTimeOffset() {
        return _serverTimeOffset;
    }

    @Nullable
    public LocationInfos getLastSourceLocation() {
        return _lastSourceLocation;
    }

    /** Record the location reached in the source, at the current server time. */
    public void setLastSourceLocation(String location) {
        _lastSourceLocation = new LocationInfos(location, System.currentTimeMillis() + _serverTimeOffset);
    }

    @Nullable
    public String getLastCrossLocation() {
        return _lastCrossLocation;
    }

    public void setLastCrossLocation(String lastCrossLocation) {
        _lastCrossLocation = lastCrossLocation;
    }
}
