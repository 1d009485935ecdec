/*
 * A named location whose name, type, article index and page index within the article are fixed by
 * the constructor, as AVEDocument does for each page.
 */
package com.ralvavan.dp.reader.model;

/**
 * A named place of the document: a page, a sub-layout marker or an image collection index.
 */
public class Anchor {

    public enum AnchorType {
        Page, SublayoutMarker, ImgCollectionContentIndex
    }

    private final String _name;
    private final AnchorType _anchorType;
    private final int _articleIndex;
    private final int _pageIndexInArticle;
    /**
     * No member of this class assigns these two fields, so they stay null and 0 for every anchor.
     */
    private String _layoutElementID;
    private int _indexInLayoutElement;

    public Anchor(String name, AnchorType anchorType, int articleIndex, int pageIndexInArticle) {
        _name = name;
        _anchorType = anchorType;
        _articleIndex = articleIndex;
        _pageIndexInArticle = pageIndexInArticle;
    }

    public String getName() {
        return _name;
    }

    public AnchorType getAnchorType() {
        return _anchorType;
    }

    public int getArticleIndex() {
        return _articleIndex;
    }

    public int getPageIndexInArticle() {
        return _pageIndexInArticle;
    }

    public String getLayoutElementID() {
        return _layoutElementID;
    }

    public int getIndexInLayoutElement() {
        return _indexInLayoutElement;
    }
}
