/*
 * Builds one featured item from a server map of key to value, reading its media and link types
 * through case-insensitive enum lookups with fallbacks, and its background and parallax id lists
 * with empty-list defaults. Fields are final and set only in the constructor; the getters return
 * them as stored.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An item of a featured-items pager as the server sends it: a media (image, video or web page) and a link.
 */
public class FeaturedItemInfo
{
    public enum FeaturedItemMediaType
    {
        image, video, web
    }

    public enum FeaturedItemLinkType
    {
        none, unknown, category, title, issue, url, video
    }

    private final String _id;
    private final FeaturedItemMediaType _mediaType;
    private final String _mediaSrc;
    private final FeaturedItemLinkType _linkType;
    private final String _linkSource;
    private final List<String> _backgroundImageList;
    private final List<String> _parallaxedElementIdsList;
    private final List<String> _parallaxedBackgroundIdList;
    private final String _parallaxedElementHtml;

    public FeaturedItemInfo(Map<String, Object> info)
    {
        _id = CollectionsUtils.optStringFromMap(info, "id", null);
        // A missing mediaType becomes an empty string, which matches no constant and therefore
        // maps to image.
        _mediaType = mediaType(CollectionsUtils.optStringFromMap(info, "mediaType", ""));
        _mediaSrc = CollectionsUtils.optStringFromMap(info, "mediaSrc", null);
        // A missing linkType defaults to "none", whereas a present but unrecognised value such as
        // "page" maps to unknown, so the two cases stay distinct.
        _linkType = linkType(CollectionsUtils.optStringFromMap(info, "linkType", "none"));
        _linkSource = CollectionsUtils.optStringFromMap(info, "linkSource", null);
        // Each list is given its own fresh empty list as the default.
        _backgroundImageList = CollectionsUtils.optStringListFromMap(info, "backgroundImages", new ArrayList<String>());
        _parallaxedElementIdsList = CollectionsUtils.optStringListFromMap(info, "parallaxedElementIds", new ArrayList<String>());
        _parallaxedBackgroundIdList = CollectionsUtils.optStringListFromMap(info, "parallaxedBackgroundIds", new ArrayList<String>());
        _parallaxedElementHtml = CollectionsUtils.optStringFromMap(info, "parallaxedElementHtml", null);
    }

    /**
     * Matches constant names ignoring case, so "Video" and "VIDEO" both give video; anything else,
     * including an empty string, falls back to image.
     */
    private static FeaturedItemMediaType mediaType(String key)
    {
        for (FeaturedItemMediaType type : FeaturedItemMediaType.values())
        {
            if (type.name().equalsIgnoreCase(key))
            {
                return type;
            }
        }
        return FeaturedItemMediaType.image;
    }

    /**
     * Same case-insensitive match as mediaType, but the fallback is unknown rather than a usable
     * link type, e.g. "URL" gives url while "page" gives unknown.
     */
    private static FeaturedItemLinkType linkType(String key)
    {
        for (FeaturedItemLinkType type : FeaturedItemLinkType.values())
        {
            if (type.name().equalsIgnoreCase(key))
            {
                return type;
            }
        }
        return FeaturedItemLinkType.unknown;
    }

    public String getId()
    {
        return _id;
    }

    public FeaturedItemMediaType getMediaType()
    {
        return _mediaType;
    }

    public String getMediaSrc()
    {
        return _mediaSrc;
    }

    public FeaturedItemLinkType getLinkType()
    {
        return _linkType;
    }

    public String getLinkSource()
    {
        return _linkSource;
    }

    public List<String> getBackgroundImageList()
    {
        return _backgroundImageList;
    }

    public List<String> getParallaxedElementIdsList()
    {
        return _parallaxedElementIdsList;
    }

    public List<String> getParallaxedBackgroundIdList()
    {
        return _parallaxedBackgroundIdList;
    }

    public String getParallaxedElementHtml()
    {
        return _parallaxedElementHtml;
    }
}
