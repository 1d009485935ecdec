/*
 * Builds an image cell model. The link, clickability and image ids go to CellViewModel, and this
 * class keeps the parallax element ids, their HTML and the parallax background ids. getMediaSrc is
 * not overridden, so it stays null.
 */
package com.ralvavan.dp.kioskwidgets.model.cellview;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;

import java.util.List;

/**
 * A cell that shows images, with elements moved at another speed than the background when the pager scrolls.
 */
public class ImageCellViewModel extends CellViewModel {

    private final List<String> _parallaxedElementIds;
    private final String _parallaxedElementHtml;
    private final List<String> _parallaxedBackgroundIds;

    /**
     * The parallax element ids come third, before clickable, so the argument order differs from
     * the video and web cell constructors.
     */
    public ImageCellViewModel(FeaturedItemInfo.FeaturedItemLinkType mediaLinkType, String mediaLinkSrc, List<String> parallaxedElementIds, boolean clickable,
                              String parallaxedElementHtml, List<String> mediaImageIds, List<String> parallaxedBackgroundIds) {
        super(mediaLinkType, mediaLinkSrc, clickable, mediaImageIds);
        _parallaxedElementIds = parallaxedElementIds;
        _parallaxedElementHtml = parallaxedElementHtml;
        _parallaxedBackgroundIds = parallaxedBackgroundIds;
    }
}
