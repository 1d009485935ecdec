/*
 * Builds one downloadable issue source from a raw server map and keeps it as read-only values. The
 * constructor reads each key once through the CollectionsUtils opt helpers, each with its own
 * fallback. The application id and issue id come from the caller, not from the map. Type, kind and
 * format are each matched case-insensitively against one string, and anything else, including a
 * missing key, gives the other constant.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A downloadable source of an issue (its content or its preview).
 */
public class SourceInfo
{
    public enum SourceType
    {
        CONTENT, PREVIEW
    }

    public enum SourceKind
    {
        SINGLE_PART, MULTI_PART
    }

    public enum SourceFormatType
    {
        AVEPDF, AVEMAG
    }

    private final String _id;
    private final String _applicationId;
    private final String _issueId;
    private final String _url;
    private final String _drm;
    private final String _hash;
    private final int _version;
    private final SourceType _type;
    private final SourceKind _kind;
    private final SourceFormatType _format;
    private final List<HashMap<String, Object>> _parts;

    public SourceInfo(HashMap<String, Object> info, String applicationId, String issueId)
    {
        _applicationId = applicationId;
        _issueId = issueId;
        // Fallbacks differ by key: id, drm and hash fall back to null, url to an empty string and
        // version to 0, so only the first group needs null checks.
        _id = CollectionsUtils.optStringFromMap(info, "id", null);
        _url = CollectionsUtils.optStringFromMap(info, "url", "");
        _drm = CollectionsUtils.optStringFromMap(info, "drm", null);
        _hash = CollectionsUtils.optStringFromMap(info, "hash", null);
        _version = CollectionsUtils.optIntFromMap(info, "version", 0);
        // For example "preview" or "Preview" gives PREVIEW, while "content", "" or "sample" all
        // give CONTENT. Kind and format below follow the same pattern, with SINGLE_PART and AVEPDF
        // as their fallbacks.
        _type = "PREVIEW".equalsIgnoreCase(CollectionsUtils.optStringFromMap(info, "type", "")) ? SourceType.PREVIEW : SourceType.CONTENT;
        _kind = "MULTI_PART".equalsIgnoreCase(CollectionsUtils.optStringFromMap(info, "kind", "")) ? SourceKind.MULTI_PART : SourceKind.SINGLE_PART;
        _format = "AVEMAG".equalsIgnoreCase(CollectionsUtils.optStringFromMap(info, "format", "")) ? SourceFormatType.AVEMAG : SourceFormatType.AVEPDF;
        _parts = CollectionsUtils.optHashMapListFromMap(info, "parts", new ArrayList<HashMap<String, Object>>());
    }

    public String getId()
    {
        return _id;
    }

    public String getApplicationId()
    {
        return _applicationId;
    }

    public String getIssueId()
    {
        return _issueId;
    }

    public String getUrl()
    {
        return _url;
    }

    public String getDrm()
    {
        return _drm;
    }

    public String getHash()
    {
        return _hash;
    }

    public int getVersion()
    {
        return _version;
    }

    public SourceType getType()
    {
        return _type;
    }

    public SourceKind getKind()
    {
        return _kind;
    }

    public SourceFormatType getFormat()
    {
        return _format;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this source too.
     */
    public List<HashMap<String, Object>> getParts()
    {
        return _parts;
    }
}
