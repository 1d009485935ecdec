package com.ralvavan.dp.reader.gallery;

import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The document's image gallery and the gallery screen showing it.
 */
public class GalleryControler {

    /**
     * Key of the gallery's image paths in its bundle.
     */
    public static final String KEY_IMAGES = "images";

    private static GalleryControler _instance;

    private Bundle _gallery;
    private boolean _quitGallery = true;
    private WeakReference<Activity> _galleryActivity;

    public static synchronized GalleryControler getInstance() {
        if (_instance == null) {
            _instance = new GalleryControler();
        }
        return _instance;
    }

    public Bundle getGallery() {
        return _gallery;
    }

    /**
     * Keeps the reader open when the gallery screen closes.
     */
    public void notQuitGallery() {
        _quitGallery = false;
    }

    void setGalleryActivity(Activity activity) {
        _galleryActivity = new WeakReference<>(activity);
    }

    /**
     * Closes the gallery screen if one is open.
     */
    public void galleryActivityFinish() {
        Activity activity = _galleryActivity != null ? _galleryActivity.get() : null;
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
        _galleryActivity = null;
    }

    /**
     * Puts the gallery's images back in their default (path) order.
     */
    public void sortByDefault() {
        if (_gallery != null) {
            ArrayList<String> images = _gallery.getStringArrayList(KEY_IMAGES);
            if (images != null) {
                Collections.sort(images);
            }
        }
    }
}
