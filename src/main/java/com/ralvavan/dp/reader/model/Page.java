package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.locations.PagePositionLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page of an article: its layout elements, thumbnail and place in the document.
 */
public class Page {

    private final String _id;
    private final Article _article;
    private final int _articleIndex;
    private final int _indexInArticle;
    private final Integer _pageIndex;
    private final String _thumbPath;
    private final ReaderSettings _readerSettings;
    private final List<LayoutElementDescription> _layoutElements = new ArrayList<>();
    private final PagePositionLocation _location;
    private PageTransition.ParallaxItem _nextPageParallax;

    public Page(String id, Article article, int articleIndex, int indexInArticle, int pageIndex, String thumbPath, ReaderSettings readerSettings) {
        _id = id;
        _article = article;
        _articleIndex = articleIndex;
        _indexInArticle = indexInArticle;
        _pageIndex = pageIndex;
        _thumbPath = thumbPath;
        _readerSettings = readerSettings;
        _location = new PagePositionLocation(articleIndex, indexInArticle);
    }

    public String getID() {
        return _id;
    }

    public int getArticleIndex() {
        return _articleIndex;
    }

    public int getIndexInArticle() {
        return _indexInArticle;
    }

    /**
     * @return the index of the page in the whole document
     */
    public Integer getPageIndex() {
        return _pageIndex;
    }

    public String getThumbPath() {
        return _thumbPath;
    }

    public ReaderSettings getReaderSettings() {
        return _readerSettings;
    }

    public List<LayoutElementDescription> getLayoutElements() {
        return _layoutElements;
    }

    public void addLayoutElement(LayoutElementDescription description) {
        description.setParentPage(this);
        _layoutElements.add(description);
    }

    public PagePositionLocation getLocation() {
        return _location;
    }

    public List<PagePositionLocation> getLocations() {
        return Collections.singletonList(_location);
    }

    /**
     * @return the layout of the page's article for the orientation (one layout serves both)
     */
    public LayoutDescription findRefLayoutByOrientation(int orientation) {
        return _article.getLayout();
    }

    /**
     * @return 0: the page is laid out on its own model size
     */
    public int getPageContentMode() {
        return 0;
    }

    public PageTransition.ParallaxItem getNextPageParallax() {
        return _nextPageParallax;
    }
}
