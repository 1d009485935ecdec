/*
 * Maps one publication issue to an ORMLite table row, with getters and setters over its columns
 * and links to a Sku, a Title and a collection of Source rows. Metadata and the cover, summary,
 * thumbnail and preview id lists are stored as byte-array columns. Each of these columns is paired
 * with an unannotated in-memory field: its getter fills that field lazily by decoding the bytes
 * through FastSerializer, and its list setter fills it while also encoding into the column. Price
 * and free status are read through the linked Sku, and availability is kept as an int code
 * compared against ConnectionGlobals.IssueAvailability values. A static factory copies a fetched
 * IssueInfo into a new, unsaved instance.
 */
package com.ralvavan.dp.kioskkit.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Database model of a single issue
 *
 */
@DatabaseTable(tableName = Issue.DB_TABLE_NAME)
public class Issue implements Serializable {

	/** Default serial version UID */
	private static final long serialVersionUID = 1L;

	public static final String DB_TABLE_NAME = "Issue";
	
	public static final String ID_FIELD_NAME = "id";

	// Fields
	public static final String NAME_FIELD_NAME = "name";
	/**
	 * These strings are the column names ORMLite reads and writes, so changing a value renames the
	 * column and existing stored rows would no longer line up with it.
	 */
	public static final String DESCRIPTION_FIELD_NAME = "description";
	public static final String PUBLICATIONDATE_FIELD_NAME = "publicationDate";
	public static final String END_PUBLICATIONDATE_FIELD_NAME = "endPublicationDate";
	public static final String VERSION_FIELD_NAME = "version";
	public static final String TYPE_FIELD_NAME = "type";
	public static final String SOURCES_FIELD_NAME = "sources";
	public static final String METADATA_FIELD_NAME = "metadata";
	public static final String TEST_FIELD_NAME = "test";
	public static final String NUMBER_FIELD_NAME = "numberState";
	public static final String TITLE_NAME_FIELD_NAME = "titleName";
	public static final String TITLE_BUNDLE_ID_FIELD_NAME = "titleBundleId";
	public static final String MANIFEST_FIELD_NAME = "manifest";
	public static final String READ_FIELD_NAME = "read";
	public static final String READDATE_FIELD_NAME = "readDate";
	public static final String BUYING_FIELD_NAME = "buuyingState";
	public static final String PREVIEW_IDS_FIELD_NAME = "previewIds";
	public static final String PREVIEW_ID_FIELD_NAME = "previewId";
	public static final String SUMMARY_IDS_FIELD_NAME = "summaryIds";
	public static final String SUMMARY_ID_FIELD_NAME = "summaryId";
	public static final String COVER_IDS_FIELD_NAME = "coverIds";
	public static final String COVER_ID_FIELD_NAME = "coverId";
	public static final String THUMBNAIL_IDS_FIELD_NAME = "thumbnailIds";
	public static final String THUMBNAIL_ID_FIELD_NAME = "thumbnailId";
	public static final String KIND_FIELD_NAME = "kind";
	public static final String AVAILABLE_FIELD_NAME = "available";
	public static final String ACQUIRED_FIELD_NAME = "acquired";
	public static final String INLIBRARY_FIELD_NAME = "inLibrary";
	public static final String ACQUIRABLEVIASUBSCRIPTION_FIELD_NAME = "acquirableViaSubscription";
	public static final String RESTRICTED_ACCESS_FIELD_NAME = "restrictedAccess";
		
	/**
	 * Primary key: with id = true ORMLite uses this string as given rather than generating one, so
	 * callers must set it before the row is created; equals and hashCode depend on it too.
	 */
	@DatabaseField(id = true, columnName = ID_FIELD_NAME, dataType = DataType.STRING)
	protected String _id;

	@DatabaseField(columnName = NAME_FIELD_NAME, dataType = DataType.STRING)
	protected String _name;

	@DatabaseField(columnName = DESCRIPTION_FIELD_NAME, dataType = DataType.STRING)
	protected String _description;

	/**
	 * foreignAutoRefresh makes ORMLite query the referenced Sku row whenever an Issue is loaded,
	 * so getPrice and isFree see its data without a separate refresh; only the Sku's id is kept in
	 * this table.
	 */
	@DatabaseField(index = true, foreign = true, foreignAutoRefresh = true)
	protected Sku _sku;

	/**
	 * Stored as the int code of an IssueAvailability rather than the enum itself, so isAvailable,
	 * isSoldOut and isRemoveFromSale compare raw codes.
	 */
	@DatabaseField(columnName = AVAILABLE_FIELD_NAME, dataType = DataType.INTEGER)
	protected int _availability;

	/**
	 * DATE_LONG stores the date as a millisecond count, and the index serves queries that filter
	 * or order by publication dates.
	 */
	@DatabaseField(columnName = PUBLICATIONDATE_FIELD_NAME, index = true, dataType = DataType.DATE_LONG)
	protected Date _publicationDate;

	@DatabaseField(columnName = END_PUBLICATIONDATE_FIELD_NAME, index = true, dataType = DataType.DATE_LONG)
	protected Date _endPublicationDate;

	@DatabaseField(columnName = VERSION_FIELD_NAME, dataType = DataType.INTEGER)
	protected int _version;

	@DatabaseField(columnName = TYPE_FIELD_NAME, dataType = DataType.STRING)
	protected String _type;

	@DatabaseField(columnName = METADATA_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
	protected byte[] _metadata;

	protected HashMap<String, Object> _metadatas;

	@DatabaseField(columnName = TEST_FIELD_NAME, dataType = DataType.BOOLEAN)
	protected boolean _test;

	@DatabaseField(columnName = ACQUIRED_FIELD_NAME, dataType = DataType.BOOLEAN)
	protected boolean _acquired;

	@DatabaseField(columnName = INLIBRARY_FIELD_NAME, dataType = DataType.BOOLEAN)
	protected boolean _inLibrary;

	@DatabaseField(columnName = ACQUIRABLEVIASUBSCRIPTION_FIELD_NAME, dataType = DataType.BOOLEAN)
	protected boolean _acquirableViaSubscription;

	@DatabaseField(columnName = RESTRICTED_ACCESS_FIELD_NAME, dataType = DataType.BOOLEAN)
	protected boolean _restrictedAccess;

	/**
	 * Loaded the same way as _sku: only the Title's id is stored here and the Title row is fetched
	 * along with the Issue.
	 */
	@DatabaseField(index = true, foreign = true, foreignAutoRefresh = true)
	protected Title _title;

	/**
	 * eager = true loads every related Source row together with the Issue, so getSources sees a
	 * filled collection right after a query.
	 */
	@ForeignCollectionField(eager = true, columnName = SOURCES_FIELD_NAME)
	protected ForeignCollection<Source> _sources;

	@DatabaseField(columnName = TITLE_NAME_FIELD_NAME, dataType = DataType.STRING)
	protected String _titleName;

	@DatabaseField(columnName = TITLE_BUNDLE_ID_FIELD_NAME, dataType = DataType.STRING)
	protected String _titleBundleId;

	/**
	 * Held as text in the column named numberState.
	 */
	@DatabaseField(columnName = NUMBER_FIELD_NAME, dataType = DataType.STRING)
	protected String _number;

	@DatabaseField(columnName = KIND_FIELD_NAME, dataType = DataType.STRING)
	protected String _kind;

	@DatabaseField(columnName = MANIFEST_FIELD_NAME, dataType = DataType.STRING)
	protected String _manifest;

	@DatabaseField(columnName = READ_FIELD_NAME, dataType = DataType.BOOLEAN)
	protected boolean _read;

	@DatabaseField(columnName = READDATE_FIELD_NAME, dataType = DataType.DATE_LONG)
	protected Date _readDate;

    /**
     * False until setBuying is called; getIssueFromIssueInfo does not set it.
     */
    @DatabaseField(columnName = BUYING_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _isBuying = false;

	@DatabaseField(columnName = COVER_ID_FIELD_NAME, dataType = DataType.STRING)
	protected String _coverId;

	@DatabaseField(columnName = COVER_IDS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
	protected byte[] _coverIdsBin;

	/**
	 * Same pairing as the metadata: _coverIdsBin persists, and this list is rebuilt from it on
	 * demand by getCoverIds.
	 */
	protected List<String> _coverIdsList;

	@DatabaseField(columnName = SUMMARY_ID_FIELD_NAME, dataType = DataType.STRING)
	protected String _summaryId;

	@DatabaseField(columnName = SUMMARY_IDS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
	protected byte[] _summaryIdsBin;

	protected List<String> _summaryIdsList;

	@DatabaseField(columnName = THUMBNAIL_ID_FIELD_NAME, dataType = DataType.STRING)
	protected String _thumbnailId;

	@DatabaseField(columnName = THUMBNAIL_IDS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
	protected byte[] _thumbnailIdsBin;

	protected List<String> _thumbnailIdsList;

	@DatabaseField(columnName = PREVIEW_ID_FIELD_NAME, dataType = DataType.STRING)
	protected String _previewId;

	@DatabaseField(columnName = PREVIEW_IDS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
	protected byte[] _previewIdsBin;

	protected List<String> _previewIdsList;

	/**
	 * A plain collection that can be set without a database; getSources overwrites it with
	 * _sources whenever that is non-null.
	 */
	private Collection<Source> _sourcesList;

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        this._description = description;
    }

    public Date getPublicationDate() {
        return _publicationDate;
    }

    public void setPublicationDate(Date publicationDate) {
        this._publicationDate = publicationDate;
    }

    @Nullable
    public Date getEndPublicationDate() {
        return _endPublicationDate;
    }

    public void setEndPublicationDate(@Nullable Date endPublicationDate) {
        this._endPublicationDate = endPublicationDate;
    }

    public int getVersion() {
        return _version;
    }

    public void setVersion(int version) {
        this._version = version;
    }

    public String getType() {
        return _type;
    }

    public Sku getSku() {
        return _sku;
    }

    public void setSku(Sku sku) {
        this._sku = sku;
    }

	/**
	 * Returns null when no Sku is linked, which isFree then counts as free.
	 */
	public String getPrice(){
		return getSku() != null ? getSku().getPrice() : null;
	}

	/**
	 * The price lives only on the Sku, so with no linked Sku the value is dropped without error.
	 */
	public void setPrice(String price){
		if(getSku() != null){
			getSku().setPrice(price);
		}
	}

    public byte[] getMetaData() {
        return _metadata;
    }

    public void setType(String type) {
        this._type = type;
    }

    public boolean isTest() {
        return _test;
    }

    public void setTest(boolean test) {
        this._test = test;
    }

    public boolean isAcquired() {
        return _acquired;
    }

    public void setAcquired(boolean acquired) {
        this._acquired = acquired;
    }

    public boolean isInLibrary() {
        return _inLibrary;
    }

    public void setInLibrary(boolean inLibrary) {
        this._inLibrary = inLibrary;
    }

    public boolean isAcquirableViaSubscription() {
        return _acquirableViaSubscription;
    }

    public void setAcquirableViaSubscription(boolean acquirableViaSubscription) {
        this._acquirableViaSubscription = acquirableViaSubscription;
    }

	public boolean isRestrictedAccess() {
		return _restrictedAccess;
	}

    public void setRestrictedAccess(boolean restrictedAccess) {
        this._restrictedAccess = restrictedAccess;
    }

	/**
	 * Stores the enum's int code; the int overload below lets a raw code be set directly.
	 */
	public void setAvailability(ConnectionGlobals.IssueAvailability availability) {
		this._availability = availability.getIssueAvailability();
	}

	public void setAvailability(int availability) {
		this._availability = availability;
	}

	/**
	 * Converts the stored code back to an enum through
	 * IssueAvailability.getIssueAvailability(int).
	 */
	public ConnectionGlobals.IssueAvailability getAvailability() {
		return ConnectionGlobals.IssueAvailability.getIssueAvailability(_availability);
	}

	/**
	 * Each of these three checks is an exact match on a single code, so at most one of them is
	 * true for a stored value.
	 */
	public boolean isAvailable() {
		return _availability == ConnectionGlobals.IssueAvailability.ReadyForSale.getIssueAvailability();
	}

	public boolean isSoldOut() {
		return _availability == ConnectionGlobals.IssueAvailability.SoldOut.getIssueAvailability();
	}

	public boolean isRemoveFromSale() {
		return _availability == ConnectionGlobals.IssueAvailability.RemoveFromSale.getIssueAvailability();
	}

    public String getManifest() {
        return _manifest;
    }

    public void setManifest(String manifest) {
        this._manifest = manifest;
    }

    public boolean isRead() {
        return _read;
    }

    public void setRead(boolean read) {
        this._read = read;
    }

	public Date getReadDate() {
		return _readDate;
	}

    public void setReadDate(Date readDate) {
        this._readDate = readDate;
    }



	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public Title getTitle() {
		return _title;
	}

	public void setTitle(Title title) {
		this._title = title;
	}

	public String getTitleName() {
		return _titleName;
	}

	public void setTitleName(String titleName) {
		this._titleName = titleName;
	}

	public String getTitleBundleId() {
		return _titleBundleId;
	}

	public void setTitleBundleId(String titleBundleId) {
		this._titleBundleId = titleBundleId;
	}

	public String getNumber() {
		return _number;
	}

	public void setNumber(String number) {
		this._number = number;
	}

	/**
	 * Check if the issue is free or not
	 * 
	 * @return true if the issue is free, false otherwise
	 */
	public boolean isFree() {
		// TextUtils.isEmpty is true for both null and "": no linked Sku (null price) and an empty
		// price string both count as free, while a price such as "0.99" does not.
		return TextUtils.isEmpty(getPrice());
	}

	public void setMetadatas(HashMap<String, Object> metadatas) {
		this._metadatas = metadatas;
		// Only a non-empty map is serialized; with null or an empty map the column bytes keep
		// whatever they held, while the cache takes the argument as given.
		if (metadatas != null && !metadatas.isEmpty()) {
			this._metadata = FastSerializer.toByteArray(metadatas);
		}
	}

	public void setMetadatas(byte[] metadatas) {
		// Sets only the column bytes; getMetaDatas decodes them only while no map is cached.
		this._metadata = metadatas;
	}

    public void setBuying(boolean buying) {
        _isBuying = buying;
    }

    public boolean isBuying() {
        return _isBuying;
    }

	@NonNull
	public List<String> getCoverIdList() {
		// Falls back to thumbnails when there are no cover ids: covers [] and thumbnails ["t1"]
		// give ["t1"]. Both getters build an empty list instead of returning null, so the result
		// is never null.
		List<String> coverIdList = getCoverIds();
		if (coverIdList.isEmpty()) {
			return getThumbnailIds();
		}
		return coverIdList;
	}

	public String getCoverId() {
		return _coverId;
	}

	public void setCoverId(String coverId) {
		_coverId = coverId;
	}

	public void setCoverIds(List<String> coverIds) {
		this._coverIdsList = coverIds;
		// Only a non-empty list is encoded into _coverIdsBin; with null or an empty list the bytes
		// keep their earlier value while the cache takes the argument.
		if (coverIds != null && !coverIds.isEmpty()) {
			this._coverIdsBin = FastSerializer.toByteArray(coverIds);
		}
	}

	/**
	 * Replaces only the stored bytes; getCoverIds decodes them only while no list is cached.
	 */
	public void setCoverIds(byte[] coverIds) {
		this._coverIdsBin = coverIds;
	}

	public String getSummaryId() {
		return _summaryId;
	}

	public void setSummaryId(String summaryId) {
		_summaryId = summaryId;
	}

	public void setSummaryIds(List<String> summaryIds) {
		this._summaryIdsList = summaryIds;
		if (summaryIds != null && !summaryIds.isEmpty()) {
			this._summaryIdsBin = FastSerializer.toByteArray(summaryIds);
		}
	}

	public void setSummaryIds(byte[] summaryIds) {
		this._summaryIdsBin = summaryIds;
	}

	public String getThumbnailId() {
		return _thumbnailId;
	}

	public void setThumbnailId(String thumbnailId) {
		_thumbnailId = thumbnailId;
	}

	public void setThumbnailIds(List<String> thumbnailIds) {
		this._thumbnailIdsList = thumbnailIds;
		if (thumbnailIds != null && !thumbnailIds.isEmpty()) {
			this._thumbnailIdsBin = FastSerializer.toByteArray(thumbnailIds);
		}
	}

	public void setThumbnailIds(byte[] thumbnailIds) {
		this._thumbnailIdsBin = thumbnailIds;
	}

	public String getPreviewId() {
		return _previewId;
	}

	public void setPreviewId(String previewId) {
		_previewId = previewId;
	}

	public void setPreviewIds(List<String> previewIds) {
		this._previewIdsList = previewIds;
		if (previewIds != null && !previewIds.isEmpty()) {
			this._previewIdsBin = FastSerializer.toByteArray(previewIds);
		}
	}

	public void setPreviewIds(byte[] previewIds) {
		this._previewIdsBin = previewIds;
	}

	/**
	 * 
	 * @return Retrieves the metadata
	 */
	public HashMap<String, Object> getMetaDatas() {
		// Decodes once and then returns the cached map; changes made to that map reach _metadata
		// only when it is passed back to setMetadatas.
		if (_metadatas == null) {
			_metadatas = (HashMap<String, Object>) FastSerializer.fromByteArray(_metadata);
			// A null decode result becomes an empty map, so callers always get a map.
			if (_metadatas == null) {
				_metadatas = new HashMap<>();
			}
		}
		return _metadatas;
	}

    public byte[] getCoverIdsDatas() {
		return _coverIdsBin;
	}

    public byte[] getThumbnailIdsDatas() {
		return _thumbnailIdsBin;
	}

    public byte[] getSummaryIdsDatas() {
		return _summaryIdsBin;
	}

    public byte[] getPreviewIdsDatas() {
		return _previewIdsBin;
	}

    /**
	 * 
	 * @return Retrieves the cover ids
	 */
	@NonNull
	public List<String> getCoverIds() {
		// Lazy decode of _coverIdsBin, done once per instance; edits to the returned list are not
		// written back into the bytes unless setCoverIds is called with it.
		if (_coverIdsList == null) {
			_coverIdsList = (List<String>) FastSerializer.fromByteArray(_coverIdsBin);
			// Replaces a null decode result with an empty list, which is what lets getCoverIdList
			// test isEmpty without a null check.
			if (_coverIdsList == null) {
				_coverIdsList = new ArrayList<String>();
			}
		}
		return _coverIdsList;
	}

	/**
	 * 
	 * @return Retrieves the thumbnail ids
	 */
	public List<String> getThumbnailIds() {
		if (_thumbnailIdsList == null) {
			// Same lazy decode as getCoverIds, including the empty-list fallback, so this never
			// returns null either.
			_thumbnailIdsList = (List<String>) FastSerializer.fromByteArray(_thumbnailIdsBin);
			if (_thumbnailIdsList == null) {
				_thumbnailIdsList = new ArrayList<String>();
			}
		}
		return _thumbnailIdsList;
	}

	/**
	 * 
	 * @return Retrieves the summary ids
	 */
	public List<String> getSummaryIds() {
		if (_summaryIdsList == null) {
			// Decoded once from _summaryIdsBin and then served from the cache.
			_summaryIdsList = (List<String>) FastSerializer.fromByteArray(_summaryIdsBin);
			if (_summaryIdsList == null) {
				_summaryIdsList = new ArrayList<String>();
			}
		}
		return _summaryIdsList;
	}

	/**
	 * 
	 * @return Retrieves the preview ids
	 */
	public List<String> getPreviewIds() {
		if (_previewIdsList == null) {
			// Decoded once from _previewIdsBin and then served from the cache, with an empty list
			// when nothing decodes.
			_previewIdsList = (List<String>) FastSerializer.fromByteArray(_previewIdsBin);
			if (_previewIdsList == null) {
				_previewIdsList = new ArrayList<String>();
			}
		}
		return _previewIdsList;
	}

    public ForeignCollection<Source> getForeignSources() {
		return _sources;
	}

    public void setSources(ForeignCollection<Source> sources) {
		this._sources = sources;
	}

    public Collection<Source> getSources() {
        // The database-backed _sources wins when present, for example on a loaded Issue; for one
        // built in memory with setSourcesList that collection is returned, and null if neither was
        // set.
        if (getForeignSources() != null) {
            _sourcesList = _sources;
        }
        return _sourcesList;
    }

    public void setSourcesList(Collection<Source> sourcesList) {
        this._sourcesList = sourcesList;
    }

    public Collection<Source> getSourcesList() {
        return _sourcesList;
    }

    @Override
	public String toString() {
		// Price goes through getPrice, so it prints null when no Sku is linked.
		return "[Issue id=" + _id + ", name=" + _name + ",  price=" + getPrice() + ", read=" + _read
                + ", readDate=" + _readDate + "]";
    }

    @Override
    public int hashCode() {
        // Built only from the id, as equals is, so two Issue objects for the same row hash alike.
        return DB_TABLE_NAME.hashCode() + _id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the primary key alone; equal issues can still differ in read state, price or
        // any other field.
        return o instanceof Issue && _id.equals(((Issue) o).getId());
    }

    public static Issue getIssueFromIssueInfo(IssueInfo issueInfo) {
        // The new Issue is not saved here; read state, read date, manifest, buying flag, title
        // link and sources are not copied and keep their defaults, so a caller that needs them
        // must set them afterwards.
        Issue issue = new Issue();
        issue.setAvailability(issueInfo.getAvailability());
        issue.setAcquired(issueInfo.isAcquired());
        issue.setInLibrary(issueInfo.isInLibrary());
        issue.setAcquirableViaSubscription(issueInfo.isAcquirableViaSubscription());
        issue.setRestrictedAccess(issueInfo.isRestrictedAccess());
        // A new Sku is built from the info's sku data and linked to this Issue; persisting it is
        // left to the caller.
        issue.setSku(new Sku.Builder(issueInfo.getSku()).build());
        issue.setDescription(issueInfo.getDescription());
        issue.setId(issueInfo.getId());
        issue.setName(issueInfo.getName());
        issue.setPublicationDate(issueInfo.getPublicationDate());
        issue.setEndPublicationDate(issueInfo.getEndPublicationDate());
        issue.setTest(issueInfo.isTest());
        issue.setTitleBundleId(issueInfo.getTitleBundleId());
        issue.setTitleName(issueInfo.getTitleName());
        issue.setNumber(issueInfo.getNumber());
        issue.setType(issueInfo.getType());
        issue.setVersion(issueInfo.getVersion());
        // Raw cast to HashMap so the info's metadata can be passed to the setter that serializes
        // it into the byte column.
        issue.setMetadatas((HashMap) issueInfo.getMetadata());
        issue.setCoverId(issueInfo.getCoverId());
        // The list setters both cache each list and encode a non-empty one into its byte column,
        // so the bytes are ready for storing.
        issue.setCoverIds(issueInfo.getCoverIds());
        issue.setPreviewId(issueInfo.getPreviewId());
        issue.setPreviewIds(issueInfo.getPreviewIds());
        issue.setThumbnailId(issueInfo.getThumbnailId());
        issue.setThumbnailIds(issueInfo.getThumbnailIds());
        issue.setSummaryId(issueInfo.getSummaryId());
        issue.setSummaryIds(issueInfo.getSummaryIds());
        return issue;
    }
}
