/*
 * Shows one page at a time: each move builds a new LayoutContainer for the target page, unloads
 * the old one, then notifies page-change listeners, the action controller and
 * OnPageVisibleListener subscribers. All navigation goes through showPage, which checks article
 * and page indices against the document and ignores anything out of range. Horizontal flings move
 * a page forward or back. The forward direction flips for right-to-left documents. The current
 * indices start at -1, meaning no page has been shown yet.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.OnPageVisibleListener;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Shows one page of a document at a time and moves between pages and articles (by swipe or on request).
 */
public class ReaderView extends ReaderViewAbs {

    private final AVEDocument _document;
    private final AveActionController _aveActionController;
    private final GestureDetector _gestureDetector;
    private LayoutContainer _currentLayoutContainer;
    /**
     * -1 until the first page is shown, so goToNextArticle from the start shows article 0.
     */
    private int _currentArticleIndex = -1;
    private int _currentPageIndex = -1;

    public ReaderView(Context context, AVEDocument document) {
        super(context);
        _document = document;
        _aveActionController = new AveActionController(this);
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes the detector receive the rest of the gesture,
                // which onFling needs.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only mostly horizontal flings turn pages, and vertical ones fall through to the
                // default touch handling.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    // Comparison binds before XOR. A leftward fling (negative velocityX) moves
                    // forward in a left-to-right document and backward in a right-to-left one.
                    boolean forward = velocityX < 0 ^ _document.isRightToLeftMode();
                    if (forward) {
                        goToNextPage(true);
                    } else {
                        goToPreviousPage(true);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public AVEDocument getAveDocument() {
        return _document;
    }

    public AveActionController getAveActionController() {
        return _aveActionController;
    }

    public int getCurrentArticleIndex() {
        return _currentArticleIndex;
    }

    public int getCurrentPageIndex() {
        return _currentPageIndex;
    }

    public LayoutContainer getCurrentLayoutContainer() {
        return _currentLayoutContainer;
    }

    public Page getCurrentPage() {
        return _currentLayoutContainer != null ? _currentLayoutContainer.getPage() : null;
    }

    public void goToPageInArticle(int articleIndex, int pageIndex) {
        goToPageInArticle(articleIndex, pageIndex, false);
    }

    public void goToPageInArticle(int articleIndex, int pageIndex, boolean animated) {
        showPage(articleIndex, pageIndex, false);
    }

    /**
     * Goes to a page of a spread; pages of this document format are single, so the spread is the page.
     */
    public void goToPageInSpreadInArticle(int articleIndex, int pageIndex, int pageIndexInSpread, Runnable onDone, boolean animated) {
        showPage(articleIndex, pageIndex, false);
        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * Returns false and changes nothing when an index is out of range. Returns true without
     * reloading when the page is already shown.
     */
    private boolean showPage(int articleIndex, int pageIndex, boolean byGesture) {
        List<Article> articles = _document.getArticles();
        if (articleIndex < 0 || articleIndex >= articles.size()) {
            return false;
        }
        List<Page> pages = articles.get(articleIndex).getLayout().getPages();
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            return false;
        }
        if (articleIndex == _currentArticleIndex && pageIndex == _currentPageIndex) {
            return true;
        }
        Page page = pages.get(pageIndex);
        NavigationDirection direction = NavigationDirection.NONE;
        // The direction compares the pages' getPageIndex values, so moving from article 0 to a
        // later article counts as FORWARD. The first page shown gets NONE.
        if (getCurrentPage() != null) {
            direction = page.getPageIndex() > getCurrentPage().getPageIndex() ? NavigationDirection.FORWARD : NavigationDirection.BACKWARD;
        }

        // The old container is unloaded before it is detached, so its elements are paused and
        // destroyed.
        if (_currentLayoutContainer != null) {
            _currentLayoutContainer.unload();
            removeView(_currentLayoutContainer);
        }
        _currentLayoutContainer = new LayoutContainer(getContext(), page, _aveActionController);
        addView(_currentLayoutContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // load may wait until the container has its size, because LayoutContainer finishes loading
        // after its first layout.
        _currentLayoutContainer.load();
        // The indices are set before listeners run, so getters called from them return the new
        // page.
        _currentArticleIndex = articleIndex;
        _currentPageIndex = pageIndex;

        performPageSelected(articleIndex, pageIndex, byGesture, direction);
        _aveActionController.onReadyForActions(articleIndex, pageIndex);
        final int visibleArticle = articleIndex;
        final int visiblePage = pageIndex;
        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnPageVisibleListener>(OnPageVisibleListener.class) {
            @Override
            public void dispatch(OnPageVisibleListener listener) {
                listener.onPageVisible(visibleArticle, visiblePage);
            }
        });
        return true;
    }

    /**
     * Maps a position in the document's flat page list to its article and its page within that
     * article.
     */
    private boolean goToDocumentPage(int index, boolean byGesture) {
        List<Page> pages = _document.getPages();
        if (index < 0 || index >= pages.size()) {
            return false;
        }
        Page page = pages.get(index);
        return showPage(page.getArticleIndex(), page.getIndexInArticle(), byGesture);
    }

    public void goToNextPage() {
        goToNextPage(false);
    }

    private void goToNextPage(boolean byGesture) {
        if (getCurrentPage() != null) {
            // Uses the current page's getPageIndex as a position in the document's page list.
            // Stepping past either end is ignored by goToDocumentPage.
            goToDocumentPage(getCurrentPage().getPageIndex() + 1, byGesture);
        }
    }

    public void goToPreviousPage() {
        goToPreviousPage(false);
    }

    private void goToPreviousPage(boolean byGesture) {
        if (getCurrentPage() != null) {
            goToDocumentPage(getCurrentPage().getPageIndex() - 1, byGesture);
        }
    }

    public void goToNextArticle() {
        // Always lands on the first page of the article, and an article index past either end is
        // ignored.
        showPage(_currentArticleIndex + 1, 0, false);
    }

    public void goToPreviousArticle() {
        showPage(_currentArticleIndex - 1, 0, false);
    }

    public void goToAnchor(String anchorName, boolean animated) {
        Anchor anchor = _document.getAnchor(anchorName);
        if (anchor != null) {
            showPage(anchor.getArticleIndex(), anchor.getPageIndexInArticle(), false);
        }
    }

    /**
     * Goes to a location: a page ("article/page" or a page number of the whole document, from 0),
     * an article id, or an anchor name.
     */
    public void goToLocation(ReaderLocation location) {
        if (location instanceof PagePositionLocation) {
            PagePositionLocation pageLocation = (PagePositionLocation) location;
            showPage(pageLocation.getArticleIndex(), pageLocation.getPageIndex(), false);
            return;
        }
        String value = location.getLocation();
        if (value == null) {
            return;
        }
        switch (location.getLocationType()) {
            case ReaderLocation.LOCATION_TYPE_ARTICLE:
                // An unknown article id yields whatever index getIndexForArticle returns, and
                // showPage ignores it if out of range.
                showPage(_document.getIndexForArticle(value), 0, false);
                break;
            case ReaderLocation.LOCATION_TYPE_ANCHOR:
                goToAnchor(value, false);
                break;
            default:
                try {
                    int slash = value.indexOf('/');
                    // "2/5" splits at index 1 into article 2, page 5. "12" has no slash and goes
                    // to document page 12. "/5" has its slash at 0, so parseInt("/5") throws and
                    // is only logged.
                    if (slash > 0) {
                        showPage(Integer.parseInt(value.substring(0, slash)), Integer.parseInt(value.substring(slash + 1)), false);
                    } else {
                        goToDocumentPage(Integer.parseInt(value), false);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public void goToWeb(View sender, AveActionGoToWeb action) {
        ReaderViewUtils.goToWeb(getContext(), action);
    }

    public void showPopup(View sender, AveActionShowPopup action) {
        LayoutContainer container = _currentLayoutContainer;
        // The popup gets the page model size only when a page is shown, and null otherwise.
        ReaderViewUtils.showPopup(getContext(), sender, action, _document, _aveActionController, container != null ? container.getPageModelSize() : null);
    }

    /**
     * Saves a picture of the current page among the clippings (the app's "clippings" folder).
     */
    public void startClippingActivity() {
        // Bitmap.createBitmap rejects zero sizes, so nothing is saved before the view is laid out.
        if (_currentLayoutContainer == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the whole reader view, including the current page's elements, into the bitmap.
        draw(new Canvas(bitmap));
        File folder = new File(getContext().getFilesDir(), "clippings");
        folder.mkdirs();
        try {
            // The file name is the current time in milliseconds.
            FileOutputStream out = new FileOutputStream(new File(folder, System.currentTimeMillis() + ".png"));
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The bitmap is recycled whether or not the write succeeded.
            bitmap.recycle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch events go to the gesture detector first. The default handling runs only when the
        // detector doesn't consume the event.
        return _gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Frees the page shown.
     */
    public void release() {
        // The container stays attached and the page indices are kept, so calling showPage for the
        // same page afterwards would return early without reloading it.
        if (_currentLayoutContainer != null) {
            _currentLayoutContainer.unload();
        }
    }
}
