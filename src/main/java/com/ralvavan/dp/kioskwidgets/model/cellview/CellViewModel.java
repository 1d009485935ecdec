package com.ralvavan.dp.kioskwidgets.model.cellview;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;

import java.util.List;

/**
 * What a featured item cell shows and where a touch on it leads.
 */
public abstract class CellViewModel {

    protected FeaturedItemInfo.FeaturedItemLinkType _mediaLinkType;
    protected String _mediaLinkSrc;
    protected boolean _clickable;
    protected List<String> _mediaImageIds;

    protected CellViewModel(FeaturedItemInfo.FeaturedItemLinkType mediaLinkType, String mediaLinkSrc, boolean clickable, List<String> mediaImageIds) {
        _mediaLinkType = mediaLinkType;
        _mediaLinkSrc = mediaLinkSrc;
        _clickable = clickable;
        _mediaImageIds = mediaImageIds;
    }

    public FeaturedItemInfo.FeaturedItemLinkType getMediaLinkType() {
        return _mediaLinkType;
    }

    public String getMediaLinkSrc() {
        return _mediaLinkSrc;
    }

    public boolean isClickable() {
        return _clickable;
    }

    /**
     * @return the ids of the images of the cell (the first one is shown while the media loads)
     */
    public List<String> getMediaImageIds() {
        return _mediaImageIds;
    }

    /**
     * @return the source of the media, null when the cell shows only images
     */
    public String getMediaSrc() {
        return null;
    }
}
