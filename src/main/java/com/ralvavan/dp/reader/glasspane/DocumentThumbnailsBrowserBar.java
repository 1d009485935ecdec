/*
 * Connects a thumbnails view to the open document and reader view. The bar builds the view once
 * and gives it an implementation object. Through that object the view reads article and page
 * counts, thumbnail paths and bookmarks, and asks the reader view to navigate when a thumbnail is
 * chosen. The glasspane drives the bar and passes position changes (which scroll the thumbnails),
 * fades and themes on to the view. The document and reader view are only held once initView has
 * run, so every other call expects it first.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.view.LayoutDirectionCompat;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The bar of page thumbnails: a tap on one goes to its page.
 */
public class DocumentThumbnailsBrowserBar extends Glasspane.ToolbarController {

    /**
     * What the thumbnails view asks of the document.
     */
    public interface DocumentThumbnailsBrowserImplementation {
        boolean isEnable();

        boolean isDocumentInLinearPagingMode();

        int getArticleCount();

        int countVerticalPages();

        int getArticlePageCount(int article);

        String getArticleName(int article);

        int[] getPagerIndexOfLinearPageIndex(int linearPageIndex);

        Page getPage(int article, int page);

        String getPageThumbPath(int article, int page);

        boolean isSpread(int article, int page);

        int getSpreadPageCount(int article, int page);

        boolean isBookmarked(int article, int page, int pageIndexInSpread);

        File getBookmarkIcon();

        UserInterfaceService.Theme getTheme();

        void goToPageInArticle(int article, int page);

        void goToPageInSpreadInArticle(int article, int page, int pageIndexInSpread);
    }

    private DocumentThumbnailsBrowserView _view;
    private AVEDocument _document;
    private ReaderView _readerView;

    /**
     * Answers the view's questions from _document and _readerView. Both stay null until initView
     * sets them, so a call before that fails with a NullPointerException.
     */
    private final DocumentThumbnailsBrowserImplementation _implementation = new DocumentThumbnailsBrowserImplementation() {
        @Override
        public boolean isEnable() {
            return true;
        }

        @Override
        public boolean isDocumentInLinearPagingMode() {
            return true;
        }

        @Override
        public int getArticleCount() {
            return _document.getArticles().size();
        }

        @Override
        public int countVerticalPages() {
            // Total page count minus article count: a document of 3 articles and 10 pages gives 10
            // - 3 = 7.
            return _document.getPages().size() - _document.getArticles().size();
        }

        @Override
        public int getArticlePageCount(int article) {
            return _document.getArticle(article).getLayout().getPages().size();
        }

        @Override
        public String getArticleName(int article) {
            return _document.getArticle(article).getTitle();
        }

        @Override
        public int[] getPagerIndexOfLinearPageIndex(int linearPageIndex) {
            // Maps a position in the document-wide page list to {article index, index in article}.
            // An index outside that list makes List.get throw IndexOutOfBoundsException.
            Page page = _document.getPages().get(linearPageIndex);
            return new int[]{page.getArticleIndex(), page.getIndexInArticle()};
        }

        @Override
        public Page getPage(int article, int page) {
            return _document.getArticle(article).getLayout().getPages().get(page);
        }

        @Override
        public String getPageThumbPath(int article, int page) {
            return getPage(article, page).getThumbPath();
        }

        @Override
        public boolean isSpread(int article, int page) {
            // Spreads are not modelled: each page is its own single-page spread, which matches the
            // 1 from getSpreadPageCount.
            return false;
        }

        @Override
        public int getSpreadPageCount(int article, int page) {
            return 1;
        }

        @Override
        public boolean isBookmarked(int article, int page, int pageIndexInSpread) {
            // A document with no annotations manager has no bookmarks. Otherwise the page is
            // bookmarked when its one location is.
            AnnotationsManager annotationsManager = _document.getAnnotationsManager();
            return annotationsManager != null && annotationsManager.isBookmarkedLocations(Collections.singletonList(getPage(article, page).getLocation()));
        }

        @Override
        public File getBookmarkIcon() {
            return null;
        }

        @Override
        public UserInterfaceService.Theme getTheme() {
            // The theme the glasspane was built with, so the thumbnails match the other bars.
            return getGlasspane().getReaderTheme();
        }

        @Override
        public void goToPageInArticle(int article, int page) {
            _readerView.goToPageInArticle(article, page, true);
        }

        @Override
        public void goToPageInSpreadInArticle(int article, int page, int pageIndexInSpread) {
            _readerView.goToPageInSpreadInArticle(article, page, pageIndexInSpread, null, true);
        }
    };

    public DocumentThumbnailsBrowserBar(Glasspane parent) {
        super(parent);
    }

    @Override
    public View initView(Context context, String issueID, AVEDocument doc, List<Reader> readers, ReaderView readerView) {
        // Built only once. Later calls return the existing view, keep the first document and
        // reader view, and ignore the new arguments.
        if (_view == null) {
            _document = doc;
            _readerView = readerView;
            _view = new DocumentThumbnailsBrowserView(context);
            // Thumbnails run right to left for right-to-left documents, so their order follows the
            // reading direction.
            _view.initialize(_implementation, false, doc.isRightToLeftMode() ? LayoutDirectionCompat.Directions.RTL : LayoutDirectionCompat.Directions.LTR);
            // Full width, as tall as its content, docked at the bottom of the glasspane layout.
            _view.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, GlasspaneLayout.LayoutParams.Position.BOTTOM));
        }
        return _view;
    }

    @Override
    public View getView() {
        return _view;
    }

    public DocumentThumbnailsBrowserView getThumbnailsView() {
        return _view;
    }

    @Override
    public void onNewDocumentPosition(int article, int page, int pageIndexInSpread) {
        super.onNewDocumentPosition(article, page, pageIndexInSpread);
        // Keeps the strip following the reader by scrolling the new page's thumbnail into view.
        // _view must already exist.
        _view.scrollToPageInArticle(article, page, true);
    }

    @Override
    public void onFadeIn(boolean start) {
        super.onFadeIn(start);
        // Passes the fade on so the view can react to the bar appearing or disappearing.
        _view.onBarFadeIn(start);
    }

    @Override
    public void onApplyTheme(UserInterfaceService.Theme theme) {
        // The theme goes straight to the view; the base hook is empty, so it is not called.
        _view.onApplyTheme(theme);
    }
}
