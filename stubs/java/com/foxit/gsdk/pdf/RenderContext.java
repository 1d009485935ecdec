/*
 * Stand-in for the Foxit PDF SDK (a native PDF renderer that no registry serves): the page-to-device matrix of a rendering.
 */
package com.foxit.gsdk.pdf;

import android.graphics.Matrix;

public class RenderContext {

    private Matrix _matrix;

    public static RenderContext create() {
        return new RenderContext();
    }

    public void setMatrix(Matrix matrix) {
        _matrix = matrix;
    }

    public Matrix getMatrix() {
        return _matrix;
    }

    public void setHalftoneLimit(int limit) {
    }

    public void release() {
    }
}
