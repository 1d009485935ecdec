package com.ralvavan.dp.kioskwidgets.model;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.utils.observer.AFIObservable;
import com.ralvavan.utils.observer.AFIObserver;
import com.ralvavan.utils.zave.ZavePart;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IssueKiosk extends Issue implements Serializable, AFIObservable {

	private static final long serialVersionUID = 1L;

    // Observable
    private transient List<AFIObserver> _observers;

	// Binding
	private boolean _isBinded = false;

	// Tag
	private Object _tag;

	// Map that contains the list of the SourceKiosk for a state (foreign or service)
    private Map<String, SourceKiosk> _foreignSourcesKiosk;
    private Map<String, SourceKiosk> _serviceSourcesKiosk;

	/**
	 * Default constructor
	 */
	public IssueKiosk() {
        super();
        _foreignSourcesKiosk = new ConcurrentHashMap<>();
        _serviceSourcesKiosk = new ConcurrentHashMap<>();
	}

	/**
	 * Constructor
	 * 
	 * @param issue - the issue
	 */
	public IssueKiosk(Issue issue) {
		super();
		updateFromIssue(issue);
	}

	/**
	 * Update the issue with an issue object
	 *
	 * @param issueKiosk - the issue to copy from
	 */
	public void updateFromIssue(Issue issueKiosk) {
	    if (!issueKiosk.getId().equals(getId())) { //Case: another issue, we have to override all the source data
            _foreignSourcesKiosk = new ConcurrentHashMap<>();
            _serviceSourcesKiosk = new ConcurrentHashMap<>();
            setSources(issueKiosk.getForeignSources());
            setSourcesList(issueKiosk.getSourcesList());
            updateSourcesKiosk();
        } else { //Case: we have to update the data
            _foreignSourcesKiosk = updateSourceListsFromIssue(issueKiosk.getForeignSources(), _foreignSourcesKiosk);
            _serviceSourcesKiosk = updateSourceListsFromIssue(issueKiosk.getSourcesList(), _serviceSourcesKiosk);
            setSources(issueKiosk.getForeignSources());
            setSourcesList(issueKiosk.getSourcesList());
        }
	    //Update other attributes
        setAvailability(issueKiosk.getAvailability());
        setAcquired(issueKiosk.isAcquired());
        setAcquirableViaSubscription(issueKiosk.isAcquirableViaSubscription());
        setRestrictedAccess(issueKiosk.isRestrictedAccess());
        setInLibrary(issueKiosk.isInLibrary());
        setSku(issueKiosk.getSku());
        setBuying(issueKiosk.isBuying());
        setDescription(issueKiosk.getDescription());
        setId(issueKiosk.getId());
        setManifest(issueKiosk.getManifest());
        setName(issueKiosk.getName());
        setPublicationDate(issueKiosk.getPublicationDate());
        setEndPublicationDate(issueKiosk.getEndPublicationDate());
        setRead(issueKiosk.isRead());
        setReadDate(issueKiosk.getReadDate());
        setTest(issueKiosk.isTest());
        setTitle(issueKiosk.getTitle());
        setTitleBundleId(issueKiosk.getTitleBundleId());
        setTitleName(issueKiosk.getTitleName());
        setType(issueKiosk.getType());
        setVersion(issueKiosk.getVersion());
        setMetadatas(issueKiosk.getMetaData());
        setPrice(issueKiosk.getPrice());
		setNumber(issueKiosk.getNumber());
		setCoverId(issueKiosk.getCoverId());
		setCoverIds(issueKiosk.getCoverIdsDatas());
		setThumbnailId(issueKiosk.getThumbnailId());
		setThumbnailIds(issueKiosk.getThumbnailIdsDatas());
		setPreviewId(issueKiosk.getPreviewId());
		setPreviewIds(issueKiosk.getPreviewIdsDatas());
		setSummaryId(issueKiosk.getSummaryId());
		setSummaryIds(issueKiosk.getSummaryIdsDatas());
	}

    private Map<String, SourceKiosk> updateSourceListsFromIssue(@Nullable Collection<Source> sourceList, Map<String, SourceKiosk> previousSourceMap){
        Map<String, SourceKiosk> newMapSource = new ConcurrentHashMap<>();

        if (sourceList != null) {
            for (Source currentSource : sourceList) {
                SourceKiosk previousSK = previousSourceMap.get(currentSource.getId());
                if (previousSK != null) {
                    previousSK.updateSource(currentSource);
                    newMapSource.put(previousSK.getId(), previousSK);
                } else {
                    newMapSource.put(currentSource.getId(), new SourceKiosk(currentSource));
                }
            }
        }

        return newMapSource;
    }

	/**
	 * Getter
	 * 
	 * @return the tag
	 */
	public Object getTag() {
		return _tag;
	}

	/**
	 * Setter
	 * 
	 * Allow this object to be tagged
	 * 
	 * @param tag - the tag
	 */
	public void setTag(Object tag) {
		_tag = tag;
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
		oos.writeObject(_foreignSourcesKiosk);
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		_foreignSourcesKiosk.putAll((Map<String, SourceKiosk>) ois.readObject());
	}
	
	public String toString(){
		return "[IssueKiosk id="+super.getId()+", name="+super.getName()+"]";
	}

    // AFIObservable
    @Override
    public void addObserver(AFIObserver observer) {
        if (_observers == null)
            _observers = new ArrayList<>();

        synchronized (_observers) {
            if (!_observers.contains(observer))
                _observers.add(observer);
        }
    }

    @Override
    public void removeObserver(AFIObserver observer) {
        if (_observers != null)
            _observers.remove(observer);
    }

    @Override
    public void notifyObservers() {
        if (_observers != null) {
            Iterator<AFIObserver> iterator = new ArrayList<>(_observers).iterator();
            while (iterator.hasNext()) {
                AFIObserver tmp = iterator.next();
                tmp.updateModel(this);
            }
        }
    }

    public List<AFIObserver> getObservers() {
        return _observers;
    }

    /// Source Kiosk -----------------------------------------------------------------------------

    public SourceKiosk getSourceKiosk(SourceInfo.SourceType type) {
        SourceKiosk res = null;

        // Get SourceKiosk Map
        Map<String, SourceKiosk> sourcesKiosk = getSourcesKiosk();

        if (sourcesKiosk != null && !sourcesKiosk.isEmpty()) {

            // Prefer a source with the needed type, the kind matching the access mode and a URL.
            if (KioskKitController.MULTI_PART_ACCESS) {
                for (String sourceId : sourcesKiosk.keySet()) {
                    if (sourcesKiosk.get(sourceId).getType() == type
                            && sourcesKiosk.get(sourceId).getKind() == SourceInfo.SourceKind.MULTI_PART
                            && !TextUtils.isEmpty(sourcesKiosk.get(sourceId).getUrl())) {
                        res = sourcesKiosk.get(sourceId);
                    }
                }
            } else {
                for (String sourceId : sourcesKiosk.keySet()) {
                    if (sourcesKiosk.get(sourceId).getType() == type
                            && sourcesKiosk.get(sourceId).getKind() == SourceInfo.SourceKind.SINGLE_PART
                            && !TextUtils.isEmpty(sourcesKiosk.get(sourceId).getUrl())) {
                        res = sourcesKiosk.get(sourceId);
                    }
                }
            }

            // If not set try to get one of any kind with the good type and a URL
            if (res == null) {
                for (String sourceId : sourcesKiosk.keySet()) {
                    if (sourcesKiosk.get(sourceId).getType() == type && !TextUtils.isEmpty(sourcesKiosk.get(sourceId).getUrl())) {
                        res = sourcesKiosk.get(sourceId);
                    }
                }
            }

            // Else try to get a source kiosk who has the sourceKind / sourceType needed.
            if (KioskKitController.MULTI_PART_ACCESS && res == null) {
                for (String sourceId : sourcesKiosk.keySet()) {
                    if (sourcesKiosk.get(sourceId).getType() == type && sourcesKiosk.get(sourceId).getKind() == SourceInfo.SourceKind.MULTI_PART) {
                        res = sourcesKiosk.get(sourceId);
                    }
                }
            } else if (res == null) {
                for (String sourceId : sourcesKiosk.keySet()) {
                    if (sourcesKiosk.get(sourceId).getType() == type && sourcesKiosk.get(sourceId).getKind() == SourceInfo.SourceKind.SINGLE_PART) {
                        res = sourcesKiosk.get(sourceId);
                    }
                }
            }

            // Last chance, get a source with the sourceType needed.
            if (res == null) {
                for (String sourceId : sourcesKiosk.keySet()) {
                    if (sourcesKiosk.get(sourceId).getType() == type) {
                        res = sourcesKiosk.get(sourceId);
                    }
                }
            }

            // Finally, try the entry keyed by 0.
            if (res == null) {
                res = sourcesKiosk.get(0);
            }
        }

        return res;
    }

    public void updateForeignSourcesKiosk(){
        _foreignSourcesKiosk.clear();
        mapSourcesByIds(getForeignSources(), _foreignSourcesKiosk);
    }
    public void updateServiceSourcesKiosk(){
        _serviceSourcesKiosk.clear();
        mapSourcesByIds(getSourcesList(), _serviceSourcesKiosk);
    }

    public void updateSourcesKiosk(){
        updateForeignSourcesKiosk();
        if(_foreignSourcesKiosk.isEmpty()){
            updateServiceSourcesKiosk();
        }
    }

	public static void mapSourcesByIds(Collection<Source> sourceCollection, Map<String, SourceKiosk> destMap) {
		if (sourceCollection != null) {
			try {
				for(Source source : sourceCollection) {
					destMap.put(source.getId(), new SourceKiosk(source));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

    public SourceKiosk getSourceKiosk(String sourceId) {
        return sourceId == null ? null : getSourcesKiosk().get(sourceId);
    }

    /**
     * Return the SourceKiosk map, foreign sources if any, otherwise service sources.
     */
    public Map<String, SourceKiosk> getSourcesKiosk() {
        if (getForeignSourcesKiosk() != null && !getForeignSourcesKiosk().isEmpty()) { return _foreignSourcesKiosk; }
        else {
            if (_serviceSourcesKiosk == null || _serviceSourcesKiosk.isEmpty()) {
                updateServiceSourcesKiosk();
            }
            return _serviceSourcesKiosk;
        }
    }

    /**
     * Return the foreign SourceKiosk map
     */
    public Map<String, SourceKiosk> getForeignSourcesKiosk() {
        if (_foreignSourcesKiosk == null || _foreignSourcesKiosk.isEmpty()) {
            updateForeignSourcesKiosk();
        }
        return _foreignSourcesKiosk;
    }

    // Kept retro-compatibility:

	/**
	 * @Deprecated
	 * Getter
	 * 
	 * @return the global download progress
	 */
	@Deprecated
	public int getGlobalDownloadProgress() {
        SourceKiosk content = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        return (content != null) ? content.getGlobalDownloadProgress() : 0;
	}

	/**
	 * @Deprecated
	 * Getter
	 * 
	 * @return the download progression for the first part
	 */
	@Deprecated
	public int getFirstPartDownloadProgress() {
        SourceKiosk content = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        return (content != null) ? content.getFirstPartDownloadProgress() : 0;
	}

	/**
	 * Getter
	 * 
	 * @return the parts of the issue
	 */
    @Deprecated
	public List<ZavePart> getIssueParts() {
        SourceKiosk content = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        return (content != null) ? content.getParts() : new ArrayList<ZavePart>();
	}

    /**
     * @Deprecated
     * Getter
     *
     * @return whether the download is being cancelled
     */
    @Deprecated
    public boolean isDownloadCancelling() {
        SourceKiosk content = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        return (content != null) ? content.isDownloadCancelling() : false;
    }

	/**
	 * @Deprecated
	 * Getter
	 * 
	 * @return whether the issue is extracting
	 */
	@Deprecated
	public boolean isExtracting() {
        SourceKiosk content = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        return (content != null) ? content.isExtracting() : false;
	}

    /**
     * @Deprecated
     * Getter
     *
     * @return whether the issue is deleting
     */
    @Deprecated
    public boolean isDeleting() {
        SourceKiosk content = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        return (content != null) ? content.isDeleting() : false;
    }

	/**
	 * @Deprecated
	 * Getter
	 * 
	 * @return whether the issue is downloading or not
	 */
	@Deprecated
	public boolean isDownloading() {
        SourceKiosk content = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        return (content != null) ? content.isDownloading() : false;
	}

	/**
	 * @Deprecated
	 * Getter
	 * 
	 * @return whether the issue is readable or not
	 */
	@Deprecated
	public boolean isReadable() {
        SourceKiosk content = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        return (content != null) ? content.isReadable() : false;
	}

    /**
     * @Deprecated
     * Getter
     *
     * whether the download has been started or not
     */
	@Deprecated
    public boolean isDownloadStarted() {
        SourceKiosk content = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        return (content != null) ? content.isDownloadStarted() : false;
    }

	/**
	 * @Deprecated
	 * Setter
	 * 
	 * @param downloadProgress
	 *            - the global download progress
	 */
	@Deprecated
	public void setGlobalDownloadProgress(int downloadProgress) {
        SourceKiosk content = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        if (content != null) {
            content.setGlobalDownloadProgress(downloadProgress);
        }
	}

	/**
	 * @Deprecated
	 * Setter
	 * 
	 * @param firstPartDownloadProgress
	 *            - the first part download progress
	 */
	@Deprecated
	public void setFirstPartDownloadProgress(int firstPartDownloadProgress) {
        SourceKiosk content = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        if (content != null) {
            content.setFirstPartDownloadProgress(firstPartDownloadProgress);
        }
	}

	/**
	 * @Deprecated
	 * Setter
	 * 
	 * @param issueParts
	 *            - the list of the parts
	 */
	@Deprecated
	public void setIssueParts(List<ZavePart> issueParts) {
        SourceKiosk content = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        if (content != null) {
            content.setParts(issueParts);
        }
	}

    /**
     * @Deprecated
     * Setter
     *
     * @param isDownloadCancelling
     *            - is being cancelled
     */
    @Deprecated
    public void setDownloadCancelling(boolean isDownloadCancelling) {
        SourceKiosk content = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        if (content != null) {
            content.setDownloadCancelling(isDownloadCancelling);
        }
    }

    /**
     * Setter
     * 
     * @param isReadable
     *            - whether the issue is readable
     */
	@Deprecated
    public void setIsReadable(boolean isReadable) {
        SourceKiosk content = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        if (content != null) {
            content.setReadable(isReadable);
        }
	}

    /**
     * Setter
     *
     * @param isDeleting
     *            - whether the issue is deleting
     */
    @Deprecated
    public void setDeleting(boolean isDeleting) {
        SourceKiosk content = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        if (content != null) {
            content.setDeleting(isDeleting);
        }
    }

	/**
	 * Setter
	 * 
	 * @param isDownloading
	 *            - whether the issue is downloading
	 */
    @Deprecated
	public void setDownloading(boolean isDownloading) {
        SourceKiosk content = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        if (content != null) {
            content.setDownloading(isDownloading);
        }
	}

    /**
     * Setter
     *
     * @param isDownloadStarted - has the download started ?
     */
    @Deprecated
    public void setDownloadStarted(boolean isDownloadStarted) {
        SourceKiosk content = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        if (content != null) {
            content.setDownloadStarted(isDownloadStarted);
        }
    }

    /**
	 * Setter
	 * 
	 * @param isExtracting
	 *            - whether the issue is extracting
	 */
    @Deprecated
	public void setIsExtracting(boolean isExtracting) {
        SourceKiosk content = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        if (content != null) {
            content.setExtracting(isExtracting);
        }
	}

    /**
     * Setter
     *
     * @param isDownloaded  - whether the issue is downloaded
     */
    @Deprecated
    public void setIsDownloaded(boolean isDownloaded) {
        SourceKiosk content = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        if (content != null) {
            content.setDownloaded(isDownloaded);
        }
    }

    /**
     * Getter
     *
     * @return              - whether the issue is downloaded
     */
    @Deprecated
    public boolean isDownloaded() {
        SourceKiosk content = getSourceKiosk(SourceInfo.SourceType.CONTENT);
        return (content != null) ? content.isDownloaded() : false;
    }

	/**
	 * Getter
	 *
	 * @return the preview download progress
	 */
    @Deprecated
	public int getPreviewDownloadProgress() {
        SourceKiosk preview = getSourceKiosk(SourceInfo.SourceType.PREVIEW);
        return (preview != null) ? preview.getGlobalDownloadProgress() : 0;
	}

	/**
	 * @Deprecated
	 * Getter
	 * 
	 * @return whether the preview is downloaded or not
	 */
	@Deprecated
	public boolean isPreviewDownloaded() {
        SourceKiosk preview = getSourceKiosk(SourceInfo.SourceType.PREVIEW);
        return (preview != null) ? preview.isDownloaded() : false;
	}

	/**
	 * @Deprecated
	 * Getter
	 * 
	 * @return whether the preview is downloading or not
	 */
	@Deprecated
	public boolean isDownloadingPreview() {
        SourceKiosk preview = getSourceKiosk(SourceInfo.SourceType.PREVIEW);
        return (preview != null) ? preview.isDownloading() : false;
	}

	/**
	 * @Deprecated
	 * Setter
	 * 
	 * @param previewDownloadProgress - the preview download progress
	 */
	@Deprecated
	public void setPreviewDownloadProgress(int previewDownloadProgress) {
        SourceKiosk preview = getSourceKiosk(SourceInfo.SourceType.PREVIEW);
        if (preview != null) {
            preview.setGlobalDownloadProgress(previewDownloadProgress);
        }
	}

	/**
	 * @Deprecated
	 * Setter
	 * 
	 * @param isPreviewDownloaded - setter
	 */
	@Deprecated
	public void setPreviewDownloaded(boolean isPreviewDownloaded) {
        SourceKiosk preview = getSourceKiosk(SourceInfo.SourceType.PREVIEW);
        if (preview != null)
            preview.setDownloaded(isPreviewDownloaded);
	}

	/**
	 * @Deprecated
	 * Setter
	 * 
	 * @param isDownloadingPreview - setter
	 */
	@Deprecated
	public void setDownloadingPreview(boolean isDownloadingPreview) {
        SourceKiosk preview = getSourceKiosk(SourceInfo.SourceType.PREVIEW);
        if (preview != null)
            preview.setDownloading(isDownloadingPreview);
	}

	/// Binding

    /**
     * Getter
     * 
     * @return whether the issue is binded or not
     */
	public boolean isBinded() {
		return _isBinded;
	}

	/**
	 * Setter
	 * 
	 * @param isBinded - setter
	 */
	public void setBinded(boolean isBinded) {
		_isBinded = isBinded;
	}

}
