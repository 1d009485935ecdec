/*
 * Displays a PDF element through a PDFTileView that fills it, and ties the element's lifecycle to
 * tile work. Preload sets up the source, size, scale and bounds. Load resumes tile loading, pause
 * pauses it, unload cancels pending loads and destroy unloads the view.
 */
package com.ralvavan.dp.reader.layoutelements.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.AbsTileView;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PDFTileView;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;

/**
 * A layout element that shows a PDF page through a tile view.
 */
public class LEPDF extends LayoutElement<LEPDFDescription> {

    private final PDFTileView _tileView;

    public LEPDF(Context context, LEPDFDescription description) {
        super(context);
        setLayoutElementDescription(description);
        _tileView = new PDFTileView(context);
        _tileView.setTileBackroundColor(Color.WHITE);
        addView(_tileView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public AbsTileView getTileView() {
        return _tileView;
    }

    @Override
    protected void onInitBounds() {
        // The tile view's page size comes from the element's bounds, read from _bounds, which
        // LayoutElement keeps.
        _tileView.setOriginalSize((float) _bounds.size.width, (float) _bounds.size.height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The whole view counts as visible: an 800 by 600 element gives the rectangle (0, 0, 800,
        // 600).
        _tileView.setVisibleRect(new Rect(0, 0, w, h));
    }

    @Override
    public void onPreload() {
        // Each preload runs the full setup again, so the tile view gets the description and the
        // current bounds every time.
        _tileView.setDataSource(_layoutElementDescription);
        _tileView.setOriginalSize((float) _bounds.size.width, (float) _bounds.size.height);
        _tileView.setCurrentScale(1f, 1f);
        _tileView.initBounds(_bounds);
    }

    @Override
    public void onLoad() {
        _tileView.resumeTileWithoutDelay();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
        _tileView.pauseTileLoading();
    }

    @Override
    public void onUnload() {
        _tileView.cancelAllLoadings();
    }

    @Override
    public void onDestroy() {
        _tileView.unload();
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return null;
    }
}
