/*
 * Builds and drives the reader's top or bottom toolbar as a glasspane controller. initView
 * creates, once, a vertical view holding a support Toolbar that becomes the activity's action bar,
 * a thin download progress strip and an optional gradient shadow, and keeps weak references to the
 * document, context and reader view. The options menu is rebuilt from the glasspane's menu bar
 * description with each item id set to its index, and selection maps that id back to the
 * description and forwards its type and actions to the activity's onMenuAction. Theme callbacks
 * recolour the toolbar, progress strip, home and overflow icons and a system bar, and page changes
 * update the subtitle.
 */
package com.ralvavan.dp.reader.glasspane;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderConstants;
import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.OnPageVisibleListener;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.DocumentService;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.framework.utils.graphics.drawable.RotateDrawableCompat;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;

import java.lang.ref.WeakReference;
import java.util.List;

public class ToolbarBar extends Glasspane.ToolbarController
{
    private static final String TAG = ToolbarBar.class.getSimpleName();

    /**
     * Created only on the first initView call; the download listener, onNewDocumentPosition, the
     * menu handlers and onApplyTheme all dereference it without checking, so initView must run
     * before any of them.
     */
    private ToolbarView _view = null;
    /**
     * Held weakly; the menu callbacks cast its referent to ReaderActivity, so the context given to
     * initView must be one.
     */
    private WeakReference<Context> _ctx;

    /**
     * Draws a bar filled from the left edge in proportion to the progress; the unfilled part shows
     * the view background, which onApplyTheme sets to a half-transparent colour.
     */
    class CustomProgress extends View
    {
        Paint _paint = new Paint();
        float _progress = 0;
        public CustomProgress(Context context)
        {
            super(context);
        }

        public void setProgressColor(@ColorInt int barColor)
        {
            _paint.setColor(barColor);
        }

        /**
         * Expects a value from 0 to 1; invalidate schedules onDraw so the new fill shows at once.
         */
        public void setProgress(@FloatRange(from=0, to=1) float progress)
        {
            _progress = progress;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            // Fill width is the view width times the progress, e.g. a 400 px strip at 0.25 fills
            // the first 100 px.
            canvas.drawRect(0,0, getWidth() * _progress, getHeight(), _paint);
        }
    }

    class ToolbarView extends LinearLayout
    {
        Toolbar _toolbar;
        CustomProgress _progress;

        /**
         * The context must be an AppCompatActivity, otherwise the embedded toolbar throws while it
         * is being constructed.
         */
        public ToolbarView(Context context, final String title, MenuBarDescription desc, boolean browseBarBottom)
        {
            super(context);

            setOrientation(LinearLayout.VERTICAL);
            // The anonymous subclass's initializer runs during construction, so
            // setSupportActionBar makes this toolbar the activity's action bar, and the activity's
            // options menu callbacks then fill it.
            addView(_toolbar = new Toolbar(context)
            {
                {
                    if (!(context instanceof AppCompatActivity))
                        throw new RuntimeException("Glasspane weren't initialized for a AppCompatActivity, you need some new mechanics to setSupportActionBar somewhere else.");
                    ((AppCompatActivity)context).setSupportActionBar(this);
                    ((AppCompatActivity)context).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                    setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    ((AppCompatActivity)context).getSupportActionBar().setTitle(title);
                }
            });
            addView(_progress = new CustomProgress(context)
            {
                {
                    // The progress strip is 6 dp tall across the full width.
                    int dp6 = Pixels.convertDipsToPixels(6);
                    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp6));
                }
            });

            // Shadow below a top menu bar when the browse bar sits at the bottom
            if (desc.getPosition() == 1 && browseBarBottom)
            {
                addView(new ImageView(context)
                {
                    {
                        // The gradient fades from a dark colour to fully transparent; a
                        // translucent menu bar gets the lighter starting alpha (0x44 instead of
                        // 0xAA).
                        setImageDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { desc.isTranslucent() ? 0x44000000 : 0xAA000000, 0x00000000 }));
                        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(5)));
                    }
                });
            }
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig)
        {
            super.onConfigurationChanged(newConfig);

        }

        /**
         * Reads the outer _doc, which initView sets before constructing this view, so the check is
         * active from the first call; when the document's menu bar is disabled every request is
         * turned into GONE.
         */
        @Override
        public void setVisibility(int visibility)
        {
            // Don't ever appear if Menu bar is disabled
            AVEDocument doc = _doc.get();
            if (doc != null && !doc.getMenuBar().isEnable()) {
                super.setVisibility(View.GONE);
            }
            else {
                super.setVisibility(visibility);
            }
        }
    }

    protected DocumentService _docService;
    /**
     * Pushes the overall fraction into the strip and hides it only when the total is exactly 1.0f;
     * a lower final value leaves it visible.
     */
    protected DocumentService.MultipartDownloadListener _listener = new DocumentService.MultipartDownloadListener() {
        @Override
        public void onMultipartProgressChanged(float totalProgress, @NonNull DocumentService.DocPart downloadingPart)
        {
            _view._progress.setProgress(totalProgress);
            if (totalProgress == 1.0f) {
                _view._progress.setVisibility(View.GONE);
            }
        }
    };

    public ToolbarBar(@NonNull Glasspane parent)
    {
        super(parent);
    }

    /**
     * Sets the toolbar subtitle to the title of the article at the new position; an empty title
     * passes null, which clears the subtitle, and an article index outside the list leaves the
     * subtitle unchanged.
     */
    @Override
    public void onNewDocumentPosition(int article, int page, int pageIndexInSpread)
    {
        super.onNewDocumentPosition(article, page, pageIndexInSpread);
        if (_doc != null) {
            AVEDocument document = _doc.get();
            if (document != null && document.getArticles() != null && article >= 0 && article < document.getArticles().size()) {
                Article articleModel = document.getArticles().get(article);
                if (articleModel != null) {
                    String articleName = articleModel.getTitle();
                    _view._toolbar.setSubtitle(TextUtils.isEmpty(articleName) ? null : articleName);
                }
            }
        }
    }

    /**
     * All three are weak, so the document, reader view and reader list may be collected while this
     * controller lives; callers of get() must handle null.
     */
    protected WeakReference<AVEDocument> _doc;
    protected WeakReference<ReaderView> _readerView;
    protected WeakReference<List<Reader>> _readers;
    private List<PagePositionLocation> _currentLocations;

    /**
     * Only the first call builds anything; later calls return the existing view and ignore their
     * arguments.
     */
    @Override
    @NonNull
    public View initView(@NonNull Context context, @Nullable String issueID, @NonNull AVEDocument doc, List<Reader> readers, @NonNull ReaderView readerView)
    {
        if (_view == null) {

            // With no menu bar description, or one at position 1, the view is placed at TOP; any
            // other position places it at BOTTOM.
            boolean mergeWithOrientation = getGlasspane().getMenuBarDescription() == null || getGlasspane().getMenuBarDescription().getPosition() == 1;
            // The browse bar counts as bottom when it has no description or its position is 0.
            boolean browseBarIsAtBottom = getGlasspane().getBrowseBarDescription() == null || getGlasspane().getBrowseBarDescription().getPosition() == 0;

            // Must precede the ToolbarView construction below, because its setVisibility override
            // reads _doc.
            _doc = new WeakReference<>(doc);
            if (readers != null) {
                _readers = new WeakReference<>(readers);
            }
            _ctx = new WeakReference<>(context);
            _readerView = new WeakReference<>(readerView);

            _view = new ToolbarView(context, doc.getDocTitle(), doc.getMenuBar(), browseBarIsAtBottom);

            // The context must also implement AVEReaderContext, and the returned service must be a
            // DocumentService.
            _docService = (DocumentService)((AVEReaderContext) context).getReaderService(8);
            // Without parts there is no download to report, so the strip is hidden and the
            // listener is never registered.
            if (_docService.getParts() == null) {
                _view._progress.setVisibility(View.GONE);    // Nothing to do here..
            }
            else {
                _docService.addMultipartDownloadListener(_listener);
            }

            GlasspaneLayout.LayoutParams.Position position = mergeWithOrientation ? GlasspaneLayout.LayoutParams.Position.TOP : GlasspaneLayout.LayoutParams.Position.BOTTOM ;
            GlasspaneLayout.LayoutParams lp = new GlasspaneLayout.LayoutParams(GlasspaneLayout.LayoutParams.MATCH_PARENT, GlasspaneLayout.LayoutParams.WRAP_CONTENT, position);
            int dp5 = Pixels.convertDipsToPixels(5);
            // The layout shadow is requested only for a view placed at TOP while the browse bar is
            // at the bottom.
            if (mergeWithOrientation && browseBarIsAtBottom) {
                lp._shadowSize = dp5;
            }
            _view.setLayoutParams(lp);
        }
        return _view;
    }

    @Override
    @NonNull
    public View getView() {
        return _view;
    }


    @Override
    public void onFadeIn(boolean start)
    {
        super.onFadeIn(start);
    }

    /**
     * Returns false when the reader view has no current page; otherwise asks the annotations
     * manager whether that page's locations are bookmarked.
     */
    private boolean isCurrentPageBookmarked(ReaderActivity readerActivity)
    {
        ReaderView readerView = readerActivity.getReaderView();

        AVEDocument aveDocument = readerView.getAveDocument();
        AnnotationsManager annotationsManager = aveDocument.getAnnotationsManager();
        return readerView.getCurrentPage() != null && annotationsManager.isBookmarkedLocations(readerView.getCurrentPage().getLocations());
    }

    /**
     * Tints the support library back arrow and installs it as the home indicator; any exception is
     * printed and swallowed, leaving the indicator as it was.
     */
    @SuppressWarnings("unused")
    public static void setUpHomeButtonColor(AppCompatActivity appCompatActivity, int intColor)
    {
        try {
            Drawable upArrow =  AQViewUtils.getDrawable(appCompatActivity, R.drawable.abc_ic_ab_back_material);
            if (upArrow != null) {
                upArrow.setColorFilter(intColor, PorterDuff.Mode.SRC_IN);
                ActionBar actionbar = appCompatActivity.getSupportActionBar();
                if (actionbar != null) {
                    actionbar.setHomeAsUpIndicator(upArrow);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first search that visits children from last to first and identifies the overflow
     * button by its class name string; the first match is tinted and the true result stops every
     * level of the recursion.
     */
    private static boolean findAndColorOverFlowButton(ViewGroup viewTree, PorterDuffColorFilter porterDuffColorFilter)
    {
        for(int i = viewTree.getChildCount() - 1; i >= 0; i--) {
            final View child = viewTree.getChildAt(i);
            if (child.getClass().getName().equals("android.support.v7.widget.ActionMenuPresenter$OverflowMenuButton")) {
                ((AppCompatImageView)child).setColorFilter(porterDuffColorFilter);
                return true;
            }
            if (child instanceof ViewGroup) {
                if (findAndColorOverFlowButton((ViewGroup) child, porterDuffColorFilter)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Waits for the next global layout so the overflow button exists in the decor view before
     * searching; the listener then removes itself, so each call tints at most once.
     */
    protected void setOverflowButtonColor(final Activity activity, final PorterDuffColorFilter porterDuffColorFilter)
    {
        final ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout()
            {
                findAndColorOverFlowButton((ViewGroup)activity.getWindow().getDecorView(), porterDuffColorFilter);
                removeOnGlobalLayoutListener(decorView, this);
            }
        });
    }

    /**
     * Below API 16 only the older removeGlobalOnLayoutListener name is available.
     */
    private void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
        else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    /**
     * Clears and rebuilds the whole menu on each prepare, so icons whose state depends on the
     * current page, such as the type 11 icon chosen from the bookmark state, are refreshed every
     * time the menu is shown.
     */
    @Override
    public boolean onActivityPrepareOptionsMenu(@NonNull Menu menu)
    {
        menu.clear();

        //Get the default menu bar of the document
        MenuBarDescription menuBarToDisplay = getGlasspane()._menuBarDescription;
        final ReaderActivity activity = (ReaderActivity)_ctx.get();
        Resources res = activity.getResources();
        int tintColor = getGlasspane().getReaderTheme().getTextPrimaryColor();
        MenuBarDescription menuBarWanted = getMenuBarWanted();

        // The menu item id is the item's index in the document's menu bar
        for (int index = 0; index < menuBarToDisplay.getItems().size(); index++) {
            MenuBarItemDescription toDraw = menuBarToDisplay.getItems().get(index);

            // Types 0, 1, 8 and 9 never get a menu entry, and type 20 is added only when the
            // document has a table of contents with at least one child.
            switch (toDraw.getType())
            {
                case 0:
                case 1:
                case 8:
                case 9:
                    continue;
                case 20:
                    if (!(_doc.get().getTocContent() != null && !_doc.get().getTocContent().getChildren().isEmpty()))
                        continue;
            }

            // With getMenuBarWanted returning null every remaining item is added as is; when a
            // subclass returns a description, only types it contains are added and its item
            // replaces the document's one, although the id stays the document index.
            MenuBarItemDescription customItem = null;
            if (menuBarWanted != null) {
                customItem = menuBarWanted.getItem(toDraw.getType());
            }

            if (menuBarWanted == null || customItem != null) {

                if (customItem != null)
                    toDraw = customItem;

                String text = toDraw.getTitleOrDefault(activity);
                if (ReaderEngineConstants.DEBUG_MODE && TextUtils.isEmpty(text)) {
                    Log.e("ReaderActivity", "Menu item description for item of type "+toDraw.getType()+" don't have a text defined");
                }
                // The index becomes the item id, which onActivityOptionsItemSelected uses to look
                // the description up again; e.g. the fourth description gets id 3.
                MenuItem item = menu.add(toDraw.getGroupID(), index, toDraw.getOrder(), text);

                createMenuItemWithDrawable(activity, res, tintColor, toDraw, item);

                item.setShowAsAction(toDraw.getShowAsActionPolicy());
            }
        }

        // The debug entry uses id -1, which onActivityOptionsItemSelected forwards as type -1337
        // with no actions.
        if (ReaderConstants.DEBUG_BAR) {
            MenuBarItemDescription toDraw = new MenuBarItemDescription();
            toDraw.setType(-1337);
            MenuItem item = menu.add(toDraw.getGroupID(), -1, toDraw.getOrder(),  toDraw.getTitleOrDefault(activity));
            Drawable drawable = AQViewUtils.getDrawable(activity, R.drawable.ic_bug_report_white_24dp);
            DrawableCompat.setTint(drawable, tintColor);
            item.setIcon(drawable);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    /**
     * An image file path takes precedence over the material resource, and with neither the item
     * gets no icon.
     */
    private void createMenuItemWithDrawable(ReaderActivity activity, Resources res, int tintColor, MenuBarItemDescription toDraw, MenuItem item)
    {
        int materialResID = toDraw.getMaterialResID();
        if (!TextUtils.isEmpty(toDraw.getImageFilePath())) {
            try {
                // Files are treated as 160 dpi and scaled to the screen density, e.g. a 24 px
                // image becomes 72 px on a 480 dpi display; exceptions are printed and the item
                // keeps no icon.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDensity = 160;
                options.inTargetDensity = activity.getResources().getDisplayMetrics().densityDpi;
                options.inScaled = true;
                String imagePath = toDraw.getImageFilePath();
                // For type 11 the selected image replaces the normal one only when it is set and
                // the current page is bookmarked.
                if (toDraw.getType() == 11 && !TextUtils.isEmpty(toDraw.getSelectImageFilePath()) && isCurrentPageBookmarked(activity))
                {
                    imagePath = toDraw.getSelectImageFilePath();
                }
                item.setIcon(new BitmapDrawable(res, BitmapFactory.decodeFile(imagePath, options)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (materialResID != -1) {
            Drawable drawable;
            if (toDraw.getType() == 11)
            {
                drawable = AQViewUtils.getDrawable(activity, (isCurrentPageBookmarked(activity)) ? R.drawable.ic_bookmark_white_24dp : R.drawable.ic_bookmark_border_white_24dp);
            }
            else if (toDraw.getType() == 7 && _doc.get().isRightToLeftMode()) {
                RotateDrawableCompat rotationTransition = new RotateDrawableCompat(AQViewUtils.getDrawable(activity, materialResID), 180);
                drawable = rotationTransition;
            }
            else {
                drawable = AQViewUtils.getDrawable(activity, materialResID);
            }
            // Before Lollipop a drawable has to be wrapped by DrawableCompat for the tint to take
            // effect.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, tintColor);
            }
            else {
                drawable.setTint(tintColor);
            }
            item.setIcon(drawable);
        }
    }

    /**
     * Returns null here, so every item is displayed; subclasses override it to restrict or
     * customise the items.
     */
    @SuppressWarnings("SameReturnValue")
    protected MenuBarDescription getMenuBarWanted()
    {
        return null;
    }

    /**
     * Home finishes the activity, id -1 is the debug entry, and any other id is an index into the
     * glasspane's menu bar items, matching how onActivityPrepareOptionsMenu assigned them.
     */
    @Override
    public boolean onActivityOptionsItemSelected(@NonNull MenuItem item)
    {
        ReaderActivity activity = (ReaderActivity)_ctx.get();
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
        }
        else if (item.getItemId() == -1) {
            activity.onMenuAction(_view._toolbar, -1337, null);
        }
        else {
            Glasspane glasspane = getGlasspane();
            MenuBarItemDescription afItem = glasspane._menuBarDescription.getItems().get(item.getItemId());
            if (afItem == null) {
                Log.e(TAG, "Can't get MenuBarItemDescription for id "+ item.getItemId());
                return false;
            }
            activity.onMenuAction(_view._toolbar, afItem.getType(), afItem.getAveActions());
        }
        return true;
    }

    /**
     * Unregisters the download listener; _docService is assigned in initView, which must therefore
     * have run.
     */
    @Override
    public void cleanUp()
    {
        super.cleanUp();
        DispatchListenersManager.getInstance().removeListener(OnPageVisibleListener.class,this);
        _docService.removeMultipartDownloadListener(_listener);
    }

    /**
     * Primary text colour goes to the title, progress fill and icons, and secondary colour to the
     * subtitle.
     */
    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme theme)
    {
        int vibrant = theme.getTextPrimaryColor();
        _view._toolbar.setBackgroundColor(theme.getUIBackgroundColor());
        _view._toolbar.setTitleTextColor(vibrant);
        _view._toolbar.setSubtitleTextColor(theme.getTextSecondaryColor());

        // The progress colours are set after theme.apply so they remain the final values on the
        // strip.
        theme.apply(_view._progress);

        _view._progress.setProgressColor(theme.getTextPrimaryColor());
        // The strip background is the UI background at half its alpha, so the unfilled part stays
        // visible against the fill.
        _view._progress.setBackgroundColor(AQColorUtils.scaleAlpha(theme.getUIBackgroundColor(), 0.5f));

        setUpHomeButtonColor((AppCompatActivity)_view.getContext(), getGlasspane().getReaderTheme().getTextPrimaryColor());
        setOverflowButtonColor((AppCompatActivity)_view.getContext(), new PorterDuffColorFilter(getGlasspane().getReaderTheme().getTextPrimaryColor(), PorterDuff.Mode.SRC_IN));

        // Window bar colours require API 21; a menu bar at position 1 colours the status bar, any
        // other position the navigation bar, and no description changes neither.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Context context = getGlasspane().getContext();
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                MenuBarDescription descr = getGlasspane().getMenuBarDescription();
                if (descr != null) {
                    if (descr.getPosition() == 1) {
                        activity.getWindow().setStatusBarColor(theme.getDarkPrimaryColor());
                    } else {
                        activity.getWindow().setNavigationBarColor(theme.getDarkPrimaryColor());
                    }
                }
            }
        }
    }
}
