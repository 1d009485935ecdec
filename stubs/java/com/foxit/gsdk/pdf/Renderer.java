/*
 * Stand-in for the Foxit PDF SDK (a native PDF renderer that no registry serves): the bitmap a rendering paints into.
 */
package com.foxit.gsdk.pdf;

import android.graphics.Bitmap;

public class Renderer {

    private final Bitmap _bitmap;

    private Renderer(Bitmap bitmap) {
        _bitmap = bitmap;
    }

    public static Renderer create(Bitmap bitmap) {
        return new Renderer(bitmap);
    }

    public Bitmap getBitmap() {
        return _bitmap;
    }

    public void release() {
    }
}
