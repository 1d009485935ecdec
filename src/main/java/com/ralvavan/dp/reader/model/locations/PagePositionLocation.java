package com.ralvavan.dp.reader.model.locations;

/**
 * The location of a page: its article and its index in that article.
 */
public class PagePositionLocation extends ReaderLocation {

    private final int _articleIndex;
    private final int _pageIndex;

    public PagePositionLocation(int articleIndex, int pageIndex) {
        super(LOCATION_TYPE_PAGE);
        _articleIndex = articleIndex;
        _pageIndex = pageIndex;
        setLocation(articleIndex + "/" + pageIndex);
    }

    public int getArticleIndex() {
        return _articleIndex;
    }

    public int getPageIndex() {
        return _pageIndex;
    }
}
