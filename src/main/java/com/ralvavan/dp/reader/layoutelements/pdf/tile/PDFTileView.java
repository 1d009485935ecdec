/*
 * Renders one PDF page as a grid of square bitmap tiles, generated per zoom level with the Foxit
 * SDK in BitmapGenTask and drawn onto the canvas at the current scale. Callers bind a page with
 * setDataSource, which opens the document and sets the source rectangle. They then feed size and
 * scale values through onSizeChanged, initBounds, setOriginalSize, setVisibleRect and
 * setCurrentScale, which onDraw and the tile tasks read. Each zoom level owns a Grid in _map;
 * onDraw calls renderTiles, which draws tiles that have bitmaps and starts a task for each visible
 * tile that lacks one, and a task that produces a bitmap stores it in its tile and requests a
 * redraw. Tiles at the baseline zoom _firstTileZoom pass through a shared memory and disk bitmap
 * cache and act as a low-resolution fallback for the current zoom, while search-hit highlights are
 * drawn over all tiles last.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.engine.Executors;
import com.ralvavan.dp.reader.engine.search.ZaveIndex;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.HighlightStyle;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.events.Event;
import com.ralvavan.events.EventListener;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.cache.OnEntryRemovedListener;
import com.ralvavan.utils.os.IExecutor;
import com.ralvavan.utils.os.SingleThreadExecutor;
import com.ralvavan.utils.os.Task;
import com.foxit.gsdk.pdf.PDFPage;
import com.foxit.gsdk.pdf.Progress;
import com.foxit.gsdk.pdf.RenderContext;
import com.foxit.gsdk.pdf.Renderer;
import com.foxit.gsdk.utils.SizeF;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drawing is keyed on two tile zoom levels: _firstTileZoom, the cached baseline, and
 * _currentTileZoomLevel, matching the current scale. Both are snapped by getSeuilZoomLevel, so
 * repeated computations of the same level give the same Float key in _map.
 */
@SuppressLint("NewApi")
public class PDFTileView extends AbsTileView implements AnimationMultiple.AnimationMultipleListener, OnEntryRemovedListener {
    // -------------
    // Constantes
    // -------------

    private final static String LOG_TAG = "PDFTileView";
    /**
     * Log flag
     */
    public static final boolean ENABLE_DEBUG = false;

    /**
     * Re-use bitmap
     */
    public static final boolean ENABLE_REUSE_BITMAP = false;

    /**
     * Remove is already processed tiles
     */
    public static final boolean ENABLE_REMOVE_TASK = false;

    /**
     * Enable recycling of tiles.
     */
    public static final boolean ENABLE_RECYCLE = false;

    /**
     * Enable preloading tiles the first time.
     */
    public static final boolean ENABLE_PRELOADING = true;

    /**
     * Size displayed on screen in pixel
     */
    public static int TILE_DISPLAY_SIZE = 0;

    /**
     * Tile size to render in pixel
     */
    public static int IMG_GENERATION_SIZE = 0;

    /**
     * Used as the delay of internalInvalidate in only-when-scaled mode and as the duration, in
     * milliseconds, of the fade-in animation.
     */
    private static final long INVALIDATE_DELAY = 300l;

    /**
     * _listener receives onTilesLoaded and _listenerLEPdf receives onAllTilesLoaded, each through
     * performTilesLoaded or performAllTilesLoaded.
     */
    public interface TileViewLoadListener {
        /**
         * Called on load of a tile
         *
         * @param view the tileview which have loaded this tile
         */
        public void onTilesLoaded(final AbsTileView view);

        /**
         * Called on load of all the tiles appearing in Canvas
         *
         * @param view the tileview which have loaded all tiles
         */
        public void onAllTilesLoaded(final AbsTileView view);
    }

    /**
     * Per-tile action run by processTiles over every grid slot, including slots still null, so
     * each implementation must accept a null tile.
     */
    public interface ProcessTile {
        public void run(BitmapTile tile);
    }

    /**
     * Shared by all instances; each view takes the next value as its _id when constructed.
     */
    protected static AtomicInteger idGenerator = new AtomicInteger();

    private static ConcurrentLinkedQueue<Bitmap> _reusedBitmapPool = new ConcurrentLinkedQueue<>();

    // Manager d'execution pour les taches associée à la gestion des cache disque
    public static IExecutor _asyncDiskCacheExecutor = new SingleThreadExecutor();

    /**
     * Handler that resumeTileWithoutDelay posts onResumeTiling to.
     */
    protected Handler _safeHandler = SafeHandler.getInstance().createHandler();

    /**
     * Path to source file
     */
    private String _path;

    /**
     * Page index
     */
    private int _pageIndex;

    /**
     * Prefix of every tile cache key built by BitmapTile.getId, taken from the page description in
     * setDataSource.
     */
    private String _uniqueId;

    /**
     * Background of the tile(s)
     */
    private int _tileBackgroundColor = 0;
    private final Paint _tileBackgroundPaint = new Paint();
    private final Paint _bitmapDisplay = new Paint();
    private float _originalViewWidth = 0;
    private float _originalViewHeight = 0;

    /**
     * _currentScale times _contentScale converts source-page units to on-screen units; renderTiles
     * divides that product by a tile zoom to size tiles on screen.
     */
    private float _currentScale = 1;
    private float _fitScale;
    /**
     * Tile zoom matching the displayed fit scale; while it is zero onDraw draws nothing.
     */
    private float _currentTileZoomLevel;
    /**
     * Baseline tile zoom: its tiles go through the bitmap cache, are kept by freeMemory and are
     * drawn as a low-resolution fallback.
     */
    private float _firstTileZoom = 0;
    /**
     * Ratio of the original view width to the source rectangle width, set in setOriginalSize; zero
     * until then.
     */
    private float _contentScale = 0;
    private float _firstScale = 0;

    /**
     * Overall scale passed to setCurrentScale; computeScale divides by it, and in only-when-scaled
     * mode onDraw skips tiles while it is below 1.2.
     */
    private float _totalScale;

    /**
     * listening to any tile being loaded
     */
    private TileViewLoadListener _listener;
    /***
     * listening to all the tiles being loaded,  mostly of interest for LEPdf
     *
     */
    private TileViewLoadListener _listenerLEPdf;

    /**
     * PDF informations
     */
    private LEPDFDescription _lePDFDescription;
    /**
     * Rectangle inside PDF page
     */
    private final RectF _srcRect = new RectF();

    /**
     * Size of PDF page
     */
    private Constants.Size _pageSize;
    
    /**
     * Lowest tile zoom onDraw may use; starts at _firstTileZoom and is raised to the current level
     * once all its tiles have been drawn.
     */
    private float _startZoom;

    AtomicBoolean _initialized = new AtomicBoolean(false);

    int priority = com.ralvavan.dp.reader.layoutelements.image.tile.Tile.HIGH_PRIORITY;

    /**
     * Handler resetting the scaling flag once scaling stops.
     */
    private final Handler _handler = SafeHandler.getInstance().createHandler();

    /**
     * False while a preload rectangle is set or loading is paused; renderTiles then draws what
     * exists but starts no new tasks.
     */
    boolean _isTileLoadingEnable = true;
    /**
     * Tile grids keyed by tile zoom; getGrid creates a grid on first request.
     */
    protected HashMap<Float, Grid> _map = new HashMap<Float, Grid>();
    protected int _id = idGenerator.incrementAndGet();
    protected float _firstZoom = -1;
    /**
     * Mode in which tiles are only rendered once the view is scaled up; it also delays
     * invalidations and enables computeScale.
     */
    protected boolean _onlyWhenScaled = false;
    /**
     * Fades the view from transparent to opaque over INVALIDATE_DELAY ms; started only when the
     * sentinel tile reports while the view alpha is zero.
     */
    protected AnimationMultiple _alphaAnim = new AnimationMultiple(0.0f, 1.0f, (int) INVALIDATE_DELAY);

    /**
     * Result of the last renderTiles pass at the current zoom; lets onDraw drop the baseline pass
     * once everything is on screen.
     */
    protected boolean allDrawn = false;

    protected boolean _invalidateNeeded = false;
    /**
     * Destination rectangle shared by drawTile and BitmapGenTask.postExecute; both overwrite it,
     * so its value only holds between being set and being used.
     */
    protected Rect _target = new Rect();
    /**
     * Width-fit zoom the baseline is derived from; getSeuilZoomLevel divides by it, so initBounds
     * or computeScale must set it before any tile zoom is computed.
     */
    private Float _firstFitScale = null;

    /**
     * Orders tiles for eviction: earliest drawn first, never drawn (a _lastRender of zero) last.
     * Example: 1000 against 4000 gives a negative result, so the tile drawn at 1000 is polled
     * first.
     */
    static final Comparator<BitmapTile> OLDEST_RENDERING = new Comparator<PDFTileView.BitmapTile>() {
        @Override
        public int compare(BitmapTile lhs, BitmapTile rhs) {
            // Tiles never rendered come last
            if (lhs._lastRender == 0 && rhs._lastRender != 0) {
                return Integer.MAX_VALUE;
            } else if (lhs._lastRender != 0 && rhs._lastRender == 0) {
                return Integer.MIN_VALUE;
            } else {
                return (int) Math.min(lhs._lastRender - rhs._lastRender, Integer.MAX_VALUE);
            }
        }
    };

    /**
     * Upper bound on tile zoom as a multiple of the fit scale, set by setMaxTilingZoom.
     */
    private float _maxTilingZoom = Float.MAX_VALUE;
    /**
     * Cap applied at the end of getSeuilZoomLevel, derived from _maxTilingZoom times
     * _firstFitScale.
     */
    private float _maxTilingSeuil = Float.MAX_VALUE;

    protected Rect _destPreviewRect = new Rect();

    // -----------------------------
    // Highlight
    // -----------------------------
    private AnimationMultiple animHighlight = new AnimationMultiple();
    /**
     * Fired by performRefreshed after each highlight update, for listeners added with onRefreshed.
     */
    private final Event<Void> _refreshedEvent = new Event<>();
    private HighlightStyle _highlight;
    private List<RectF> _highlights;
    private Paint _highlightPaint = new Paint();
    private RectF _highlightRect = new RectF();
    /**
     * Current value of the highlight pulse animation, between 1 and 5, used as an outset in
     * drawHighlights.
     */
    private float zoom = 1;

    // --------------------------
    // Recycling
    // --------------------------
    private final Map<String, BitmapTile> _recyclableTiles = new HashMap<>();

    /**
     * One tile of a grid: its position, the zoom it was made for, its bitmap and the task
     * generating it. A tile is drawn as loaded only while _isLoaded is true and _bmp is neither
     * null nor recycled.
     */
    class BitmapTile {
        protected boolean _isLoaded;
        protected boolean _forceRenderOutsideVisible = false;
        protected BitmapGenTask _genBmp;
        protected Bitmap _bmp;
        protected float _zoom;
        /**
         * Column index i and row index j; grids are indexed [j][i].
         */
        protected int i, j;
        protected RectF _targetRect;
        protected boolean _loadingCanceled;
        protected boolean _lastTile;
        protected float _currentZoom;
        /**
         * Time of the last drawTile call for this tile, in milliseconds; zero means never drawn.
         */
        protected long _lastRender;

        protected String _strId;

        /**
         * Cache key built once and then reused: unique id, an underscore, then zoom + 100·i +
         * 10000·j with dots turned into underscores. Example: zoom 1.5, i 2, j 1 gives 10201.5, so
         * the key ends in _10201_5.
         */
        public String getId() {
            if (_strId == null) {
                final StringBuilder idBuilder = new StringBuilder();
                idBuilder.append(_uniqueId).append("_").append(_zoom + (i * 100) + (j * 10000));
                _strId = idBuilder.toString().replace(".", "_");
            }
            return _strId;
        }

        /**
         * Synchronized like isLoadingCanceled, so the flag is set and read under the tile's
         * monitor.
         */
        synchronized void cancelLoading() {
            _loadingCanceled = true;
        }

        synchronized boolean isLoadingCanceled() {
            return _loadingCanceled;
        }
    }

    /**
     * All tiles of one zoom level, plus the source size scaled by that zoom, which fixes the
     * number of rows and columns.
     */
    class Grid {
        protected BitmapTile[][] _tilesGrid;
        protected float _zoom;
        protected float _scaledWidth, _scaledHeight;
    }

    private final Rect _visibleRect;

    private boolean _fastRender;

    /**
     * Sentinel tile that is never rendered: its task returns null at once, and the null-result
     * path in postExecute then calls performTilesLoaded and may start the fade-in.
     */
    private final BitmapTile _lastTile;

    Runnable _invalidateRunnable = new Runnable() {

        @Override
        public void run() {
            invalidate();
        }
    };

    /**
     * Re-enables tile loading after a preload or pause and asks for a redraw, so missing tiles get
     * tasks.
     */
    Runnable onResumeTiling = new Runnable() {
        @Override
        public void run() {
            _isTileLoadingEnable = true;
            internalInvalidate();
        };
    };

    /**
     * Cancels any pending task and, above the baseline zoom, recycles the bitmap and drops it from
     * the cache; baseline bitmaps stay, so the page can still be drawn at low resolution.
     */
    ProcessTile freeMemory = new ProcessTile() {
        @Override
        public void run(BitmapTile tile) {
            if (tile != null) {
                if (tile._genBmp != null) {
                    tile._genBmp.cancel();
                    tile._genBmp = null;
                }

                if (tile._bmp != null) {
                    // don't remove first tile zoom
                    if (tile._zoom > _firstTileZoom) {
                        tile._isLoaded = false;
                        BitmapCache.getInstance(getContext()).remove(tile.getId());
                        tile._bmp.recycle();
                        tile._bmp = null;
                    }
                }
            }
        }
    };

    /**
     * Counterpart of freeMemory: touches only baseline tiles, dropping their bitmap reference and
     * cache entry without recycling the bitmap.
     */
    ProcessTile unloadTiles = new ProcessTile() {
        @Override
        public void run(BitmapTile tile) {
            if (tile != null) {
                if (tile != null && tile._bmp != null && !tile._bmp.isRecycled()) {
                    if (tile._zoom == _firstTileZoom) {
                        if (tile._bmp != null) {
                            tile._isLoaded = false;
                            tile._bmp = null;
                        }
                        BitmapCache.getInstance(getContext()).remove(tile.getId());
                    }
                }
            }
        }
    };

    /**
     * Cancels and forgets a tile's task but leaves its bitmap and load state alone.
     */
    ProcessTile cancelTileLoading = new ProcessTile() {
        @Override
        public void run(BitmapTile tile) {
            if (tile != null && tile._genBmp != null) {
                tile._genBmp.cancel();
                tile._genBmp = null;
            }
        }
    };

    /**
     * Adds each live bitmap's allocation size to _memorySize; computeMemorySize resets the total
     * before running it.
     */
    ProcessTile computeSize = new ProcessTile() {
        @Override
        public void run(BitmapTile tile) {

            if (tile != null && tile._bmp != null && !tile._bmp.isRecycled()) {
                _memorySize += BitmapUtils.getAllocationByteCount(tile._bmp);
            }
        }
    };

    /**
     * Clears the scaling flag and redraws; setCurrentScale reposts it, so it runs only 500 ms
     * after the last scale change.
     */
    Runnable _scaleHappenedRunnable = new Runnable() {
        @Override
        public void run() {
            _scaleHappened = false;
            invalidate();
        }
    };

    /**
     * Sets up paints, the sentinel tile and the highlight pulse. The tile size statics are shared
     * by all instances and filled once, by the first view constructed.
     */
    public PDFTileView(Context context) {
        super(context);

        // Both statics take the same converted 256 dp value, so tiles are generated at the size
        // they are displayed at.
        if (TILE_DISPLAY_SIZE == 0) {
            TILE_DISPLAY_SIZE = Pixels.convertDipsToPixels(256);
            IMG_GENERATION_SIZE = TILE_DISPLAY_SIZE;
        }

        _alphaAnim.addAnimationMultipleListener(this);

        _tileBackgroundPaint.setColor(_tileBackgroundColor);

        _bitmapDisplay.setAntiAlias(true);
        _bitmapDisplay.setDither(true);
        _bitmapDisplay.setFilterBitmap(true);

        _tileLoading = new ArrayList<>();
        _visibleRect = new Rect();
        _fastRender = false;

        // ad a fake tile to indicate that tiles loading have terminated
        _lastTile = new BitmapTile();
        _lastTile._lastTile = true;

        // Auto-reversed pulse whose values are copied to zoom, each followed by a redraw, so
        // highlights grow and shrink.
        animHighlight.setAutoReversed(true);
        animHighlight.addAnimationMultipleListener(new AnimationMultiple.AnimationMultipleListener() {
            @Override
            public void onAnimationMultipleStopped(Object sender) {

            }

            @Override
            public void onAnimationMultipleStarted(Object sender) {
            }

            @Override
            public void onAnimationMultipleEnded(Object sender) {

            }

            @Override
            public void onAnimationMultipleChanged(Object sender, float[] values) {
                zoom = values[0];
                postInvalidate();
            }
        });
    }

    /**
     * In only-when-scaled mode the redraw is posted with a 300 ms delay; otherwise it is posted at
     * once.
     */
    private void internalInvalidate() {
        if (_onlyWhenScaled) {
            postInvalidateDelayed(INVALIDATE_DELAY);
        } else {
            postInvalidate();
        }
    }

    /**
     * True when the cache holds no bitmap for the tile at column 0, row 0, zoom 1; always false on
     * Ice Cream Sandwich and older.
     */
    private boolean isAlphaNeeded() {
        boolean alphaNeeded = false;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            BitmapTile t = new BitmapTile();
            t.i = 0;
            t.j = 0;
            t._zoom = 1;
            Bitmap bm = BitmapCache.getInstance(getContext()).get(t.getId(), this);
            if (bm == null) {
                alphaNeeded = true;
            } else {
                alphaNeeded = false;
            }
        }

        return alphaNeeded;
    }

    /**
     * Returns the description's source rectangle in page units, or null when it is missing or
     * empty.
     */
    private RectF computeRect() {
        RectF rect = null;
        if (_lePDFDescription.getSrcRect() != null && !_lePDFDescription.getSrcRect().isEmpty()) {
            rect = Constants.convertToAndroidRect(_lePDFDescription.getSrcRect());
        }

        // A rectangle with left ≤ 1 and right ≤ 1.1 is taken as fractions of the page and scaled
        // by the page size. Example: 0, 0, 0.5, 1 on a 600 × 800 page becomes 0, 0, 300, 800. With
        // no page size known it stays fractional.
        if (rect != null && rect.left <= 1 && rect.right <= 1.1) {
            Constants.Size pageSize = getPdfPageSize();
            if (pageSize != null) {
                rect.left *= pageSize.width;
                rect.top *= pageSize.height;
                rect.right *= pageSize.width;
                rect.bottom *= pageSize.height;
            }
        }
        return rect;
    }

    /**
     * Binds the view to a page: closes any open document, reads path, page index and highlight
     * style, opens and parses the page, then sets the source rectangle and scale values and
     * redraws.
     */
    @Override
    public void setDataSource(final LEPDFDescription desc) {
        // Cancel all current loadings
        if (_holder != null) {
            closePDF();
        }

        _lePDFDescription = desc;

        _uniqueId = desc.getUniqueID();
        
        _path = desc.getFileSource().getAbsoluteFilePath();

        _pageIndex = desc.getPageIndex();

        _highlight = _lePDFDescription.getParentPage().getReaderSettings().getSearchSettings().getHighlightStyle();

        // When the file is missing the method ends here, so no page is opened and the source
        // rectangle and scales keep their previous values.
        File f = new File(_path);
        if (!f.exists())
            return;

        // A failure here is only printed; _page and _pageSize may then be left unset, and the
        // steps below still run.
        try {
            _holder = FoxitUtils.createDocumentFromPath(_path);
            _page = FoxitUtils.getParsedPage(_holder, _pageIndex, false);

            final SizeF pageSize = _page.getSize();
            _pageSize = new Constants.Size(pageSize.getWidth(), pageSize.getHeight());

        } catch (Exception e) { 
            e.printStackTrace();
        }

        // Set page information
        final RectF rSrc = computeRect();
        // Without a usable source rectangle _srcRect keeps its previous value; while it is empty
        // renderTiles and onSizeChanged tile nothing.
        if (rSrc != null) {
            if (rSrc != null) {
                _srcRect.set(rSrc);
            }
        }
        
        // Must follow the _srcRect update, because computeScale does nothing while that rectangle
        // is empty.
        computeScale();

        internalInvalidate();

        // update highlight text animator
        if (!TextUtils.isEmpty(ZaveIndex.getSearchedText())) {
            // Re-runs the current search so its hits are highlighted on the new page.
            highlightText(ZaveIndex.getSearchedText());
        }
    }

    /**
     * Compute Scale of foxit lib
     */
    private void computeScale() {

        // Only in only-when-scaled mode: the view width divided by the total scale gives the
        // unscaled width. Example: width 1200, total scale 2 and source width 600 give
        // _firstFitScale 1.0.
        if (!_srcRect.isEmpty() && _onlyWhenScaled) {
            // Compute firstFitScale value
            _firstFitScale = ((getWidth() / _totalScale) / _srcRect.width());

            // Computed before _firstTileZoom so the baseline and current levels are capped by it;
            // this call itself is capped by the previous value, Float.MAX_VALUE at first.
            _maxTilingSeuil = getSeuilZoomLevel(_maxTilingZoom * _firstFitScale);
            _firstTileZoom = getSeuilZoomLevel(_firstFitScale);
            _fitScale = getWidth() / _srcRect.width();
            _currentTileZoomLevel = getSeuilZoomLevel(_fitScale);

            // Resets the lowest zoom onDraw may use to the new baseline.
            _startZoom = _firstTileZoom;
        }
    }

    @Override
    public void setTileBackroundColor(int color) {
        this._tileBackgroundColor = color;
        _tileBackgroundPaint.setColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    /**
     * Recomputes the fit scale from the new width; the preview rectangle and current zoom change
     * only once a source rectangle exists.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (!_srcRect.isEmpty()) {
            _fitScale = getWidth() / _srcRect.width();
            
            this._destPreviewRect.set(0, 0, w, h);

            _currentTileZoomLevel = getSeuilZoomLevel(_fitScale);

        }

        // Also called when the source rectangle is empty, in which case it changes nothing.
        computeScale();

    }

    /**
     * Get current visible rect
     *
     * @return
     */
    public Rect getVisibleRect() {
        return _visibleRect;
    }

    /**
     * Copies the rectangle, so later changes to the caller's instance have no effect, then redraws
     * so tiles that became visible get loaded.
     */
    @Override
    public void setVisibleRect(final Rect visibleRect) {
        _visibleRect.set(visibleRect);
        postInvalidate();
    }

    /**
     * Picks a drawing strategy from the mode flags, then draws highlights over everything.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing to draw until a tile zoom has been computed.
        if (_currentTileZoomLevel == 0)
            return;
        
        // Clamps the level so drawing never goes below _startZoom.
        if (_currentTileZoomLevel < _startZoom) {
            _currentTileZoomLevel = _startZoom;
        }

        // Only-when-scaled mode near the unscaled size: no tiles are drawn, listeners are just
        // told loading finished.
        if (_onlyWhenScaled && _totalScale < 1.2) {
            performTilesLoaded();
        } else {
            if (!_isTileLoadingEnable) {
                // Paused: loadTile is false, so existing tiles are drawn while no task starts and
                // none is cancelled.
                renderTiles(canvas, TILE_DISPLAY_SIZE, _currentTileZoomLevel, _forceRenderOutsideVisible, false, true);
            } else if (_onlyWhenScaled) {
                // Tasks start only once the scale has been still for 500 ms; during a scale
                // gesture the existing tiles are just drawn.
                allDrawn = renderTiles(canvas, TILE_DISPLAY_SIZE, _currentTileZoomLevel, _forceRenderOutsideVisible, (!_scaleHappened), true);
            } else if (_fastRender) {
                // Fast render: baseline first as a backdrop, then the current level over it when
                // it differs from _startZoom or when the backdrop is incomplete.
                allDrawn = renderTiles(canvas, TILE_DISPLAY_SIZE, _firstTileZoom, _forceRenderOutsideVisible, true, true);
                // then render tiles at the required zoom level
                if (_currentTileZoomLevel != _startZoom || !allDrawn) {
                    allDrawn = renderTiles(canvas, TILE_DISPLAY_SIZE, _currentTileZoomLevel, _forceRenderOutsideVisible, true, false);
                }
            } else {
                // First pass: baseline, then the current level over it; once complete a further
                // redraw is posted so the branch below takes over.
                if (!allDrawn) {
                    renderTiles(canvas, TILE_DISPLAY_SIZE, _firstTileZoom, _forceRenderOutsideVisible, true, true);

                    allDrawn = renderTiles(canvas, TILE_DISPLAY_SIZE, _currentTileZoomLevel, _forceRenderOutsideVisible, true, false);

                    if (allDrawn) {
                        postInvalidate();
                    }
                } else {

                    // Later passes draw the current level alone; once complete it becomes the new
                    // _startZoom, otherwise the baseline is drawn after it.
                    allDrawn = renderTiles(canvas, TILE_DISPLAY_SIZE, _currentTileZoomLevel, _forceRenderOutsideVisible, true, true);

                    if (allDrawn) {
                        // Inialize again value
                        _startZoom = _currentTileZoomLevel;
                    } else {
                        renderTiles(canvas, TILE_DISPLAY_SIZE, _firstTileZoom, _forceRenderOutsideVisible, true, true);
                    }
                }
            }

            // Runs on every frame that ends complete, not just the first, so the listener can be
            // called many times.
            if (allDrawn) {
                performTilesLoaded();
            }
        }

        // Highlights come last so they sit above all tile layers.
        if (_highlights != null) {
            drawHighlights(canvas, _highlight, zoom);
        }
    }

    /**
     * Creates the Grid for a zoom on first request; its tile array is then filled in by
     * getTilesArray.
     */
    private Grid getGrid(float tileZoom) {
        Grid grid = _map.get(tileZoom);
        if (grid == null) {
            grid = new Grid();
            _map.put(tileZoom, grid);
        }

        return grid;
    }

    /**
     * Get Tiles Array
     *
     * @param tileSize
     * @param tileZoom
     * @return
     */
    private BitmapTile[][] getTilesArray(int tileSize, float tileZoom) {
        // The array is built once per zoom; later calls return the same array.
        Grid grid = getGrid(tileZoom);
        final BitmapTile[][] bmpTilesArray = getGrid(tileZoom)._tilesGrid;

        if (bmpTilesArray == null) {

            // Initialize values
            grid._scaledWidth = _srcRect.width() * tileZoom;
            grid._scaledHeight = _srcRect.height() * tileZoom;

            // Example: source width 600 at tile zoom 1.5 gives 900; with 256 px tiles that is
            // ceil(3.52) = 4 columns, the last one partial.
            int nOfTilesHorizontal = (int) Math.ceil(grid._scaledWidth / ((float) tileSize * 1.0f));
            int nOfTilesVertical = (int) Math.ceil(grid._scaledHeight / ((float) tileSize * 1.0f));

            // Rows first: the array is [vertical][horizontal], so it is read as [j][i].
            BitmapTile[][] arrayRet = (BitmapTile[][]) Array.newInstance(BitmapTile.class, new int[]{nOfTilesVertical, nOfTilesHorizontal});

            grid._tilesGrid = arrayRet;
            return arrayRet;
        } else {
            return bmpTilesArray;
        }
    }

    /**
     * Creates a missing tile and fixes its rectangle and zoom the first time; a baseline tile
     * without a bitmap is looked up in the memory cache on every call.
     */
    private BitmapTile initTile(Grid grid, BitmapTile tile, int i, int j, int tileSize, float tileZoom) {
        if (tile == null) {
            tile = new BitmapTile();
            tile.i = i;
            tile.j = j;
        }

        // The rectangle is in tile-zoom pixels. Example continuing the 900 px width: column 3
        // starts at 768 and is min(256, |900 − 768 − 0.75|) = 131.25 wide.
        if (tile._targetRect == null) {
            tile._targetRect = new RectF();
            tile._targetRect.left = i * tileSize;
            tile._targetRect.top = j * tileSize;
            tile._targetRect.right = tile._targetRect.left
                    + Math.min(tileSize, Math.abs(grid._scaledWidth - (i * tileSize) - (0.5f * tileZoom)));
            tile._targetRect.bottom = tile._targetRect.top
                    + Math.min(tileSize, Math.abs(grid._scaledHeight - (j * tileSize) - (0.5f * tileZoom)));
            tile._zoom = tileZoom;
        }

        // Only baseline tiles are cached, so only they are restored from the cache here.
        if (tile._bmp == null && tile._zoom == _firstTileZoom) {
            tile._bmp = BitmapCache.getInstance(getContext()).get(tile.getId(), this);
            if (tile._bmp != null && !tile._bmp.isRecycled()) {
                tile._isLoaded = true;
            }
        }

        return tile;
    }

    private Constants.Rect _preloadRect;
    /**
     * Starts tasks for the tiles under the given rectangle at the current zoom, forced to render
     * even outside the visible area; a null rectangle ends the preload.
     */
    @Override
    public void preloadRect(float scale, Constants.Rect preloadRect) {
        _preloadRect = preloadRect;

        // Regular loading stays off while a preload rectangle is set; onResumeTiling or a null
        // rectangle turns it back on.
        _isTileLoadingEnable = (_preloadRect == null);
        
        if(_preloadRect != null) {
            try {
                // Same on-screen tile size as in renderTiles, so the rectangle is read in the
                // visible rectangle's units.
                float zoom = (_currentScale * _contentScale) / _currentTileZoomLevel;
                float scaledTile = TILE_DISPLAY_SIZE * zoom;

                Grid grid = getGrid(_currentTileZoomLevel);
                final BitmapTile[][] tiles = getTilesArray(TILE_DISPLAY_SIZE, _currentTileZoomLevel);

                // Start indices truncate; end indices are exclusive. Example: x 300 and width 400
                // with 204.8 tiles give start 1 and end 4, so columns 1 to 3.
                int preloadStartH = (int) (preloadRect.origin.x / scaledTile);
                int preloadStartV = (int) (preloadRect.origin.y / scaledTile);
                int preloadEndH = (int) (((preloadRect.origin.x + preloadRect.size.width) / scaledTile)
                        + (1));
                int preloadEndV = (int) ((preloadRect.origin.y + preloadRect.size.height)
                        / scaledTile + 1);
                
                Log.e("deubg", " >> Position " + preloadStartH +" " + preloadEndH + " / " + preloadStartV+ " " + preloadEndV);
    
                // Every grid cell is visited; only those inside the index range are initialised
                // and queued.
                for (int j = 0; j < tiles.length; j++) {
                    for (int i = 0; i < tiles[j].length; i++) {
                        if(i >= preloadStartH && i < preloadEndH && j >= preloadStartV && j < preloadEndV) {
                            BitmapTile tile = tiles[j][i] = initTile(grid, tiles[j][i], i, j, TILE_DISPLAY_SIZE, _currentTileZoomLevel);
        
                            if (!tile._isLoaded || (tile._bmp == null || tile._bmp.isRecycled())) {
                                // check if the bitmap is not being loaded
                                if (tile._genBmp == null) {
                                    Log.e("deubg", " >> Tile " + i + "x" + j);
                                    // Forced so BitmapGenTask renders the tile even when it does
                                    // not intersect the visible rectangle.
                                    tile._forceRenderOutsideVisible = true;
                                    tile._genBmp = new BitmapGenTask(tile);
                                    tile._genBmp.execute();
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
    }


    /**
     * Clean up recycled tiles
     * @param maxRecyclableTiles
     */
    private void recycleTiles(int maxRecyclableTiles) {
        // Evicts the least recently drawn tiles until at most maxRecyclableTiles remain; drawTile
        // takes a tile off this map whenever it is drawn.
        if (_recyclableTiles.size() > maxRecyclableTiles && !_recyclableTiles.isEmpty()) {
            // Heap over a snapshot of the map, polled oldest first by OLDEST_RENDERING.
            Queue<BitmapTile> queue = new PriorityQueue<>(_recyclableTiles.size(), OLDEST_RENDERING);
            queue.addAll(_recyclableTiles.values());

            while (_recyclableTiles.size() > maxRecyclableTiles && !queue.isEmpty()) {
                BitmapTile tile = queue.poll();
                if (tile._genBmp != null) {
                    tile._genBmp.cancel();
                    tile._genBmp = null;
                }
                // The bitmap is not recycled here, only dropped from the tile and the cache.
                tile._bmp = null;
                BitmapCache.getInstance(getContext()).remove(tile.getId());
                _recyclableTiles.remove(tile.getId());
                tile._isLoaded = false;
            }
        }
    }

    /**
     * Render tiles
     *
     * @param canvas
     * @param tileSize
     * @param tileZoom
     * @return
     */
    private boolean renderTiles(Canvas canvas, int tileSize, float tileZoom, boolean forceRenderOutsideVisible,
                                boolean loadTile, boolean draw) {
        // Walks the whole grid for tileZoom: tiles outside the visible range lose their running
        // task and bitmap, visible tiles are drawn or queued. Returns true when every visible tile
        // was drawn from a loaded bitmap and reports to the listeners. A null canvas with draw
        // false only queues loading.
        boolean allTilesLoaded = false;

        // optim : si renderOnly when scaled and tileZoom == firstTileZoom, skip
        if (_onlyWhenScaled && tileZoom == _firstTileZoom) {
            // In only-when-scaled mode the baseline is never tiled and counts as complete at once.
            allTilesLoaded = true;
        } else {

            if (!_srcRect.isEmpty()) {

                Grid grid = getGrid(tileZoom);
                final BitmapTile[][] bmpTilesArray = getTilesArray(tileSize, tileZoom);

                // Compute the rectangle in the main bitmap
                // tileZoom = uiWidth / progressiveWith * contentScale * scale
                // progressiveZoom = progressiveWidth / srcWidth
                // tileZoom = uiWidth / srcWidth * contentScale * scale
                //
                // => contentScale * scale = tileZoom * srcWidth / uiWidth
                float zoom = (_currentScale * _contentScale) / tileZoom;
                // Example: current scale 1 and content scale 1.2 at tile zoom 1.5 give zoom 0.8,
                // so a 256 px tile covers 204.8 on-screen units.
                float scaledTile = tileSize * zoom;

                // Get visible tiles
                int startH = (int) (_visibleRect.left / scaledTile);
                // Visible column and row ranges, ends exclusive. Example: visible left 0 and right
                // 500 with 204.8 tiles give startH 0 and endH 3, so columns 0 to 2.
                int startV = (int) (_visibleRect.top / scaledTile);
                int endH = (int) ((_visibleRect.right / scaledTile) + 1.0f);
                int endV = (int) ((_visibleRect.bottom / scaledTile) + 1.0f);

                int totalTiles = 0, loadedTiles = 0;

                boolean isPreviousTilesRemoved = false;

                for (int j = 0; j < bmpTilesArray.length; ++j) {
                    for (int i = 0; i < bmpTilesArray[j].length; ++i) {
                        // The initialised tile is written back so the grid keeps it for later
                        // frames.
                        BitmapTile tile = bmpTilesArray[j][i] = initTile(grid, bmpTilesArray[j][i], i, j, tileSize, tileZoom);  

                        // Check if all tiles are loaded
                        if (!forceRenderOutsideVisible && (i < startH || i >= endH || j < startV || j >= endV)) {
                            // Detect if download task is still in progress...
                            if (tile != null && tile._genBmp != null && loadTile) {
                                // Off-screen tile with a running task: the task is cancelled and
                                // the bitmap dropped, recycled only above the baseline; off-screen
                                // tiles without a task keep their bitmap.
                                tile._genBmp.cancel();
                                tile._genBmp = null;
                                tile._isLoaded = false;
                                if (tile._bmp != null) {
                                    // don't remove first tile zoom
                                    if (tileZoom > _firstTileZoom) {
                                        tile._bmp.recycle();
                                    }
                                }
                                tile._bmp = null;
                            }
                        } else {

                            // Visible but not marked loaded: a live bitmap is drawn but not
                            // counted as loaded; otherwise a task starts if none is running and
                            // loading is enabled.
                            if (loadTile && (tile == null || !tile._isLoaded)) {

                                if (tile._bmp != null && !tile._bmp.isRecycled()) {
                                    if (draw) {
                                        drawTile(canvas, tile, scaledTile);
                                    }
                                } else if (tile._genBmp == null && _isTileLoadingEnable) {

                                    // Carries the force flag into the task, which otherwise skips
                                    // tiles outside the visible rectangle.
                                    tile._forceRenderOutsideVisible = forceRenderOutsideVisible;

                                    // the bitmap is not being loaded yet
                                    tile._genBmp = new BitmapGenTask(tile);
                                    tile._genBmp.execute();
                                }
                            } else if (tile != null && tile._isLoaded) {
                                // WORKAROUND: tile loaded from cache no longer available. load again from cache or generate
                                if (tile._bmp != null && tile._bmp.isRecycled()) {
                                    // A loaded tile whose bitmap has been recycled by other code
                                    // is reset and regenerated.
                                    tile._isLoaded = false;
                                    tile._bmp = null;
                                    // launch new tasks to refresh the tile
                                    if (_isTileLoadingEnable && loadTile) {
                                        tile._forceRenderOutsideVisible = forceRenderOutsideVisible;
                                        tile._genBmp = null;
                                        tile._genBmp = new BitmapGenTask(tile);
                                        Log.d(LOG_TAG, "Zoom: " + tile._zoom + " row: " + tile.j + " col: " + tile.i);
                                        tile._genBmp.execute();
                                    }
                                } else {
                                    if (draw) {
                                        drawTile(canvas, tile, scaledTile);
                                    }
                                    loadedTiles++;
                                }
                            }
                            // Every visible tile counts toward the total, loaded or not;
                            // off-screen tiles never do.
                            totalTiles++;
                        }

                    }
                }

                // With no visible tiles both counts are zero, so this is true and the last branch
                // below calls performTilesLoaded.
                allTilesLoaded = loadedTiles == totalTiles;

                if (!allTilesLoaded) {
                    // Quand aucune tuiles n'à chargé, on load quand même la "FirstZoom" pour eviter des flashs onTilesLoaded...
                    if (tileZoom == _firstTileZoom && !_lastTile._isLoaded) {
                        // The sentinel task returns null at once and its postExecute calls
                        // performTilesLoaded, so listeners hear from each incomplete baseline
                        // pass.
                        BitmapGenTask gen = new BitmapGenTask(_lastTile);
                        gen.execute();
                    }
                } else if (allTilesLoaded && loadedTiles != 0) {
                    // Complete with at least one tile: only the LEPdf listener gets
                    // onAllTilesLoaded.
                    performAllTilesLoaded();
                } else {
                    performTilesLoaded();
                }
            }
        }
        return allTilesLoaded;
    }

    /**
     * Draws a tile's bitmap scaled into its on-screen square, over the tile background when one is
     * set, and stamps the tile as just rendered.
     */
    private void drawTile(Canvas canvas, BitmapTile tile, float scaledTile) {

        if (canvas != null) {

            _target.left = (int) (tile.i * scaledTile);
            _target.top = (int) (tile.j * scaledTile);

            // Width and height are clipped to the space left in the view. Example: view width 500
            // and column 2 at 409 with 204.8 tiles give min(204.8, 91) = 91.
            final double w = Math.min(scaledTile, Math.abs(getWidth() - _target.left));
            final double h = Math.min(scaledTile, Math.abs(getHeight() - _target.top));
            _target.right = (int) (tile.i * scaledTile + w);
            _target.bottom = (int) (tile.j * scaledTile + h);

            // The default colour of zero means no background fill.
            if (_tileBackgroundColor != 0) {
                canvas.drawRect(_target, _tileBackgroundPaint);
            }

            if (tile._bmp != null && !tile._bmp.isRecycled()) {
                // The paint is shared, so every draw sets all three flags: off for fast render, on
                // otherwise.
                if (!_fastRender) {
                    _bitmapDisplay.setAntiAlias(true);
                    _bitmapDisplay.setDither(true);
                    _bitmapDisplay.setFilterBitmap(true);
                } else {
                    _bitmapDisplay.setAntiAlias(false);
                    _bitmapDisplay.setDither(false);
                    _bitmapDisplay.setFilterBitmap(false);
                }

                canvas.drawBitmap(tile._bmp, null, _target, _bitmapDisplay);

            }

	        // Marks the tile as recently used and takes it off the recycle map, so recycleTiles
	        // does not evict a tile that is on screen.
	        tile._lastRender = System.currentTimeMillis();
	        _recyclableTiles.remove(tile.getId());

        }
    }

    /**
     * Queues baseline tiles without drawing, using zoom 1 when no baseline is known; in
     * only-when-scaled mode it only reports loading as done.
     */
    @Override
    public void forceLoad() {
        if (!_onlyWhenScaled) {
            renderTiles(null, TILE_DISPLAY_SIZE,
                    (_firstTileZoom == 0) ? 1 : _firstTileZoom,
                    false, true, false);
        }

        if (_onlyWhenScaled) {
            performTilesLoaded();
        }

    }

    /**
     * Runs onResumeTiling through _safeHandler instead of calling it inline.
     */
    @Override
    public void resumeTileWithoutDelay() {
        _safeHandler.post(onResumeTiling);
    }

    /**
     * Applies pr to every slot of every grid, null slots included; the set of grids is not
     * changed.
     */
    private void processTiles(ProcessTile pr) {
        for (Float key : _map.keySet()) {
            Grid grid = _map.get(key);
            if (grid != null && grid._tilesGrid != null) {
                for (BitmapTile[] tiles : grid._tilesGrid) {
                    for (BitmapTile tile : tiles) {
                        pr.run(tile);
                    }
                }
            }
        }
    }

    public void unbindAllRessources() {

    }

    Constants.Rect _bounds;

    /**
     * Sets the baseline from the bounds width. Example: bounds width 300 and a 600-wide source
     * give _firstFitScale 0.5. The current level comes from _fitScale, so onSizeChanged should run
     * first; with _fitScale still zero it falls back to the baseline.
     */
    @Override
    public void initBounds(Constants.Rect bounds) {
        _bounds = bounds;
        _firstFitScale = (float) (_bounds.size.width / _srcRect.width());
        if (_onlyWhenScaled) {
            _maxTilingSeuil = getSeuilZoomLevel(_maxTilingZoom * _firstFitScale);
        }
        _firstTileZoom = getSeuilZoomLevel(_firstFitScale);
        _currentTileZoomLevel = getSeuilZoomLevel(_fitScale);
        _startZoom = _firstTileZoom;
    }

    /**
     * Example: original width 300 and a 600-wide source give _contentScale 0.5; with a
     * non-positive size or an empty source the previous value stays.
     */
    @Override
    public void setOriginalSize(float width, float height) {
        _originalViewWidth = width;
        _originalViewHeight = height;
        if (_originalViewWidth > 0 && _originalViewHeight > 0) {
            if (!_srcRect.isEmpty()) {
                _contentScale = _originalViewWidth / ((float) _srcRect.width() * 1.0f);
            }
        }
    }

    @Override
    public void setOnTilesLoadedListener(TileViewLoadListener listener) {
        _listener = listener;
    }

    /**
     * Called from several draw paths and task results, so it may fire on every frame.
     */
    public void performTilesLoaded() {
        if (_listener != null) {
            _listener.onTilesLoaded(this);
        }
    }

    public void performAllTilesLoaded() {
        if (_listenerLEPdf != null) {
            _listenerLEPdf.onAllTilesLoaded(this);
        }
    }

    /**
     * Snaps a zoom up to the next whole multiple of _firstFitScale, caps it at _maxTilingSeuil and
     * truncates to one decimal. Example: fit 0.5 and zoom 1.3 give ratio 2.6, ceil 3, result 1.3 ×
     * 3 / 2.6 = 1.5; zoom 0.4 gives ratio 0.8 and returns 0.5.
     */
    private float getSeuilZoomLevel(final float zoomLevel) {
        float result = zoomLevel / _firstFitScale;
        float resCeil = (float) Math.ceil(result);

        if (result <= 1) {
            result = _firstFitScale;
        } else {
            result = (zoomLevel * resCeil) / result;
        }

        // Truncation to tenths, not rounding: 1.57 becomes 1.5.
        result = Math.min(_maxTilingSeuil, result);
        return (((int) (result * 10)) / 10.0f);
    }

    /**
     * Turning fast render off redraws, so tiles are painted again with filtering.
     */
    @Override
    public void enableFastRender(boolean enable) {
        if (_fastRender != enable) {
            _fastRender = enable;
            if (!enable) {
                // Apply high quality drawing
                internalInvalidate();
            }
        }
    }

    @Override
    public void forceRenderOutside(boolean animated) {
        _forceRenderOutsideVisible = animated;
    }

    /**
     * Stops new tasks and cancels running ones; bitmaps already made stay.
     */
    @Override
    public void pauseTileLoading() {
        _isTileLoadingEnable = false;
        processTiles(cancelTileLoading);
    }

    @Override
    public void setOnlyWhenScaled(boolean b) {
        _onlyWhenScaled = b;
    }

    /**
     * Releases everything but the baseline bitmaps: pending work for the current grid,
     * non-baseline bitmaps, highlights and the open document.
     */
    @Override
    public void unload() {
        BitmapTile[][] tiles = getTilesArray(TILE_DISPLAY_SIZE, _currentTileZoomLevel);
        removeUnchargedTiles(tiles);
        processTiles(freeMemory);

        _highlights = null;
        closePDF();
    }

    /**
     * Detaches the document and page at once, then closes them on the long-task executor; render
     * calls made afterwards find _page null and draw nothing into their bitmap.
     */
    private void closePDF() {
        final FoxitUtils.DocumentHolder holder = _holder;
        final PDFPage page = _page;
        _holder = null;
        _page = null;
        if (holder != null) {
            new Task<Void, Void>(null) {
                @Override
                public Void doInBackground() {
                    try {
                        if (holder._document != null) {
                            if (page != null) {
                                holder.closePage(page);
                            }
                            holder.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void postExecute(Void result) {

                }
            }.executeOnExecutor(Executors.getLongTaskExecutor());
        }
    }

    @Override
    public void cancelAllLoadings() {
        processTiles(cancelTileLoading);
    }

    /**
     * Stores the new scale and restarts the 500 ms timer that clears the scaling flag. _firstScale
     * takes the first value received while it is still zero.
     */
    @Override
    public void setCurrentScale(float scale, float totalScale) {
        if (_firstScale == 0) {
            _firstScale = scale;
        }
        _currentScale = scale;
        _totalScale = totalScale;
        _scaleHappened = true;

        // reset the scaling flag once no scale change happened for a while
        _handler.removeCallbacks(_scaleHappenedRunnable);
        _handler.postDelayed(_scaleHappenedRunnable, 500);
    }

    private boolean _scaleHappened;
	private final List<BitmapTile> _tileLoading;

	/**
	 * Bitmap genation task
	 */
    class BitmapGenTask extends Task<BitmapTile, Bitmap> {

        /**
         * Produces the bitmap for one tile: baseline tiles come from the memory or disk cache when
         * possible, otherwise the page area is rendered with the Foxit SDK; postExecute then
         * attaches the result to the tile.
         */
        public BitmapGenTask(BitmapTile data) {
            super(data);
        }

        @Override
        public Bitmap doInBackground() {
            final BitmapCache cache = BitmapCache.getInstance(getContext());
            Bitmap bm = null;

            // Cancelled tasks, missing tiles and the sentinel produce no bitmap.
            if (isCancelled() || _data == null || _data._lastTile) {
                return null;
            }

            try {

                RectF visibleRect = new RectF(_visibleRect);

                // Adapat the visible region to the current loaded tile zoom.
                float zoomrect = _data._zoom / ((1.0f * _currentScale * _contentScale));
                // Converts the on-screen visible area into tile-zoom pixels, the inverse of the
                // factor in renderTiles. Example: tile zoom 1.5 over a screen factor of 1.2 gives
                // 1.25, so a visible 0 to 500 becomes 0 to 625.
                visibleRect.left *= zoomrect;
                visibleRect.top *= zoomrect;
                visibleRect.right *= zoomrect;
                visibleRect.bottom *= zoomrect;

                int width = (int) _data._targetRect.width();
                int height = (int) _data._targetRect.height();

                // Render only non-empty tiles inside the visible region, unless forced
                boolean tileShouldBeRendered = (_data._forceRenderOutsideVisible || (RectF.intersects(_data._targetRect, visibleRect)))
                        && _data._targetRect.width() > 0 && _data._targetRect.height() > 0;

                // Tiles that are not forced, do not intersect or have no area return null, which
                // postExecute treats as a failure to retry later.
                if (isCancelled()) {
                    return null;
                } else if (tileShouldBeRendered) {
                    /** Check the cache if needed **/
                    // if level is highest for lepdf then charge from cache
                    if (!isCancelled() && _data._zoom == _firstTileZoom) {
                        // Memory cache first, then disk; a disk hit is copied into memory for the
                        // next lookup.
                        bm = cache.get(_data.getId(), PDFTileView.this);

                        if (bm == null && _data._zoom == _firstTileZoom) {

                            try {
                                bm = cache.getDiskCache(_data.getId());
                                if (bm != null && !isCancelled()) {
                                    cache.put(_data.getId(), bm, PDFTileView.this);
                                }
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    /** If not loaded from cache **/
                    if (!isCancelled() && bm == null) {

                        // Offsets that place this tile's part of the source rectangle at the
                        // bitmap origin. Example: source left 100, zoom 1.5 and tile left 256 give
                        // x = −256 − 150 = −406.
                        int x = (int) ((-_data._targetRect.left) - (_data._zoom * _srcRect.left));
                        int y = (int) ((-_data._targetRect.top) - (_data._zoom * _srcRect.top));

                        if (!isCancelled() && (width > 0 && height > 0)) {
                            // Check page index
                            if(_pageIndex > -1) {

                                if (bm == null) {
                                    bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                }

                                // Render the PDF page to the bitmap.
                                synchronized (bm) {
                                    if (_page != null) {

                                        // Matrix mapping the whole page, scaled by the tile zoom
                                        // and shifted by x and y, onto this bitmap.
                                        Matrix dmat = _page.getDisplayMatrix(x, y, (int) (_pageSize.width * _data._zoom), (int) (_pageSize.height * _data._zoom), 0);
                                        //	 Fill with transparent
                                        bm.eraseColor(0x00000000);

                                        Renderer renderer = null;
                                        RenderContext renderContext = null;
                                        Progress rendering = null;
                                        try{
                                            renderer = Renderer.create(bm);
                                            renderContext = RenderContext.create();
                                            renderContext.setMatrix(dmat);
                                            renderContext.setHalftoneLimit(Integer.MAX_VALUE);

                                            rendering = _page.startRender(renderContext, renderer, 0);

                                            // 1: rendering to be continued, 2: rendering finished
                                            int renderStatus = 1;
                                            // The render advances in small steps with a
                                            // cancellation check after each, so a cancelled tile
                                            // stops mid-render and returns null.
                                            do {
                                                if(renderStatus == 2) break;
                                                renderStatus = rendering.continueProgress(10);
                                                if (isCancelled()) {
                                                    return null;
                                                }
                                            } while (true);
                                        } finally {
                                            // Released whether rendering finished, was cancelled
                                            // or threw.
                                            if(rendering != null) {
                                                rendering.release();
                                            }
                                            if(renderContext != null) {
                                                renderContext.release();
                                            }
                                            if (renderer != null) {
                                                renderer.release();
                                            }
                                        }

                                        // Only baseline bitmaps are cached: in memory at once, and
                                        // on disk through a separate task.
                                        if (_data._zoom == _firstTileZoom && !isCancelled()) {
                                            final String id = _data.getId();

                                            cache.put(id, bm, PDFTileView.this);

                                            if (_data._zoom == _firstTileZoom && !isCancelled()) {
                                                // The disk write runs on the shared disk executor;
                                                // it skips keys already on disk, recycled bitmaps
                                                // and cancelled generations, and locks the bitmap as
                                                // the render did.
                                                final Task<Bitmap, Object> t = new Task<Bitmap, Object>(bm) {

                                                    @Override
                                                    public void postExecute(Object result) {

                                                    }

                                                    @Override
                                                    public Object doInBackground() {
                                                        try {
                                                            if (!cache.containsKeyDisk(id) && _data != null && !_data.isRecycled()
                                                                    && !BitmapGenTask.this.isCancelled()) {
                                                                synchronized (_data) {
                                                                    cache.putDisk(id, _data);
                                                                }
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }

                                                        return null;
                                                    }
                                                };
                                                t.executeOnExecutor(_asyncDiskCacheExecutor);
                                            }
                                        }
                                    }
                                }
                            } 
                        }
                    }
                }
            } catch (OutOfMemoryError ex) {
                // Finaly release a little memory...
                cache.clear();
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return bm;
        }

        /**
         * On success the tile is marked loaded and a redraw is requested; on null the tile is
         * reset so the next renderTiles pass starts a new task.
         */
        @Override
        public void postExecute(Bitmap result) {
            _tileLoading.remove(_data);

            if (result != null) {
                _data._bmp = result;
                _data._isLoaded = true;

                // Recomputes the tile's on-screen rectangle into _target with the same math as
                // drawTile.
                float zoom = ((1.0f * _currentScale * _contentScale) / _data._zoom);
                float scaledTile = TILE_DISPLAY_SIZE * zoom;

                _target.left = (int) (_data.i * scaledTile);
                _target.top = (int) (_data.j * scaledTile);

                _target.right = (int) ((_data.i * scaledTile) + Math.min(scaledTile, Math.abs(getWidth() - _target.left)));
                _target.bottom = (int) ((_data.j * scaledTile) + Math.min(scaledTile, Math.abs(getHeight() - _target.top)));

                internalInvalidate();

            } else {
                if (_data != null) {
                    _data._isLoaded = false;
                    _data._genBmp = null;
                    if (_data._lastTile) {
                        // Failed charging tile, so we say tile is correctly charged, we tell that loading is
                        // ok so the setAlpha is called...
                        performTilesLoaded();

                        // Launch animation transparent to visible
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH && !_alphaAnim.isAnimationRunning()) {
                            // Fades in only when the view is fully transparent and no fade is
                            // running.
                            if (getAlpha() == 0) {
                                _alphaAnim.startAnimation();
                            }
                        }
                    }
                }

                internalInvalidate();
            }
        }

        /**
         * Clears the tile's task link before cancelling, so renderTiles can queue a new task for
         * that tile.
         */
        public void resetTask() {
            if (_data != null) {
                _data._genBmp = null;
                this.cancel();
            }
        }
    }

    // -----------------------------------
//        Animation
    // -----------------------------------

    @Override
    public void onAnimationMultipleStarted(Object sender) {
    }

    @Override
    public void onAnimationMultipleEnded(Object sender) {
    }

    /**
     * Applies the fade value to the view alpha on API levels above Ice Cream Sandwich.
     */
    @Override
    public void onAnimationMultipleChanged(Object sender, float[] values) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setAlpha(values[0]);
        }
    }

    @Override
    public void onAnimationMultipleStopped(Object sender) {
    }

    // --------------------------------------
// BitmapCache.OnEntryRemovedListener
    // --------------------------------------

    @Override
    public void onEntryRemoved(boolean evicted, String key, Bitmap oldBitmap, Bitmap newBitmap) {
        // Evictions are only logged, and only with debug logging on.
        if (evicted) {

            if (Debug.LOGENABLED) {
                Log.e(LOG_TAG, "LEPDF onEntryRemoved " + _path);
            }
        }
    }

    /**
     * Clears the pending flag and redraws, delayed in only-when-scaled mode.
     */
    @Override
    public void invalidateIfNeeded() {
        _invalidateNeeded = false;
        internalInvalidate();
    }

    private int _memorySize = 0;

    /**
     * Sum of allocation sizes of every live tile bitmap across all grids.
     */
    @Override
    public long computeMemorySize() {
        _memorySize = 0;
        processTiles(computeSize);
        return _memorySize;
    }

    public Constants.Size getPdfPageSize() {
        return _pageSize;
    }

    public TileViewLoadListener getListenerLEPdf() {
        return _listenerLEPdf;
    }

    public void setListenerLEPdf(TileViewLoadListener listenerLEPdf) {
        _listenerLEPdf = listenerLEPdf;
    }

    /**
     * Doc page
     */
    private volatile FoxitUtils.DocumentHolder _holder;

    // Current PDF parsed page
    private PDFPage _page;

    /**
     * Remove unused tile array, and canceled
     *
     * @param bmpTilesArray
     */
    public synchronized void removeUnchargedTiles(BitmapTile[][] bmpTilesArray) {

        // removed not started tasks
        final Iterator<BitmapTile> iter = _tileLoading.iterator();
        // Goes through _tileLoading: entries whose grid cell still has a task are removed, other
        // entries have their task reset and cancelled, and the list is emptied at the end either
        // way.
        List<Task<?, ?>> tasks = new ArrayList<>();
        while (iter.hasNext()) {
            final BitmapTile element = iter.next();
            if (element != null) {
                // if tile is inside the grid and a task exists for it --> keep out of the pending list
                if (element.j >= 0 && element.j < bmpTilesArray.length //
                        && element.i >= 0 && element.i < bmpTilesArray[0].length //
                        && bmpTilesArray[element.j][element.i] != null //
                        && bmpTilesArray[element.j][element.i]._genBmp != null) {
                    iter.remove();
                } else if (element._genBmp != null) {
                    element._genBmp.resetTask();
                    tasks.add(element._genBmp);
                }
            }
        }

        _tileLoading.clear();
    }

    /**
     * Infinite or NaN limits fall back to 2.0.
     */
    @Override
    public void setMaxTilingZoom(float max) {
        if (Float.isInfinite(max) || Float.isNaN(max)) {
            _maxTilingZoom = 2.0f;
        }
        else {
            _maxTilingZoom = max;
        }
    }

    /**
     * Empty text clears the highlights; other text is searched in a background task while the
     * pulse animation starts. Both paths end in performRefreshed.
     */
    @Override
    public void highlightText(final String txt) {
        if (TextUtils.isEmpty(txt)) {
            if (_highlights != null) {
                // Emptied in place rather than set to null, so onDraw still calls drawHighlights,
                // which then draws nothing.
                _highlights.clear();
            }
            performRefreshed();
        } else {
            // create a new thread to find the rect to highlight
            Task<Object, List<RectF>> t = new Task<Object, List<RectF>>(null) {

                @Override
                public List<RectF> doInBackground() {
                    List<RectF> highlights = null;
                    try {
                        // The search takes the file path and page index, not the open page.
                        highlights = FoxitUtils.getSearchRects(_path, _pageIndex, txt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return highlights;
                }

                @Override
                public void postExecute(List<RectF> result) {
                    // An empty result is stored as null, which turns highlight drawing off.
                    if (result != null && result.size() > 0) {
                        _highlights = result;
                    } else {
                        _highlights = null;
                    }

                    performRefreshed();
                }
            };
            t.execute();

            // Pulse from 1 to 5 over 300 ms, reversed automatically, driving the outset in
            // drawHighlights.
            if (!TextUtils.isEmpty(txt)) {
                // init animation
                animHighlight.startAnimation(1, 5, 300);
            }
        }

    }

    /**
     * Maps each hit from page units to view pixels and draws a translucent fill, plus a border
     * when the style has a border colour.
     */
    public void drawHighlights(Canvas canvas, HighlightStyle highLight, float zoomAnim) {

        // the part of the page the tiles are drawn from, which stays set without a source rectangle
        RectF rectTile = _srcRect;

        if (_highlights == null || highLight == null)
            return;

        // rect relative to current view
        Matrix m = new Matrix();
        // Same page-to-screen factor as the tiles. Example: hit left 150, source left 100, content
        // scale 1.2 and current scale 1 give 60.
        float zoom = _contentScale * _currentScale;
        m.postScale(zoom, zoom);

        for (RectF rect : _highlights) {

            // relative to the tile 
            float left = rect.left - rectTile.left,
                    top = rect.top - rectTile.top,
                    right = left + (rect.right - rect.left),
                    bottom = top + (rect.bottom - rect.top);

            RectF rectTranslation = new RectF(left, top,
                    right, bottom);

            // scale to match the current view
            _highlightRect.set(rectTranslation);

            m.mapRect(_highlightRect);

            // fill highlight                    
            _highlightPaint.setColor(highLight.getColor().intValue());
            // Alpha is set after the colour because setColor replaces the alpha as well.
            _highlightPaint.setAlpha(85);
            _highlightPaint.setStyle(Paint.Style.FILL);

            // add padding
            _highlightRect.left -= highLight.getPadding();
            _highlightRect.top -= highLight.getPadding();
            _highlightRect.right += highLight.getPadding();
            _highlightRect.bottom += highLight.getPadding();

            // A negative inset grows the box by the pulse value on each side, on top of the style
            // padding.
            _highlightRect.inset(-zoomAnim, -zoomAnim);

            canvas.drawRect(_highlightRect, _highlightPaint);

            // draw border
            if (highLight.getBorderColor() != null) {
                _highlightPaint.setColor(highLight.getBorderColor().intValue());
                _highlightPaint.setAlpha(85);
                _highlightPaint.setStyle(Paint.Style.STROKE);
                _highlightPaint.setStrokeWidth(highLight.getThickness());
                canvas.drawRect(_highlightRect, _highlightPaint);
            }
        }
    }

    /**
     * Listeners added here are called by performRefreshed.
     */
    public void onRefreshed(EventListener<Void> listener) {
        _refreshedEvent.add(listener);
    }

    public void removeRefreshedListener(EventListener<Void> refreshedListener) {
        _refreshedEvent.remove(refreshedListener);
    }

    public void performRefreshed() {
        _refreshedEvent.dispatch(this, null);
    }

}
