/*
 * Builds a sliding thumbnail browser for a document: a horizontal strip with one column per
 * article, or one per linear page in linear paging mode, and each column can hold a vertical run
 * of page thumbnails. initialize stores the implementation and layout flags, creates the item
 * cache and calls buildUI. buildUI first measures sample thumbnails to size the cells, then stacks
 * an optional cursor, an optional row of article names, the Directional2DPager and an optional
 * seek-bar footer. The adapter binds SpreadViews to ThumbnailsItemData objects from
 * ThumbnailsItemCache, and selection changes reach those views through observer notifications.
 * Scroll reports from the pager fan out to the cursor, the name row and the seek bar, which all
 * draw against the last stored scroll value.
 */
package com.ralvavan.dp.reader.glasspane;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.LayoutDirectionCompat;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.framework.utils.widgets.directionalpager.Directional2DPager;
import com.ralvavan.framework.utils.widgets.directionalpager.DirectionalPager;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.crypto.AESSimpleDraweeView;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.observer.AFIObservable;
import com.ralvavan.utils.observer.AFIObserver;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The constructors only forward to SlidingView and build no children, so _browser, _adapter and
 * the cache stay null until initialize runs.
 */
@SuppressLint("ViewConstructor")
public class DocumentThumbnailsBrowserView extends SlidingView implements DirectionalPager.OnScrollChangeListener, UserInterfaceService.Themeable {

    /**
     * The seek-bar footer is added only when the column count is strictly greater than this value:
     * 33 columns gets a seek bar with max 32, and 32 columns gets none.
     */
    static final int ARTICLES_BEFORE_SEEKBAR = 32;
    /**
     * One spacing unit shared by the cell spacings (converted from dips), the paddings of the
     * cursor and name rows, and the extra height in getBrowserHeight.
     */
    static final int SPACING = 8;

    private DocumentThumbnailsBrowserBar.DocumentThumbnailsBrowserImplementation _implementation;
    protected Directional2DPager _browser;
    private DocumentThumbnailsAdapter _adapter;
    private BrowserCursor _pagerCursor;
    private ArticleNames _articleNames;
    /**
     * Position last requested through scrollToPageInArticle. In linear paging mode the article
     * holds the linear page index and the page is 0.
     */
    private int _currentArticle;
    private int _currentPage;
    /**
     * Last scroll value reported by the pager. The cursor and the article names subtract it so
     * their drawings move with the strip.
     */
    private int _currentBrowserScroll;

    /**
     * Average thumbnail width and height in pixels, taken from the first thumbnails of up to ten
     * articles and then capped by computeHeight.
     */
    protected float _meanWidth;
    protected float _meanHeight;
    /**
     * Largest page count of any article. A value of 1 means columns never have vertical children,
     * which turns off drag-to-resize and fixes the children cell ratio at 1.
     */
    private int _maxPagesInArticle;

    protected float _forecedHeight;
    protected ThumbnailsItemCache _thumbnailsItemCache;
    private SeekBar _seekBar;
    private TextView _positionTracker;
    private String _positionTrackerString;

    /**
     * Badge corner for each uniquePageInSpread value: -1 is a whole thumbnail, and 0 and 1 are the
     * left and right pieces of a split spread. Keys missing from the map give null, which
     * computeBadgeMargins treats as TopLeft.
     */
    HashMap<Integer, BadgePosition> _badgePosition = new HashMap<Integer, BadgePosition>() {{
        put(-1, BadgePosition.TopRight);
        put(0, BadgePosition.TopLeft);
        put(1, BadgePosition.TopRight);
    }};

    /**
     * PageView reads this map in reuse, so a new position applies only to views bound after the
     * call.
     */
    public void setBadgePositionForThumbnailIndex(int index, BadgePosition position) {
        _badgePosition.put(index, position);
    }

    public DocumentThumbnailsBrowserView(Context context) {
        this(context, null);
    }

    public DocumentThumbnailsBrowserView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DocumentThumbnailsBrowserView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must run once before the view is shown. buildUI reads _implementation, _reversed,
     * _layoutDirection and the cache, so these assignments must come first.
     */
    void initialize(DocumentThumbnailsBrowserBar.DocumentThumbnailsBrowserImplementation impl, boolean reversed, LayoutDirectionCompat.Directions ld) {
        _implementation = impl;
        _reversed = reversed;
        _layoutDirection = ld;
        _thumbnailsItemCache = new ThumbnailsItemCache();
        buildUI();
    }

    /**
     * Reads only image headers, because inJustDecodeBounds makes decodeStream fill outWidth and
     * outHeight without allocating pixels. Only page 0 of the first ten articles is opened, which
     * bounds the cost to ten file reads. The page-count and name scan still covers every article.
     * _hasArticleNames is only ever OR-ed to true and is never reset by a later call.
     */
    private void analyzeThumbnails() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        int articleTodo = Math.min(10, _implementation.getArticleCount());
        _maxPagesInArticle = 0;

        int totalWidth = 0, totalHeight = 0, count = 0;
        int i;
        for (i = 0; i < articleTodo; i++) {
            _maxPagesInArticle = Math.max(_implementation.getArticlePageCount(i), _maxPagesInArticle);
            _hasArticleNames = _hasArticleNames || !TextUtils.isEmpty(_implementation.getArticleName(i));

            try {
                // A thumb path containing ';' lists several images making up one spread. Only the
                // first image is measured.
                String path = _implementation.getPageThumbPath(i, 0);

                if(path.contains(";")) {
                    final String firstThumb = path.substring(0, path.indexOf(';'));

                    final InputStream is = InputStreamFactory.getInstance().createInputStream(new File(firstThumb));
                    BitmapFactory.decodeStream(is, null, opts);
                    is.close();

                    // The first image is taken as one half of the spread, so its width is doubled:
                    // a 400x600 piece counts as 800x600.
                    opts.outWidth *= 2;
                }
                else {
                    final InputStream is = InputStreamFactory.getInstance().createInputStream(new File(path));
                    BitmapFactory.decodeStream(is, null, opts);
                    is.close();
                }

                // A header that could not be read leaves outWidth or outHeight at zero or below.
                // Such entries are left out of the mean instead of pulling it down.
                if (opts.outWidth > 0 &&
                        opts.outHeight > 0) {
                    count++;
                    totalWidth += opts.outWidth;
                    totalHeight += opts.outHeight;
                }
            } catch (final Exception e) {
                // A failed read of any single thumbnail is logged and skipped, so one bad file
                // does not stop the analysis.
                Log.d("DocThumbBrowser", "Can't get size of image: " + _implementation.getPageThumbPath(i, 0));
                e.printStackTrace();
            }
        }

        // Articles after the first ten are scanned only for page counts and names, with no file
        // access.
        for (i = articleTodo; i < _implementation.getArticleCount(); i++) {
            _maxPagesInArticle = Math.max(_implementation.getArticlePageCount(i), _maxPagesInArticle);
            _hasArticleNames = _hasArticleNames || !TextUtils.isEmpty(_implementation.getArticleName(i));
        }

        // The totals are ints, so the division truncates before the float assignment: 1000/3
        // stores 333, not 333.33. When no image could be measured, the means fall back to 256x256.
        if(count != 0) {
            _meanWidth = totalWidth / count;
            _meanHeight = totalHeight / count;
        }
        else {
            _meanHeight = 256;
            _meanWidth = 256;
        }

        computeHeight();
    }

    /**
     * Caps the mean height at 512 and scales the width by the same factor to keep the aspect
     * ratio. For example, a 600x1024 mean gives a factor of 0.5 and becomes 300x512. Smaller
     * heights are left unchanged.
     */
    protected void computeHeight() {
        float safeHeight = Math.min(_meanHeight, 512);
        if(safeHeight != _meanHeight) {
            _meanWidth *= (safeHeight / _meanHeight);
            _meanHeight = safeHeight;
        }
    }

    /**
     * Mean width as a fraction of the display width: a 1080-pixel display with a 270-pixel mean
     * width gives 1/(1080/270) = 0.25.
     */
    private float computePrefSelfCellRatio() {
        return 1.0f / ((float)DeviceUtils.getDisplaySize(getContext()).x / _meanWidth);
    }

    /**
     * Is 1 when no article has more than one page. Otherwise it is meanHeight/height minus 0.1, so
     * a height equal to the mean height gives 0.9.
     */
    private float computePrefChildrenCellRatio(int height) {
        return (_maxPagesInArticle == 1) ? 1 : ((1.f / ((float)height / _meanHeight)) - 0.1f);
    }

    /**
     * Mean thumbnail height plus SPACING. This is the default browser height and also the lower
     * limit for drag-to-resize.
     */
    protected float getBrowserHeight() {
        return _meanHeight + SPACING;
    }

    /**
     * Children cell ratio computed for a browser exactly meanHeight tall. Later heights scale it
     * by meanHeight/height, and 0 tells onLayout that it has not been computed yet.
     */
    protected float _cacheChildrenCellRatio = 0;

    /**
     * Everything is built inside an anonymous LinearLayout initializer. Calls such as addView and
     * setOrientation apply to that vertical layout, while setSlidingSide and setContentSizeRatio,
     * which LinearLayout lacks, reach the enclosing SlidingView.
     */
    @SuppressLint("NewApi")
    protected void buildUI() {
        setContentView(new LinearLayout(getContext()) {{
            setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            setOrientation(LinearLayout.VERTICAL);
            // A reversed bar slides in from the top. The browser and the footer are then inserted
            // at index 0, so they sit above the cursor and name rows.
            setSlidingSide(_reversed ? Gravity.TOP : Gravity.BOTTOM);
            setContentSizeRatio(1.0f, 1.0f);

            // Must run before the pager is sized, because getBrowserHeight and both cell ratios
            // read _meanWidth, _meanHeight and _maxPagesInArticle.
            analyzeThumbnails();

            _browser = (Directional2DPager) LayoutInflater.from(getContext()).inflate(R.layout.direction2dpager_with_scrollbars, this, false);
            _browser.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)getBrowserHeight(), 1.0f));
            _browser.setLayoutDirectionCompat(_layoutDirection);
            // cells
            {
                _browser.setPadding(0, SPACING, 0, 0);
                _browser.setCellRatio(computePrefSelfCellRatio());
                _browser.setCellSpacing(Pixels.convertDipsToPixels(SPACING));

                _browser.enableSnap(true);
                _browser.enableCentering(true);
                _browser.enableOverscroll(true, false);
                _browser.setOrientation(DirectionalPager.Orientation.HORIZONTAL, true, false);
            }

            // children
            {
                // The pager has not been measured yet, so the mean height stands in for its
                // height. onLayout does not recompute this while the cached ratio is non-zero.
                _cacheChildrenCellRatio = computePrefChildrenCellRatio((int)_meanHeight);
                _browser.setChildrenCellRatio(_cacheChildrenCellRatio);
                _browser.setChildrenCellSpacing(Pixels.convertDipsToPixels(SPACING));

                _browser.enableChildrenSnap(false);
                _browser.enableChildrenCentering(false);
                _browser.enableChildrenOverscroll(false, false);
                _browser.enableChildrenFeatures(true, false);
            }

            _browser.setOnScrollChangeListener(DocumentThumbnailsBrowserView.this);
            // The cache hears cell changes from the pager and moves the selected flag between
            // items.
            _browser.setOnCellChange2DListener(_thumbnailsItemCache);

            _adapter = new DocumentThumbnailsAdapter();
            _browser.setAdapter(_adapter);

            // The cursor is created after _browser because its constructor calls
            // updateDocumentArticleOffset, which reads the pager.
            if(_enableCursor) {
                _pagerCursor = new BrowserCursor(getContext());
                addView(_pagerCursor);
            }

            if(_hasArticleNames) {
                addView(_articleNames = new ArticleNames(getContext()));
            }

            // LayoutParams.MATCH_PARENT equals -1, and addView treats index -1 as append. So the
            // browser goes last normally and first when reversed.
            addView(_browser, _reversed ? 0 : LayoutParams.MATCH_PARENT);

            // Drag-to-resize is attached to this LinearLayout only when some article has several
            // pages and paging is not linear, since only then do columns have rows to reveal.
            if(_maxPagesInArticle != 1 && !_implementation.isDocumentInLinearPagingMode()) {
                setOnTouchListener(new OnTouchListener() {
                    float _lastDragY = 0;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean handled = false;
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                _lastDragY = event.getRawY();
                                handled = true;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Dragging up gives a negative diff, which grows the browser. For
                                // example, a 300-pixel browser dragged up by 40 pixels gets a
                                // target of 340. Reversed bars flip the sign so the drag follows
                                // the bar's sliding side.
                                final int diff = (int) (event.getRawY() - _lastDragY) * (_reversed ? -1 : 1);
                                // The height never drops below getBrowserHeight, so one row of
                                // thumbnails always stays visible.
                                final int targetHeight = (int) Math.max(_browser.getHeight() - diff, getBrowserHeight());
                                _browser.getLayoutParams().height = MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.EXACTLY);
                                requestLayout();

                                _lastDragY = event.getRawY();
                                handled = true;
                                break;
                        }
                        return handled;
                    }
                });
            }

            // _positionTrackerString is loaded only here and is later used as a format pattern
            // with two integer arguments.
            if(_enableSeekBar && _adapter.getColumnCount() > ARTICLES_BEFORE_SEEKBAR) {
                _positionTrackerString = getContext().getResources().getString(R.string.afdpreader_glasspane_page_position);

                final LinearLayout footer = new LinearLayout(getContext()) {{
                    addView(_positionTracker = new TextView(getContext()) {{
                        setMinEms(4);
                        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0) {{
                            setMargins(Pixels.convertDipsToPixels(2), 0, 0, 0);
                        }});
                        setGravity(Gravity.CENTER);
                    }});

                    addView(_seekBar = new SeekBar(getContext()) {{
                        // In RTL the seek bar is rotated 180 degrees so progress grows leftwards
                        // like the strip. It is also inserted at index 0 so the tracker ends up on
                        // its right.
                        if(_layoutDirection == LayoutDirectionCompat.Directions.RTL) setRotation(180);
                        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
                        // Max is columnCount - 1, so the progress value equals the column index
                        // directly.
                        setMax(_adapter.getColumnCount() - 1);
                        setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user-made changes scroll the browser. The setProgress call
                                // in onScrollChanged would otherwise feed back into another
                                // scroll.
                                if(fromUser)
                                    _browser.scrollToPosition(progress);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                // While the thumb is held, browser scroll reports stop updating
                                // the progress, so the pager's own scroll cannot pull the thumb
                                // back from the user.
                                _ignoreBrowserScrolls = true;
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                _ignoreBrowserScrolls = false;
                            }
                        });
                    }}, (_layoutDirection == LayoutDirectionCompat.Directions.RTL) ? 0 : LayoutParams.MATCH_PARENT);
                }};

                addView(footer, _reversed ? 0 : LayoutParams.MATCH_PARENT);

                _browser.setOrientation(DirectionalPager.Orientation.HORIZONTAL, false, false);
            }

        }});
    }

    /**
     * The first layout marks the browser ready and sends any article buffered by
     * scrollToPageInArticle before then. Only the article was buffered, so such a jump lands on
     * row 0.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        _browserIsReady = true;
        if(_gotoArticleBuffer != -1) {
            _browser.scrollToPosition(_gotoArticleBuffer);
            if(_pagerCursor != null)
                _pagerCursor.updateDocumentArticleOffset(_gotoArticleBuffer);
            _gotoArticleBuffer = -1;
        }

        // On the first change, the children ratio comes from the measured height. Later changes
        // scale the cached ratio by meanHeight over the measured height, which keeps ratio times
        // height constant. For example, a cache of 0.9 with a mean of 256 and a measured height of
        // 512 gives 0.45.
        if(changed) {
            if(_cacheChildrenCellRatio == 0) {
               _cacheChildrenCellRatio = computePrefChildrenCellRatio(_browser.getMeasuredHeight());
                _browser.setChildrenCellRatio(_cacheChildrenCellRatio);
                _browser.setCellRatio(computePrefSelfCellRatio());
            }
            else {
                _browser.setChildrenCellRatio(_cacheChildrenCellRatio * (_meanHeight / _browser.getMeasuredHeight()));
            }

            // Reapplies the stored selection and rebinds every cell after the size change, then
            // moves the cursor to the current article's new offset.
            int[] currentPosition = getSelectedItem();
            _thumbnailsItemCache.onCellSelected(currentPosition[0], currentPosition[1], _browser.getSelectedView());
            _adapter.notifyDataSetChanged();
            if(_pagerCursor != null)
                _pagerCursor.updateDocumentArticleOffset(_currentArticle);
        }
    }

    /**
     * Returns a new two-element array, article then page, on each call, so callers may keep or
     * change it freely.
     */
    public int[] getSelectedItem() {
        return new int[] {_currentArticle, _currentPage};
    }

    /**
     * An article index waiting for the first layout. -1 means nothing is pending.
     */
    private int _gotoArticleBuffer = -1;
    /**
     * Set on the first onLayout and never cleared. Before that, scroll requests are buffered
     * instead of sent to the pager.
     */
    private boolean _browserIsReady = false;
    private boolean _hasArticleNames = false;
    private boolean _reversed = false;
    private boolean _ignoreBrowserScrolls = false;
    protected LayoutDirectionCompat.Directions _layoutDirection = LayoutDirectionCompat.Directions.LTR;
    /**
     * These two flags are read once in buildUI, so changing them has effect only before initialize
     * runs.
     */
    protected boolean _enableSeekBar = true;
    protected boolean _enableCursor = true;

    /**
     * In linear paging mode, the article and page are first turned into one linear index by
     * summing the page counts of earlier articles. For example, counts of 3 and 4 with article 2,
     * page 1 give 7 + 1 = 8 and page 0. The pager and cursor move only when the position differs,
     * but the cache's selected item is refreshed on every call.
     */
    public void scrollToPageInArticle(int article, int page, boolean animate) {
        if(_implementation.isDocumentInLinearPagingMode()) {
            int pagesBeforeArticle = 0;
            if(article > 0) {
                for(int i = article - 1; i >= 0; i--)
                    pagesBeforeArticle += _implementation.getArticlePageCount(i);
            }
            article = pagesBeforeArticle + page;
            page = 0;
        }

        if(_currentArticle != article ||
                _currentPage != page) {
            if(_browserIsReady) {
                if(animate) {
                    _browser.smoothScrollTo2DPostion(article, page);
                } else {
                    _browser.scrollTo2DPosition(article, page);
                }
            }
            else {
                // Before the first layout, the pager has no sizes to scroll against, so only the
                // target column is kept for onLayout.
                _gotoArticleBuffer = article;
            }

            if(_pagerCursor != null)
                _pagerCursor.updateDocumentArticleOffset(article);

            _currentPage = page;
            _currentArticle = article;
        }

        // always update the thumbnailItemCache data (can have been rebind to another item)
        _thumbnailsItemCache.updateVisibleItem(article, page);
    }

    /**
     * A configuration change can change the display width and the thumbnail sizes, so the means,
     * both ratios and the browser height are all recomputed from scratch.
     */
    @Override protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        analyzeThumbnails();
        if(_browser != null) {
            // recompute factors
            _cacheChildrenCellRatio = computePrefChildrenCellRatio((int)_meanHeight);
            _browser.setChildrenCellRatio(_cacheChildrenCellRatio);
            _browser.setCellRatio(computePrefSelfCellRatio());

            // set browser height
            final int targetHeight = (int) getBrowserHeight();
            // Resets the dragged height back to the default one-row height.
            _browser.getLayoutParams().height = MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.EXACTLY);

            // update children cell ratio (smooth animation of height change)
            _browser.setChildrenCellRatio(_cacheChildrenCellRatio * (_meanHeight / targetHeight));

            requestLayout();
        }
        _adapter.notifyDataSetChanged();
        _browser.requestLayout();
    }

    /**
     * Gaps and velocity are passed to the pager as given, with no dip conversion. Calls made
     * before buildUI are ignored.
     */
    public void configure(int articleGap, int pageGap, int velocity) {
        if(_browser != null) {
            _browser.setCellSpacing(articleGap);
            _browser.setChildrenCellSpacing(pageGap);
            _browser.setVelocity(velocity);
        }
    }

    /**
     * While the implementation reports itself disabled, any requested visibility becomes GONE.
     */
    @Override public void setVisibility(int visibility) {
        if(!_implementation.isEnable()) {
            super.setVisibility(GONE);
        } else {
            super.setVisibility(visibility);
        }
    }

    /**
     * Tints the article names with the vibrant color. The cursor is tinted through SRC_ATOP, which
     * recolors only its opaque pixels and keeps its shape.
     */
    public void adaptForColors(@ColorInt int vibrant, @ColorInt int accent) {
       if(_articleNames != null) _articleNames._articlesPaint.setColor(vibrant);
       if(_pagerCursor != null) _pagerCursor._cursorPaint.setColorFilter(new PorterDuffColorFilter(vibrant, PorterDuff.Mode.SRC_ATOP));
    }


    /**
     * The background and colors are set before theme.apply, so whatever that call does comes last.
     */
    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme theme) {
        setBackgroundColor(theme.getUIBackgroundColor());
        adaptForColors(theme.getTextPrimaryColor(), theme.getAccentColor());
        theme.apply(this);
    }

    /**
     * Runs only on the start of a fade-in. It shrinks the browser back to one row, scrolls each
     * column's child pager back to row 0 (not in linear mode), then jumps to the stored position.
     * Each pager child is cast to DirectionalPager.
     */
    public void onBarFadeIn(boolean start) {
        if(_browser != null) {
            if (start) {

                // set browser height
                final int targetHeight = (int) getBrowserHeight();
                _browser.getLayoutParams().height = MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.EXACTLY);

                // update children cell ratio (smooth animation of height change)
                _browser.setChildrenCellRatio(_cacheChildrenCellRatio * (_meanHeight / targetHeight));
                requestLayout();

                if(!_implementation.isDocumentInLinearPagingMode()) {
                    for (int i = 0; i < _browser.getChildCount(); i++)
                        ((DirectionalPager) _browser.getChildAt(i)).scrollToPosition(0);
                }
                _browser.scrollTo2DPosition(_currentArticle, _currentPage);

                // always update the thumbnailItemCache data (can have been rebind to another item)
                _thumbnailsItemCache.updateVisibleItem(_currentArticle, _currentPage);
            }
        }
    }

    @Override public void onScrollChanged(int currentCell, int scroll, DirectionalPager parent) {
        _currentBrowserScroll = scroll;

        if(_pagerCursor != null)
            _pagerCursor.onScrollChanged(currentCell, scroll, parent);

        if(_articleNames != null)
            _articleNames.onScrollChanged(currentCell, scroll, parent);

        if(_seekBar != null) {
            // Shows a 1-based position: cell 0 of 40 columns formats with 1 and 40.
            _positionTracker.setText(String.format(_positionTrackerString, currentCell + 1, _adapter.getColumnCount()));
            if(!_ignoreBrowserScrolls)
                _seekBar.setProgress(currentCell);
        }

        getSelectedItem();
    }

    public DocumentThumbnailsBrowserItemInflater getDocumentThumbnailsBrowserItemInflater() {
        return _itemInflater;
    }

    public DocumentThumbnailsBrowserBar.DocumentThumbnailsBrowserImplementation getImplementation() {
        return _implementation;
    }

    /**
     * Rebinds every cell and schedules a redraw of the pager on the next animation frame.
     */
    public void invalidateAdapter() {
        _adapter.notifyDataSetChanged();
        ViewCompat.postInvalidateOnAnimation(_browser);
    }

    /**
     * Default inflater: creates one SpreadView per cell and binds it through SpreadView.reuse.
     * getView reaches it only through getDocumentThumbnailsBrowserItemInflater.
     */
    DocumentThumbnailsBrowserItemInflater _itemInflater = new DocumentThumbnailsBrowserItemInflater<SpreadView>() {
        @Override public SpreadView onCreateItemView(ViewGroup parent, int col, int row) {
            return new SpreadView(parent.getContext(), _implementation);
        }
        @Override public void onBindBrowseItemView(SpreadView view, ThumbnailsItemData data) {
            view.reuse(data);
        }
    };

    /**
     * Creates and binds cell views for the adapter. T must be a View that can also observe its
     * ThumbnailsItemData.
     */
    public interface DocumentThumbnailsBrowserItemInflater<T extends View & DocumentThumbnailsBrowserItemInterface> {
        T onCreateItemView(ViewGroup parent, int col, int row);
        void onBindBrowseItemView(T view, ThumbnailsItemData data);
    }

    /**
     * Columns are articles, or in linear paging mode articleCount plus countVerticalPages. Rows
     * are each article's page count, or always 1 in linear mode.
     */
    class DocumentThumbnailsAdapter extends Directional2DPager.BaseAdapter2D {
        @Override public int getColumnCount() {
            return _implementation.isDocumentInLinearPagingMode() ?
                    _implementation.getArticleCount() + _implementation.countVerticalPages() :
                    _implementation.getArticleCount();
        }
        @Override public int getRowCount(int col) {
            return _implementation.isDocumentInLinearPagingMode() ? 1 : _implementation.getArticlePageCount(col);
        }
        /**
         * A recycled view is reused when offered and rebound to the cached data of its new cell in
         * every case, so no previous binding survives.
         */
        @Override
        public View getView(int col, int row, View recyclable, ViewGroup parent) {
            View result = recyclable;

            if(result == null) {
                result = getDocumentThumbnailsBrowserItemInflater().onCreateItemView(parent, col, row);
            }

            getDocumentThumbnailsBrowserItemInflater().onBindBrowseItemView(
                    result,
                    _thumbnailsItemCache.getItem(col, row)
            );

            return result;
        }

        /**
         * In linear mode the column is a linear page index, so it is mapped back through
         * getPagerIndexOfLinearPageIndex and element 0 names the article.
         */
        public String getColumnName(int col) {
            int[] pagerIndex;
            if(!_implementation.isDocumentInLinearPagingMode())
                pagerIndex = new int[]{col};
            else
                pagerIndex = _implementation.getPagerIndexOfLinearPageIndex(col);

            return _implementation.getArticleName(pagerIndex[0]);
        }
    }

    /**
     * Draws the current-page marker bitmap in a strip beside the pager. Its x position follows the
     * current article's scroll offset minus the last reported browser scroll.
     */
    class BrowserCursor extends View implements DirectionalPager.OnScrollChangeListener {
        Paint _cursorPaint;
        Drawable _cursorDrawable;
        int _currentDocumentArticleOffset = -1;

        public BrowserCursor(Context context) {
            super(context);
            _cursorPaint = new Paint();
            int cursorRes = R.drawable.afdpreader_current_page;
            _cursorDrawable = AQViewUtils.getDrawable(context, cursorRes);

            if (!_reversed)
                setPadding(0, DocumentThumbnailsBrowserView.SPACING, 0, 0);
            else
                setPadding(0, 0, 0, DocumentThumbnailsBrowserView.SPACING);

            updateDocumentArticleOffset(0);
        }

        @Override
        public void onScrollChanged(int currentCell, int scroll, DirectionalPager parent) {
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Forces its height to the drawable's intrinsic height plus padding, whatever height
            // the parent offers.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(_cursorDrawable.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The marker is centered on the cell: offset = -scroll + articleOffset - minimumScroll
            // + cellSize/2 - drawableWidth/2. For example, a cell of 200, a drawable 24 wide, a
            // minimum scroll of 0, an article offset of 400 and a scroll of 380 give 108.
            final int centeringOffset = -_browser.getMeasuredMinimumScroll() + (_browser.getMeasuredCellSize() / 2) - (_cursorDrawable.getIntrinsicWidth() / 2);
            final int offset = -_currentBrowserScroll + _currentDocumentArticleOffset + centeringOffset;

            if (!_reversed) {
                // The drawable is cast to BitmapDrawable, so the cursor resource has to be a
                // bitmap.
                canvas.drawBitmap(((BitmapDrawable) _cursorDrawable).getBitmap(), offset, getPaddingTop(), _cursorPaint);
            } else {
                canvas.save();
                // A reversed bar rotates the bitmap 180 degrees about its own center, so the
                // marker flips to face the strip on the other side.
                canvas.rotate(180, (offset + (((float) _cursorDrawable.getIntrinsicWidth() / 2))), getPaddingTop() + ((float) _cursorDrawable.getIntrinsicHeight() / 2));
                canvas.drawBitmap(((BitmapDrawable) _cursorDrawable).getBitmap(), offset, getPaddingTop(), _cursorPaint);
                canvas.restore();

            }
        }

        /**
         * In RTL the offset of the previous position index is used and the browser width is added,
         * which moves the value into the mirrored coordinate range.
         */
        public void updateDocumentArticleOffset(int article) {
            _currentDocumentArticleOffset = _browser.getScrollOffsetFromPosition(article
                    + ((_layoutDirection == LayoutDirectionCompat.Directions.RTL) ? -1 : 0))
                            + ((_layoutDirection == LayoutDirectionCompat.Directions.RTL) ? _browser.getWidth() : 0);
            invalidate();
        }
    }

    /**
     * Draws each visible column's article name centered over the column in a single line of text,
     * redrawn on every scroll report.
     */
    class ArticleNames extends View implements DirectionalPager.OnScrollChangeListener {

        TextPaint _articlesPaint;

        public ArticleNames(Context context) {
            super(context);

            _articlesPaint = new TextPaint() {{
                setColor(Color.WHITE);
                setAntiAlias(true);
            }};

            _articlesPaint.setTextSize(Pixels.convertDipsToPixels(12));

            if (!_reversed)
                setPadding(0, SPACING, 0, 0);
            else
                setPadding(0, 0, 0, SPACING);

        }

        @Override
        public void onScrollChanged(int currentCell, int scroll, DirectionalPager parent) {
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height is exactly one line of font spacing plus padding, so this row never
            // wraps.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) _articlesPaint.getFontSpacing() + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int firstPosition = _browser.getFirstVisiblePosition();
            int lastPosition = _browser.getLastVisiblePosition();

            // Covers the first visible position up to, but not including, the last visible
            // position.
            for (int i = firstPosition; i < lastPosition; ++i) {
                String title = _adapter.getColumnName(i);

                if (!TextUtils.isEmpty(title)) {

                    // Titles are cut with an ellipsis to the cell width minus two SPACING units,
                    // so neighboring names do not overlap.
                    CharSequence titleEllipsized = TextUtils.ellipsize(title, _articlesPaint, _browser.getMeasuredCellSize() - DocumentThumbnailsBrowserView.SPACING * 2, TextUtils.TruncateAt.END);

                    final int articlePos = _browser.getScrollOffsetFromPosition(i) + ((_browser.getLayoutDirectionCompat() == LayoutDirectionCompat.Directions.RTL) ? _browser.getWidth() : 0);
                    final float titleSize = _articlesPaint.measureText(titleEllipsized.toString());
                    // Uses the same centering as the cursor but measures the ellipsized text width
                    // instead of a drawable width.
                    final int titleOffset = -_currentBrowserScroll + articlePos - _browser.getMeasuredMinimumScroll() + (_browser.getMeasuredCellSize() / 2) - ((int) titleSize / 2);

                    // ascent() is negative, so padding minus ascent places the top of the tallest
                    // glyphs at the padding edge.
                    canvas.drawText(titleEllipsized.toString(), titleOffset, getPaddingTop() - _articlesPaint.ascent(), _articlesPaint);
                }
            }
        }
    }

    /**
     * Lazily creates one ThumbnailsItemData per cell, keyed "col/row" (for example "3/0"). Entries
     * are never removed, so an item's observers and selected flag persist across view recycling.
     */
    public class ThumbnailsItemCache implements Directional2DPager.OnCellChange2DListener {

        Map<String, ThumbnailsItemData> _items = new HashMap<>();

        public ThumbnailsItemData getItem(int column, int row) {

            String itemKey = ((Integer) column).toString() + "/" + ((Integer) row).toString();

            ThumbnailsItemData thumbnailsItemData = _items.get(itemKey);

            if(thumbnailsItemData == null) {

                int[] pagerIndex;
                // In linear mode the column is mapped to article and page indices. The row is
                // ignored for that lookup but still part of the key.
                if(!_implementation.isDocumentInLinearPagingMode())
                    pagerIndex = new int[]{column, row};
                else
                    pagerIndex = _implementation.getPagerIndexOfLinearPageIndex(column);

                Page currentPage = _implementation.getPage(pagerIndex[0], pagerIndex[1]);
                String path = _implementation.getPageThumbPath(pagerIndex[0],pagerIndex[1]);
                int i = (_implementation.isSpread(column, row)) ? _implementation.getSpreadPageCount(column, row) : 1;

                thumbnailsItemData = new ThumbnailsItemData();
                thumbnailsItemData.id = itemKey;
                thumbnailsItemData.page = currentPage;
                thumbnailsItemData.thumbnail = path;
                thumbnailsItemData.col = pagerIndex[0];
                thumbnailsItemData.row = pagerIndex[1];
                thumbnailsItemData.spreadPages = i;
                thumbnailsItemData._parent = DocumentThumbnailsBrowserView.this;

                _items.put(itemKey, thumbnailsItemData);
            }

            return thumbnailsItemData;
        }

        @Override
        public void onCellCentered(int col, int row, View cell) {
            getSelectedItem();
        }

        /**
         * Ignores the reported cell and reselects the stored current position, so scrolling the
         * pager alone does not move the selected flag.
         */
        @Override
        public void onCellSelected(int col, int row, View cell) {
            int[] selectionPosition = getSelectedItem();
            updateVisibleItem(selectionPosition[0], selectionPosition[1]);
        }

        /**
         * Selects one item and notifies its observers, then clears the flag on every other cached
         * item and notifies each. The cost grows with the number of cells ever bound.
         */
        public void updateVisibleItem(int col, int row) {
            ThumbnailsItemData item = getItem(col, row);
            item._isSelectedItem = true;
            item.notifyObservers();

            for(ThumbnailsItemData currentItem : _items.values()) {
                if(currentItem != item) {
                    currentItem._isSelectedItem = false;
                    currentItem.notifyObservers();
                }
            }
        }

        // TODO : should be better to optimize items update
        public void updateItems() {
            for(ThumbnailsItemData currentItem : _items.values()) {
                currentItem.notifyObservers();
            }
        }
    }

    /**
     * Item views observe their data, so updateModel re-renders them when the selection or content
     * changes.
     */
    public interface DocumentThumbnailsBrowserItemInterface extends AFIObserver<ThumbnailsItemData> {
        void reuse(ThumbnailsItemData data);
    }

    /**
     * Data for one cell. col and row are the resolved pager indices, not the adapter position, and
     * id keeps the adapter key.
     */
    public class ThumbnailsItemData implements AFIObservable {
        public String id;
        public int col, row;
        public Page page;
        public String thumbnail;
        public int spreadPages;
        public boolean _isSelectedItem;
        public DocumentThumbnailsBrowserView _parent;
        /**
         * Filled by a PageView when its image finishes loading. Split spreads share one data
         * object, so this holds whichever piece reported last.
         */
        public RectF _imageBounds = new RectF();

        /**
         * Every access is synchronized on the set. notifyObservers keeps the lock during
         * callbacks, so an observer must not add or remove itself from within updateModel.
         */
        private final Set<AFIObserver> _observers = new HashSet<>();

        @Override
        public void addObserver(AFIObserver observer) {
            synchronized (_observers){
                _observers.add(observer);
            }
        }

        @Override
        public void removeObserver(AFIObserver observer) {
            synchronized (_observers){
                _observers.remove(observer);
            }
        }

        @Override
        public void notifyObservers() {
            synchronized (_observers){
                for (AFIObserver observer : _observers) {
                    observer.updateModel(this);
                }
            }
        }
    }

    /**
     * A horizontal LinearLayout of PageViews, one per image in the thumbnail path, so a split
     * spread shows its pieces side by side with equal weights.
     */
    public class SpreadView
            extends LinearLayout
            implements DocumentThumbnailsBrowserItemInterface
    {
        ThumbnailsItemData _data;
        DocumentThumbnailsBrowserBar.DocumentThumbnailsBrowserImplementation _implementation;

        public SpreadView(Context context, DocumentThumbnailsBrowserBar.DocumentThumbnailsBrowserImplementation impl) { super(context); _implementation = impl; }

        /**
         * Lays the pieces end to end: each piece's bounds are shifted right by the summed widths
         * of the earlier ones. With widths 100 and 120, piece 1 is shifted by 100. An index past
         * the end returns the last piece's shifted bounds.
         */
        public RectF getImageBounds(int imageIndex) {
            RectF rect = new RectF();
            if(_data.thumbnail.contains(";")) {
                String[] pathList = _data.thumbnail.split(";");
                float translateX = 0;
                for(int i = 0; i < pathList.length; i++) {
                    getThumbAt(i)._thumb.getHierarchy().getActualImageBounds(rect);
                    float translation = rect.right - rect.left;
                    rect.left += translateX;
                    rect.right += translateX;
                    translateX += translation;
                    if(imageIndex == i)
                        return rect;
                }
            } else {
                getThumbAt(0)._thumb.getHierarchy().getActualImageBounds(rect);
            }

            return rect;
        }

        /**
         * Union of all pieces after the same left-to-right shift, giving one rectangle around the
         * whole spread.
         */
        public RectF getImageBounds() {
            RectF mergedRect = new RectF();
            if(_data.thumbnail.contains(";")) {
                float translateX = 0;
                String[] pathList = _data.thumbnail.split(";");
                for (int i = 0; i < pathList.length; i++) {
                    RectF rect = new RectF();
                    getThumbAt(i)._thumb.getHierarchy().getActualImageBounds(rect);
                    float translation = rect.right - rect.left;
                    rect.left += translateX;
                    rect.right += translateX;
                    mergedRect.union(rect);
                    translateX += translation;
                }
            } else {
                getThumbAt(0)._thumb.getHierarchy().getActualImageBounds(mergedRect);
            }

            return mergedRect;
        }

        /**
         * Swaps the observer registration only when the data object changes, then makes the child
         * count match the path count. For example, three children and two paths hide the third,
         * and one child with two paths gets one more. Split pieces get their own index, and a
         * single image gets -1 and the item's spread page count.
         */
        @Override public void reuse(ThumbnailsItemData data) {

            if(_data != null && _data != data)
                _data.removeObserver(this);
            if(data != null && _data != data)
                data.addObserver(this);

            _data = data;

            if(data.thumbnail.contains(";")) {
                String[] pathList = data.thumbnail.split(";");
                for (int i = getThumbCount(); i < pathList.length; i++)
                    addThumbView();
                // Extra pieces are hidden and marked temporarily detached instead of removed, so a
                // later spread with more pieces can reuse them.
                for (int i = pathList.length; i < getThumbCount(); i++) {
                    getThumbAt(i).setVisibility(View.GONE);
                    getThumbAt(i).onStartTemporaryDetach();
                }

                for (int i = 0; i < pathList.length; i++) {
                    getThumbAt(i).setVisibility(View.VISIBLE);
                    getThumbAt(i).onFinishTemporaryDetach();
                    getThumbAt(i).reuse(data, new File(pathList[i]), 1, i);
                }
            }
            else {
                if(getThumbCount() == 0)
                    addThumbView();
                else if(getThumbCount() > 1)
                {
                    for (int i = 1; i < getThumbCount(); i++) {
                        getThumbAt(i).setVisibility(View.GONE);
                        getThumbAt(i).onStartTemporaryDetach();
                    }
                }

                getThumbAt(0).onFinishTemporaryDetach();
                getThumbAt(0).setVisibility(View.VISIBLE);
                getThumbAt(0).reuse(data, new File(data.thumbnail), data.spreadPages, -1);
            }
        }

        /**
         * Leaves the data's observer set so a detached view stops getting updates.
         */
        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if(_data != null)
                _data.removeObserver(this);
        }

        public void addThumbView(){
            PageView v = new PageView(getContext(), _implementation);
            v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
            addView(v);
        }

        public PageView getThumbAt(int position)
        {
            return (PageView) getChildAt(position);
        }

        public int getThumbCount() { return getChildCount(); }

        /**
         * _data is set before reuse, so reuse sees no change and skips add/removeObserver.
         * Changing the set here would modify it while notifyObservers is iterating over it.
         */
        @Override
        public void updateModel(ThumbnailsItemData model) {
            _data = model;
            reuse(model);
        }
    }

    /**
     * Stacks an AsyncThumbnail with a bookmark BadgeView in a FrameLayout. The badge is placed
     * against the drawn image's corner, which is only known after the image loads.
     */
    public class PageView extends FrameLayout {

        ThumbnailsItemData _data;
        AsyncThumbnail _thumb;
        BadgeView _badge;
        BadgePosition _position;
        File icon;

        public PageView(Context context, DocumentThumbnailsBrowserBar.DocumentThumbnailsBrowserImplementation impl) {
            super(context);

            addView(_thumb = new AsyncThumbnail(context, impl));
            addView(_badge = new BadgeView(context, impl.getTheme()));

            // When the final image is set, its actual bounds are copied into the data, the badge
            // margins are recomputed, and this view is laid out again at once.
            _thumb.setListener(new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                    _thumb.getHierarchy().getActualImageBounds(_data._imageBounds);
                    computeBadgeMargins(_position);
                    reLayoutChildren(PageView.this);
                }
            });

            // A bookmark icon file from the implementation takes precedence over the built-in
            // bookmark drawable.
            icon = impl.getBookmarkIcon();
            if(icon != null) {
                Uri uri = Uri.fromFile(icon);
                _badge.setImageUri(uri);
            }
            else
                _badge.setImageResource(R.drawable.ic_bookmark_white_24dp);
        }

        /**
         * Sets gravity and margins only when the view's params are FrameLayout.LayoutParams;
         * otherwise it does nothing.
         */
        public void setMargins (View v, int l, int t, int r, int b, int gravity) {
            if (v.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
                p.gravity = gravity;
                p.setMargins(l, t, r, b);
                v.requestLayout();
            }
        }

        /**
         * Measures and lays out the view at exactly its current size and position, so the new
         * margins apply without waiting for a layout pass.
         */
        private void reLayoutChildren(View view) {

            view.measure(MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(),MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(),MeasureSpec.EXACTLY));
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        }
        /**
         * Margins come from the image bounds, because FIT_CENTER can leave empty bands around the
         * image. bottom - height equals top and right - width equals left, so each far-side margin
         * copies the near-side inset. For example, bounds 20..180 in a 200-wide view give a right
         * margin of 20.
         */
        private void computeBadgeMargins(BadgePosition position) {

            if(position == null)
                position = BadgePosition.TopLeft;

            switch(position) {
                case BottomLeft:
                    setMargins(_badge,
                            (int)_data._imageBounds.left,
                            0,
                            0,
                            (int)(_data._imageBounds.bottom - _data._imageBounds.height()),
                            Gravity.BOTTOM | Gravity.LEFT);
                    break;
                case BottomRight:
                    setMargins(_badge,
                            0,
                            0,
                            (int)(_data._imageBounds.right - _data._imageBounds.width()),
                            (int)(_data._imageBounds.bottom - _data._imageBounds.height()),
                            Gravity.BOTTOM | Gravity.RIGHT);
                    break;
                case TopLeft:
                    setMargins(_badge,
                            (int)_data._imageBounds.left,
                            (int)_data._imageBounds.top,
                            0,
                            0,
                            Gravity.TOP | Gravity.LEFT);
                    break;
                case TopRight:
                    setMargins(_badge,
                            0,
                            (int)_data._imageBounds.top,
                            (int)(_data._imageBounds.right - _data._imageBounds.width()),
                            0,
                            Gravity.TOP | Gravity.RIGHT);
                    break;
            }
        }

        /**
         * The badge position is read from the map by piece index on every bind. The badge shows
         * only when that page, or piece, is bookmarked.
         */
        void reuse(ThumbnailsItemData data, File cover, int spreadPages, int uniquePageInSpread) {
            _data = data;
            RectF imageBounds = new RectF();
            _position = _badgePosition.get(uniquePageInSpread);
            computeBadgeMargins(_position);
            _thumb.getHierarchy().getActualImageBounds(imageBounds);

            _badge.setVisibility(_thumb._implementation.isBookmarked(data.col, data.row, uniquePageInSpread) ? View.VISIBLE : View.GONE);
            _thumb.reuse(data, cover, spreadPages, uniquePageInSpread);
        }
    }

    /**
     * Two stacked drawee views showing the same image: a 24dp outline tinted with the accent's
     * outline color sits behind an 18dp badge centered and tinted with the accent color.
     */
    public class BadgeView extends FrameLayout {
        SimpleDraweeView _badgeOutline, _badge;

        public BadgeView(Context context, final UserInterfaceService.Theme theme) {
            super(context);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            final int dpNormal = Pixels.convertDipsToPixels(18);
            final int dpOutline = Pixels.convertDipsToPixels(24);
            addView(_badgeOutline = new SimpleDraweeView(context) {{
                setColorFilter(AQColorUtils.outlineColor(theme.getAccentColor()));
                setLayoutParams(new LayoutParams(dpOutline, dpOutline));
            }});
            addView(_badge = new SimpleDraweeView(context) {{
                setColorFilter(theme.getAccentColor());
                setLayoutParams(new LayoutParams(dpNormal, dpNormal, Gravity.CENTER));
            }});
        }

        void setImageResource(int id) {
            _badge.setImageResource(id);
            _badgeOutline.setImageResource(id);
            _badge.requestLayout();
        }

        public void setImageUri(Uri imageUri) {
            _badge.setImageURI(imageUri);
            _badgeOutline.setImageURI(imageUri);
        }
    }

    /**
     * Loads one thumbnail file with FIT_CENTER scaling and a 100 ms fade, and handles taps. A
     * press shades the touched page after the tap timeout, and release navigates to that page,
     * spread piece or spread page.
     */
    public static class AsyncThumbnail extends AESSimpleDraweeView {
        int _col, _row, _spreadPages, _uniquePageInSpread, _highlightedSpread;
        Matrix _transformMatrix = new Matrix();
        RectF _reusableRectA = new RectF(), _reusableRectB = new RectF();
        DocumentThumbnailsBrowserBar.DocumentThumbnailsBrowserImplementation _implementation;
        float[] _tmpCoords = new float[4];

        /**
         * Translucent black, with alpha 0x80, used to shade the pressed area.
         */
        Paint _asyncSharedPaint = new Paint() {{
            this.setColor(0x80000000);
        }};

        public AsyncThumbnail(Context context, DocumentThumbnailsBrowserBar.DocumentThumbnailsBrowserImplementation impl) {
            super(context);

            _implementation = impl;

            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setFadeDuration(100)
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .build();
            setHierarchy(hierarchy);
        }

        void reuse(ThumbnailsItemData data, File cover, int spreadPages, int uniquePageInSpread) {
            _col = data.col;
            _row = data.row;
            _spreadPages = spreadPages;
            _uniquePageInSpread = uniquePageInSpread;

            setImageURI(Uri.fromFile(cover));
        }

        boolean _hasDown = false;
        /**
         * Turns on the pressed shading only once the tap timeout has passed, so touches that
         * quickly become scrolls get no flash.
         */
        Runnable _goDownRunnable = new Runnable() {
            @Override public void run() {
                _hasDown = true;
                invalidate();
            }
        };
        @Override public boolean onTouchEvent(@NonNull MotionEvent event) {

            boolean handled = false;
            if( event.getAction() == MotionEvent.ACTION_DOWN ) {
                handled = true;

                // For a spread of several pages, the touch point is mapped through
                // _transformMatrix and tested against the image bounds. The page is then chosen by
                // width segment: a width of 300 with two pages and x = 200 gives 200/150 = 1, the
                // right page. A touch outside the image leaves -1.
                if(_spreadPages > 1) {
                    _highlightedSpread = -1;
                    _tmpCoords[0] = event.getX();
                    _tmpCoords[1] = event.getY();
                    _transformMatrix.mapPoints(_tmpCoords, 0, _tmpCoords, 0, 1);
                    getHierarchy().getActualImageBounds(_reusableRectA);

                    int bmpWidth = (int) _reusableRectA.width();
                    if(_tmpCoords[0] > 0 && _tmpCoords[0] < bmpWidth &&
                            _tmpCoords[1] > 0 && _tmpCoords[1] < _reusableRectA.height())
                        _highlightedSpread = (int) (_tmpCoords[0] / ((float)bmpWidth / (float) _spreadPages));
                }

                // A single-page thumbnail keeps _highlightedSpread at its earlier value, which
                // starts at 0, so onDraw shades the whole image for it.
                postDelayed(_goDownRunnable, ViewConfiguration.getTapTimeout());
            }
            else if( event.getAction() == MotionEvent.ACTION_UP ) {
                handled = true;
                _hasDown = false;
                this.removeCallbacks(_goDownRunnable);

                // Each ACTION_UP navigates, with no check for movement. A whole spread uses the
                // touched segment, a split piece uses its own index, and a single page uses col
                // and row only.
                if(_uniquePageInSpread == -1 && _spreadPages > 1)
                    _implementation.goToPageInSpreadInArticle(_col, _row, _highlightedSpread);
                else if(_uniquePageInSpread != -1)
                    _implementation.goToPageInSpreadInArticle(_col, _row, _uniquePageInSpread);
                else
                    _implementation.goToPageInArticle(_col, _row);

                invalidate();
            }
            else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
                handled = true;
                _hasDown = false;
                this.removeCallbacks(_goDownRunnable);
                invalidate();
            }

            // Returns true for down, up and cancel, so this view keeps the gesture. Other actions
            // go to the superclass.
            return handled || super.onTouchEvent(event);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if(_hasDown && _highlightedSpread != -1) {
                getHierarchy().getActualImageBounds(_reusableRectA);
                _transformMatrix.mapRect(_reusableRectB, _reusableRectA);
                if(_spreadPages == 1)
                    canvas.drawRect(_reusableRectB, _asyncSharedPaint);
                else {
                    float width = _reusableRectB.width();
                    // Shades one equal segment: a width of 300, two pages and segment 1 give left
                    // 150 and right 300, both offset by the mapped rectangle's left.
                    float left = (int)(width / _spreadPages * _highlightedSpread) + _reusableRectB.left;
                    float right = (int)(width / _spreadPages * (_highlightedSpread + 1)) + _reusableRectB.left;
                    canvas.drawRect(left, _reusableRectB.top, right, _reusableRectB.bottom, _asyncSharedPaint);
                }
            }
        }

        /**
         * The matrix is rebuilt only when the view's bounds change, not when a new image arrives.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            if(changed) {
                updateMatrix();
            }
        }

        /**
         * Maps the image's actual bounds onto the full view rectangle with CENTER fitting. The
         * result depends on the image bounds known at layout time.
         */
        private void updateMatrix() {
            getHierarchy().getActualImageBounds(_reusableRectA);
            _reusableRectB.set(0, 0, getWidth(), getHeight());
            _transformMatrix.setRectToRect(_reusableRectA, _reusableRectB, Matrix.ScaleToFit.CENTER);
        }
    }

    /**
     * Corners a bookmark badge can take against the drawn image inside a PageView.
     */
    public enum BadgePosition {
        TopLeft,
        TopRight,
        BottomLeft,
        BottomRight
    }
}
