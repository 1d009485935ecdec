/*
 * Stand-in for the Foxit PDF SDK (a native PDF renderer that no registry serves): a rendering in progress,
 * which paints the page area white in one step.
 */
package com.foxit.gsdk.pdf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class Progress {

    public static final int TO_BE_CONTINUED = 1;
    public static final int FINISHED = 2;

    private final PDFPage _page;
    private final RenderContext _context;
    private final Renderer _renderer;

    Progress(PDFPage page, RenderContext context, Renderer renderer) {
        _page = page;
        _context = context;
        _renderer = renderer;
    }

    /**
     * @return {@link #FINISHED}
     */
    public int continueProgress(int pauseCount) {
        RectF area = new RectF(0, 0, _page.getSize().getWidth(), _page.getSize().getHeight());
        if (_context.getMatrix() != null) {
            _context.getMatrix().mapRect(area);
        }
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        new Canvas(_renderer.getBitmap()).drawRect(area, paint);
        return FINISHED;
    }

    public void release() {
    }
}
