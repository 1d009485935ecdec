/*
 * Plain holder of one reference_caches row. The app, user and issue (ref) ids together form the
 * table's primary key, and the row also carries a modification date. It has no logic, and its
 * fields stay null or 0 until set.
 */
package com.ralvavan.dp.reader.model.annotations;

/**
 * A row of the reference_caches table: the last change of a user's annotations of an issue.
 */
public class ReferenceCaches {

    /**
     * Together with _userId and _refId, this forms the key (app_id, user_id, ref_id), so the table
     * holds one row per app, user and issue.
     */
    private String _appId;
    private String _userId;
    private String _refId;
    private long _modificationDate;

    public String getAppId() {
        return _appId;
    }

    public void setAppId(String appId) {
        _appId = appId;
    }

    public String getUserId() {
        return _userId;
    }

    public void setUserId(String userId) {
        _userId = userId;
    }

    public String getRefId() {
        return _refId;
    }

    public void setRefId(String refId) {
        _refId = refId;
    }

    public long getModificationDate() {
        return _modificationDate;
    }

    public void setModificationDate(long modificationDate) {
        _modificationDate = modificationDate;
    }
}
