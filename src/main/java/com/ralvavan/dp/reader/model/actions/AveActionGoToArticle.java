package com.ralvavan.dp.reader.model.actions;

/**
 * Goes to an article (by id) and page, a page id, or a page of the whole document.
 */
public class AveActionGoToArticle extends AveActionDescription {

    private String _articleID;
    private int _pageIndex;
    private String _singlePageId;

    public AveActionGoToArticle() {
        super(801);
    }

    public String getArticleID() {
        return _articleID;
    }

    public void setArticleId(String articleID) {
        _articleID = articleID;
    }

    public int getPageIndex() {
        return _pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        _pageIndex = pageIndex;
    }

    public String getSinglePageId() {
        return _singlePageId;
    }

    public void setSinglePageId(String singlePageId) {
        _singlePageId = singlePageId;
    }
}
