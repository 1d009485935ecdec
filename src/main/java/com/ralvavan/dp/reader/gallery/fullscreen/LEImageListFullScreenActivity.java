/*
 * Shows the detail gallery fullscreen with no title bar, by setting up the window before the
 * gallery screen builds itself.
 */
package com.ralvavan.dp.reader.gallery.fullscreen;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.ralvavan.dp.reader.gallery.detail.GalleryDetailActivity;

/**
 * Shows the gallery's images fullscreen.
 */
public class LEImageListFullScreenActivity extends GalleryDetailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android rejects window features once content exists, so both window calls come before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }
}
