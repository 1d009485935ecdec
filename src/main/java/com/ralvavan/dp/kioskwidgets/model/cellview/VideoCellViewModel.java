/*
 * Adds the video source to the shared cell model and returns it from getMediaSrc in place of the
 * base class's null, so callers can tell a media cell from an image-only one.
 */
package com.ralvavan.dp.kioskwidgets.model.cellview;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;

import java.util.List;

/**
 * A cell that shows a video.
 */
public class VideoCellViewModel extends CellViewModel {

    private final String _mediaSrc;

    public VideoCellViewModel(FeaturedItemInfo.FeaturedItemLinkType mediaLinkType, String mediaLinkSrc, String mediaSrc, boolean clickable, List<String> mediaImageIds) {
        super(mediaLinkType, mediaLinkSrc, clickable, mediaImageIds);
        _mediaSrc = mediaSrc;
    }

    @Override
    public String getMediaSrc() {
        return _mediaSrc;
    }
}
