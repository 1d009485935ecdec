/*
 * Stand-in for the Foxit PDF SDK (a native PDF renderer that no registry serves). A page has its size;
 * rendering paints it as a plain white page, with none of its content.
 */
package com.foxit.gsdk.pdf;

import android.graphics.Matrix;

import com.foxit.gsdk.utils.SizeF;

public class PDFPage {

    private final int _index;
    private final SizeF _size;

    PDFPage(int index, float width, float height) {
        _index = index;
        _size = new SizeF(width, height);
    }

    public int getIndex() {
        return _index;
    }

    public SizeF getSize() {
        return _size;
    }

    /**
     * @return the matrix from page space (points, origin at the bottom left) to the device rectangle
     */
    public Matrix getDisplayMatrix(int x, int y, int width, int height, int rotate) {
        Matrix matrix = new Matrix();
        matrix.setScale(width / _size.getWidth(), -height / _size.getHeight());
        matrix.postTranslate(x, y + height);
        return matrix;
    }

    public Progress startRender(RenderContext context, Renderer renderer, int flags) {
        return new Progress(this, context, renderer);
    }
}
