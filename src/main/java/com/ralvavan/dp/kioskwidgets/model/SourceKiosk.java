/*
 * Wraps a kioskkit Source with the flags and progress values that track its download, extraction,
 * reading and deletion on the device. The constructor copies the source fields through
 * updateSource. updateSource can be called again later with a fresher Source to refresh those
 * fields, and the download state fields keep their values. The state setters do no cross-checks,
 * so callers keep the fields consistent themselves, as IssueKioskUtils does when it binds an
 * issue.
 */
package com.ralvavan.dp.kioskwidgets.model;

import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.utils.zave.ZavePart;

import java.util.List;

/**
 * A {@link Source} of an {@link IssueKiosk}, with the state of its download on the device.
 */
public class SourceKiosk extends Source {

    private static final long serialVersionUID = 1L;

    /**
     * All download state starts false and both progress values start at 0 until a binding or a
     * download sets them.
     */
    private boolean _isDownloadStarted = false;
    private boolean _isDownloading = false;
    private boolean _isDownloadCancelling = false;
    private boolean _isDownloaded = false;
    private boolean _isExtracting = false;
    private boolean _isReadable = false;
    private boolean _isDeleting = false;
    /**
     * Progress of the whole source. The binding code sets it to 100 when the source is downloaded
     * and to 0 when no download task exists.
     */
    private int _globalDownloadProgress = 0;
    /**
     * Progress of the first part only. A multi-part source is marked readable once its first part
     * is downloaded, before the whole source is.
     */
    private int _firstPartDownloadProgress = 0;
    /** The parts of a multi-part source */
    private List<ZavePart> _parts;

    public SourceKiosk(Source source) {
        // super() builds an empty Source, whose fields are then filled from the given one.
        super();
        updateSource(source);
    }

    /**
     * Takes the values of the source, the download state stays.
     */
    public void updateSource(Source source) {
        _internalId = source.getInternalId();
        _id = source.getId();
        _issue = source.getIssue();
        _type = source.getType();
        _kind = source.getKind();
        _format = source.getFormatType();
        _version = source.getVersion();
        _url = source.getUrl();
        _drm = source.getDRM();
        _hash = source.getHash();
        _parts = source.getParts();
    }

    @Override
    public List<ZavePart> getParts() {
        return _parts;
    }

    public void setParts(List<ZavePart> parts) {
        _parts = parts;
    }

    public boolean isDownloadStarted() {
        return _isDownloadStarted;
    }

    public void setDownloadStarted(boolean downloadStarted) {
        _isDownloadStarted = downloadStarted;
    }

    public boolean isDownloading() {
        return _isDownloading;
    }

    public void setDownloading(boolean downloading) {
        _isDownloading = downloading;
    }

    public boolean isDownloadCancelling() {
        return _isDownloadCancelling;
    }

    public void setDownloadCancelling(boolean downloadCancelling) {
        _isDownloadCancelling = downloadCancelling;
    }

    public boolean isDownloaded() {
        return _isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        _isDownloaded = downloaded;
    }

    public boolean isExtracting() {
        return _isExtracting;
    }

    public void setExtracting(boolean extracting) {
        _isExtracting = extracting;
    }

    public boolean isReadable() {
        return _isReadable;
    }

    public void setReadable(boolean readable) {
        _isReadable = readable;
    }

    public boolean isDeleting() {
        return _isDeleting;
    }

    public void setDeleting(boolean deleting) {
        _isDeleting = deleting;
    }

    public int getGlobalDownloadProgress() {
        return _globalDownloadProgress;
    }

    public void setGlobalDownloadProgress(int globalDownloadProgress) {
        _globalDownloadProgress = globalDownloadProgress;
    }

    public int getFirstPartDownloadProgress() {
        return _firstPartDownloadProgress;
    }

    public void setFirstPartDownloadProgress(int firstPartDownloadProgress) {
        _firstPartDownloadProgress = firstPartDownloadProgress;
    }
}
