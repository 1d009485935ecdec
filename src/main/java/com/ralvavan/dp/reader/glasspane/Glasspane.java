/*
 * Owns the overlay layout and the list of bar controllers. addBar builds each bar's view, puts it
 * in the layout, registers the bar for page-visible events and applies the reader theme. After
 * that the glasspane passes position changes, visibility and menu calls to the bars in the order
 * they were added. cleanUp unregisters the bars and empties the list, so bars get no further calls
 * once it has run.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.OnPageVisibleListener;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.events.DispatchListenersManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's bars over the pages: it builds them, themes them, shows or hides them and tells them the position.
 */
public class Glasspane {

    /**
     * A bar of the glasspane; it is told when a page becomes visible.
     */
    public abstract static class ToolbarController implements OnPageVisibleListener {

        /**
         * The glasspane given at construction; subclasses reach its context and theme through
         * getGlasspane.
         */
        private final Glasspane _glasspane;

        public ToolbarController(Glasspane glasspane) {
            _glasspane = glasspane;
        }

        protected Glasspane getGlasspane() {
            return _glasspane;
        }

        /**
         * Called by addBar before the view goes into the layout. The returned view is added there
         * and later shown or hidden, so it must not be null.
         */
        public abstract View initView(Context context, String issueID, AVEDocument doc, List<Reader> readers, ReaderView readerView);

        public abstract View getView();

        public void onNewDocumentPosition(int article, int page, int pageIndexInSpread) {
        }

        public void onFadeIn(boolean start) {
        }

        @Override
        public void onPageVisible(int articleIndex, int pageIndex) {
        }

        public void onApplyTheme(UserInterfaceService.Theme theme) {
        }

        /**
         * By default nothing is handled, so a bar with no menu items leaves the glasspane's result
         * unchanged.
         */
        public boolean onActivityPrepareOptionsMenu(Menu menu) {
            return false;
        }

        public boolean onActivityOptionsItemSelected(MenuItem item) {
            return false;
        }

        public void cleanUp() {
        }
    }

    private final Context _context;
    private final GlasspaneLayout _layout;
    private final UserInterfaceService.Theme _readerTheme;
    private final List<ToolbarController> _bars = new ArrayList<>();
    /**
     * Read from the document once, when the glasspane is built.
     */
    MenuBarDescription _menuBarDescription;
    /**
     * Bars start shown; setVisible changes this flag and the bars together.
     */
    private boolean _visible = true;

    public Glasspane(Context context, AVEDocument document, UserInterfaceService.Theme theme) {
        _context = context;
        _layout = new GlasspaneLayout(context);
        _readerTheme = theme;
        _menuBarDescription = document.getMenuBar();
    }

    public Context getContext() {
        return _context;
    }

    public GlasspaneLayout getLayout() {
        return _layout;
    }

    public UserInterfaceService.Theme getReaderTheme() {
        return _readerTheme;
    }

    public MenuBarDescription getMenuBarDescription() {
        return _menuBarDescription;
    }

    /**
     * @return the description of the browse (thumbnails) bar: none is described, it stays at the bottom
     */
    public MenuBarDescription getBrowseBarDescription() {
        return null;
    }

    public List<ToolbarController> getBars() {
        return _bars;
    }

    /**
     * Builds the bar's view, themes it and adds it.
     */
    public void addBar(ToolbarController bar, String issueID, AVEDocument document, List<Reader> readers, ReaderView readerView) {
        // The view is built first because the layout needs it. The bar is then listed, laid out
        // and registered for page-visible events, and themed last, once its view exists.
        View view = bar.initView(_context, issueID, document, readers, readerView);
        _bars.add(bar);
        _layout.addView(view);
        DispatchListenersManager.getInstance().addListener(OnPageVisibleListener.class, bar);
        bar.onApplyTheme(_readerTheme);
    }

    public void onNewDocumentPosition(int article, int page, int pageIndexInSpread) {
        for (ToolbarController bar : _bars) {
            bar.onNewDocumentPosition(article, page, pageIndexInSpread);
        }
    }

    public boolean isVisible() {
        return _visible;
    }

    /**
     * Shows or hides the bars.
     */
    public void setVisible(boolean visible) {
        _visible = visible;
        for (ToolbarController bar : _bars) {
            // Each bar learns of the fade before its view's visibility changes. Hidden bars are
            // GONE, so they take no space in the layout.
            bar.onFadeIn(visible);
            bar.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = false;
        for (ToolbarController bar : _bars) {
            // The non-short-circuit |= asks every bar, so each can prepare its items even after
            // another has returned true.
            handled |= bar.onActivityPrepareOptionsMenu(menu);
        }
        return handled;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        for (ToolbarController bar : _bars) {
            // The first bar that handles the item wins; later bars are not asked.
            if (bar.onActivityOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    public void cleanUp() {
        for (ToolbarController bar : _bars) {
            // Each bar is unregistered from page-visible events, then cleaned up. The list is
            // emptied afterwards, so later position or visibility calls reach no bar.
            DispatchListenersManager.getInstance().removeListener(OnPageVisibleListener.class, bar);
            bar.cleanUp();
        }
        _bars.clear();
    }
}
