/*
 * Turns one issue's map of parsed values into typed fields, most read through CollectionsUtils
 * with a default when the key is absent. Dates arrive as epoch seconds and become Date objects,
 * the resources map is normalised so each kind of resource has both a single id and an id list,
 * and nested source maps and the title map are wrapped in SourceInfo and TitleInfo. After
 * construction only the title fields and availability can change, through their setters; the
 * getters return the stored values, lists included, without copying.
 */
package com.ralvavan.dp.connection.model;

import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class IssueInfo
{
    private String _id;
    private String _name;
    private String _description;
    private Date _publicationDate;
    private Date _endPublicationDate;
    private int _version;
    private String _type;
    private String _titleBundleId;
    private String _titleId;
    private String _titleName;
    private String _number;
    private String _sku;
    private boolean _test;
    private boolean _acquired;
    private boolean _inLibrary;
    private boolean _acquirableViaSubscription;
    private boolean _restrictedAccess;
    private List<String> _headlines;
    private Map<String, Object> _metadata;
    private ConnectionGlobals.IssueAvailability _availability;

    /**
     * Without resources the single ids stay empty strings and the lists stay empty; parseResources
     * overwrites them only when its map has entries.
     */
    private String _coverId;
    private String _thumbnailId;
    private String _summaryId;
    private String _previewId;
    private List<String> _coverIds;
    private List<String> _thumbnailIds;
    private List<String> _summaryIds;
    private List<String> _previewIds;

    /**
     * Null when the info map has no "title" map.
     */
    private TitleInfo _titleInfo;
    /**
     * Never null after construction; empty when there are no sources.
     */
    private List<SourceInfo> _sourceInfos;


    /**
     * info must not be null, because the metadata lookup below calls info.get directly.
     */
    public IssueInfo(final Map<String, Object> info)
    {
        _id = CollectionsUtils.optStringFromMap(info, "id", null);
        _name = CollectionsUtils.optStringFromMap(info, "name", null);
        _description = CollectionsUtils.optStringFromMap(info, "description", null);
        _version = CollectionsUtils.optIntFromMap(info, "version", 0);
        _type = CollectionsUtils.optStringFromMap(info, "typeId", null);
        _sku = CollectionsUtils.optStringFromMap(info, "sku", null);
        _titleBundleId = CollectionsUtils.optStringFromMap(info, "titleBundleId", null);
        _titleId = CollectionsUtils.optStringFromMap(info, "titleId", null);
        _titleName = CollectionsUtils.optStringFromMap(info, "titleName", null);
        _number = CollectionsUtils.optStringFromMap(info, "number", null);
        _test = CollectionsUtils.optBooleanFromMap(info, "test", false);
        _acquired = CollectionsUtils.optBooleanFromMap(info, "acquired", false);
        _inLibrary = CollectionsUtils.optBooleanFromMap(info, "inAppLibrary", false);
        _acquirableViaSubscription = CollectionsUtils.optBooleanFromMap(info, "acquirableViaSubsciption", false);
        _restrictedAccess = CollectionsUtils.optBooleanFromMap(info, "restrictedAccess", false);

        // A missing key passes an empty string, not null, to getIssueAvailability.
        final String availabilityString = CollectionsUtils.optStringFromMap(info, "availability", "");
        _availability = ConnectionGlobals.IssueAvailability.getIssueAvailability(availabilityString);

        // Seconds are scaled to milliseconds, e.g. 1500000000 becomes 1500000000000. A missing
        // date gives -1, a Date one second before the epoch, so this field is never null.
        final long pDate = CollectionsUtils.optLongFromMap(info, "publicationDate", -1L);
        _publicationDate = new Date(pDate * 1000l);

        // A zero, negative or missing end date leaves the field null, so callers must check it,
        // unlike the publication date.
        final long endPublicationDate = CollectionsUtils.optLongFromMap(info, "endDate", 0l);
        if (endPublicationDate > 0)
        {
            _endPublicationDate = new Date(endPublicationDate * 1000l);
        }
        else
        {
            _endPublicationDate = null;
        }

        // Absent headlines give an empty list rather than null.
        _headlines = CollectionsUtils.optStringListFromMap(info, "headlines", new ArrayList<String>());
        // Stays null when the key is absent; a value that is not a HashMap makes this cast throw
        // ClassCastException.
        _metadata = (HashMap<String, Object>) info.get("metadata");

        _coverId = "";
        _thumbnailId = "";
        _summaryId = "";
        _previewId = "";
        _coverIds = new ArrayList<>();
        _thumbnailIds = new ArrayList<>();
        _summaryIds = new ArrayList<>();
        _previewIds = new ArrayList<>();
        // Runs after the defaults above so an absent or empty resources map keeps them.
        parseResources(CollectionsUtils.optHashMapFromMap(info, "resources", null));

        // Must run after _id is read, since each SourceInfo receives the issue id.
        parseSources(CollectionsUtils.optHashMapListFromMap(info, "sources", null));

        HashMap<String, Object> title = CollectionsUtils.optHashMapFromMap(info, "title", null);
        _titleInfo = title != null ? new TitleInfo(title) : null;
    }

    /**
     * Each resource kind is handled alike in two passes. First a missing single id takes the first
     * list entry: coverId "" with coverIds ["c1","c2"] gives coverId "c1". Then an empty list
     * receives the single id: coverId "c9" with no coverIds gives ["c9"]. Because the first pass
     * runs before the second, a kind with neither value stays empty in both.
     */
    private void parseResources(final Map<String, Object> resources)
    {
        if (resources != null && resources.size() > 0)
        {
            _coverId = CollectionsUtils.optStringFromMap(resources, "coverId", "");
            _thumbnailId = CollectionsUtils.optStringFromMap(resources, "thumbnailId", "");
            _summaryId = CollectionsUtils.optStringFromMap(resources, "summaryId", "");
            _previewId = CollectionsUtils.optStringFromMap(resources, "previewId", "");
            _coverIds = CollectionsUtils.optStringListFromMap(resources, "coverIds", new ArrayList<String>());
            _thumbnailIds = CollectionsUtils.optStringListFromMap(resources, "thumbnailIds", new ArrayList<String>());
            _summaryIds = CollectionsUtils.optStringListFromMap(resources, "summaryIds", new ArrayList<String>());
            _previewIds = CollectionsUtils.optStringListFromMap(resources, "previewIds", new ArrayList<String>());

            // If a singular id is missing, use the first element of its list.
            // If a list is empty, fill it with the singular id.

            if (TextUtils.isEmpty(_coverId) && _coverIds.size() > 0)
            {
                _coverId = _coverIds.get(0);
            }

            if (TextUtils.isEmpty(_thumbnailId) && _thumbnailIds.size() > 0)
            {
                _thumbnailId = _thumbnailIds.get(0);
            }

            if (TextUtils.isEmpty(_summaryId) && _summaryIds.size() > 0)
            {
                _summaryId = _summaryIds.get(0);
            }

            if (TextUtils.isEmpty(_previewId) && _previewIds.size() > 0)
            {
                _previewId = _previewIds.get(0);
            }

            // Must follow the first pass; together they leave any non-empty single id inside its
            // list when that list started empty.
            if (!TextUtils.isEmpty(_coverId) && _coverIds.size() == 0)
            {
                _coverIds.add(_coverId);
            }

            if (!TextUtils.isEmpty(_thumbnailId) && _thumbnailIds.size() == 0)
            {
                _thumbnailIds.add(_thumbnailId);
            }

            if (!TextUtils.isEmpty(_summaryId) && _summaryIds.size() == 0)
            {
                _summaryIds.add(_summaryId);
            }

            if (!TextUtils.isEmpty(_previewId) && _previewIds.size() == 0)
            {
                _previewIds.add(_previewId);
            }
        }
    }


    private void parseSources(List<HashMap<String, Object>> infos)
    {
        _sourceInfos = new ArrayList<>();
        if (infos != null && !infos.isEmpty())
        {
            for (HashMap<String, Object> info : infos)
            {
                // Every source is built from its own map plus the key "appId" and this issue's id.
                _sourceInfos.add(new SourceInfo(info, "appId", _id));
            }
        }
    }

    /**
     * @return the _id
     */
    public String getId()
    {
        return _id;
    }

    /**
     * @return the _name
     */
    public String getName()
    {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    /**
     * @return the _publicationDate
     */
    public Date getPublicationDate()
    {
        return _publicationDate;
    }

    /**
     * @return the _endPublicationDate
     */
    public Date getEndPublicationDate()
    {
        return _endPublicationDate;
    }

    /**
     * @return the _version
     */
    public int getVersion()
    {
        return _version;
    }

    /**
     * @return the _type
     */
    public String getType()
    {
        return _type;
    }

    /**
     * @return the _sku
     */
    public String getSku()
    {
        return _sku;
    }

    public String getTitleBundleId()
    {
        return _titleBundleId;
    }

    /**
     * This and the other title setters overwrite values parsed in the constructor and leave
     * _titleInfo unchanged.
     */
    public void setTitleBundleId(final String titleBundleId)
    {
        this._titleBundleId = titleBundleId;
    }

    public String getTitleId()
    {
        return _titleId;
    }

    public void setTitleId(final String titleId)
    {
        this._titleId = titleId;
    }

    public String getTitleName()
    {
        return _titleName;
    }

    public void setTitleName(final String titleName)
    {
        _titleName = titleName;
    }

    /**
     * @return the _titleInfo
     */
    public TitleInfo getTitleInfo()
    {
        return _titleInfo;
    }

    /**
     * @return the _test
     */
    public boolean isTest()
    {
        return _test;
    }

    /**
     * @return the _acquired
     */
    public boolean isAcquired()
    {
        return _acquired;
    }

    /**
     * @return the _inLibrary
     */
    public boolean isInLibrary()
    {
        return _inLibrary;
    }

    /**
     * Is acquirable via subscription.
     * @return true in case of acquirable via subscription, else false.
     */
    public boolean isAcquirableViaSubscription()
    {
        return _acquirableViaSubscription;
    }

    /**
     * @return the _restrictedAccess
     */
    public boolean isRestrictedAccess() {
        return _restrictedAccess;
    }

    public List<String> getHeadlines()
    {
        return _headlines;
    }

    public String getNumber()
    {
        return _number;
    }

    /**
     * @return the _metadata
     */
    public Map<String, Object> getMetadata()
    {
        return _metadata;
    }

    public ConnectionGlobals.IssueAvailability getAvailability()
    {
        return _availability;
    }

    /**
     * Replaces the availability derived from the info map in the constructor.
     */
    public void setAvailability(ConnectionGlobals.IssueAvailability availability)
    {
        this._availability = availability;
    }

    public String getCoverId()
    {
        return _coverId;
    }

    public List<String> getCoverIds()
    {
        // Returns the internal list, so a caller's changes show up in later calls; the other list
        // getters behave the same.
        return _coverIds;
    }

    public String getThumbnailId()
    {
        return _thumbnailId;
    }

    public List<String> getThumbnailIds()
    {
        return _thumbnailIds;
    }

    public String getSummaryId()
    {
        return _summaryId;
    }

    public List<String> getSummaryIds()
    {
        return _summaryIds;
    }

    public String getPreviewId()
    {
        return _previewId;
    }

    public List<String> getPreviewIds()
    {
        return _previewIds;
    }

    public List<SourceInfo> getSourceInfos()
    {
        return _sourceInfos;
    }

    /**
     * 	{@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Shows only whether the title info is null and whether metadata is null or empty, not
        // their contents.
        final StringBuilder sb = new StringBuilder("[");
        sb.append(_name).append(", type:").append(_type).append(", sku:").append(_sku)
                .append(", titleInfoNull?").append(_titleInfo == null)
                .append(", aquired:").append(_acquired)
                .append(", inLibrary:").append(_inLibrary)
                .append(", metadatasNull?").append(_metadata == null || _metadata.size() == 0).append("]");

        return sb.toString();
    }
}
