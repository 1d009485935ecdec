/*
 * Shows one image that fills its element. displayImageBitmap opens the file through
 * InputStreamFactory, decodes it and puts the result in an ImageView, and onDestroy drops it. The
 * other lifecycle hooks do nothing.
 */
package com.ralvavan.dp.reader.layoutelements.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.File;
import java.io.InputStream;

/**
 * An image element: shows an image file of the issue.
 */
public class LEImage extends LayoutElement<LayoutElementDescription> {

    private final ImageView _imageView;

    public LEImage(Context context, LayoutElementDescription description) {
        super(context);
        setLayoutElementDescription(description);
        _imageView = new ImageView(context);
        // FIT_XY stretches the image to the element's size, ignoring its aspect ratio.
        _imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(_imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the image file (read as issue content).
     */
    public void displayImageBitmap(FileSource image) {
        // Stays null when there is no file or decoding fails, which clears any image shown before.
        Bitmap bitmap = null;
        if (image != null) {
            try {
                InputStream is = InputStreamFactory.getInstance().createInputStream(new File(image.getAbsoluteFilePath()));
                try {
                    bitmap = BitmapFactory.decodeStream(is);
                } finally {
                    // Closed in finally so the stream is released even if decoding throws.
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        _imageView.setImageBitmap(bitmap);
    }

    public void setBitmapFromFileSource(FileSource image) {
        displayImageBitmap(image);
    }

    @Override
    public void onPreload() {
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onUnload() {
    }

    @Override
    public void onDestroy() {
        // Releases the image so the view no longer holds its bitmap.
        _imageView.setImageDrawable(null);
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return null;
    }
}
