/*
 * Defines what a tiled page view must offer its host. LEPDF creates a PDFTileView and, when
 * preloading, calls setDataSource, setOriginalSize, setCurrentScale and initBounds. It then steers
 * loading through resume, pause, cancel and unload as its lifecycle moves. LEPDF also sets the
 * background color and the visible rectangle, and calls none of the other methods.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;

/**
 * A view that draws a page in tiles, rendered in the background at the zoom levels it is shown at.
 */
public abstract class AbsTileView extends View {

    /**
     * Renders tiles outside the visible rectangle too (during animations).
     */
    protected boolean _forceRenderOutsideVisible;

    public AbsTileView(Context context) {
        super(context);
    }

    public abstract void setDataSource(LEPDFDescription description);

    public abstract void initBounds(Constants.Rect bounds);

    public abstract void setOriginalSize(float width, float height);

    public abstract void setCurrentScale(float scale, float totalScale);

    public abstract void setVisibleRect(Rect visibleRect);

    public abstract void setTileBackroundColor(int color);

    public abstract void setMaxTilingZoom(float max);

    public abstract void setOnlyWhenScaled(boolean onlyWhenScaled);

    public abstract void setOnTilesLoadedListener(PDFTileView.TileViewLoadListener listener);

    public abstract void enableFastRender(boolean enable);

    public abstract void forceRenderOutside(boolean animated);

    public abstract void forceLoad();

    public abstract void preloadRect(float scale, Constants.Rect preloadRect);

    /**
     * LEPDF calls pause, resume, cancel and unload from its pause, load, unload and destroy hooks
     * respectively.
     */
    public abstract void pauseTileLoading();

    public abstract void resumeTileWithoutDelay();

    public abstract void cancelAllLoadings();

    public abstract void invalidateIfNeeded();

    public abstract void highlightText(String text);

    public abstract long computeMemorySize();

    public abstract void unload();
}
