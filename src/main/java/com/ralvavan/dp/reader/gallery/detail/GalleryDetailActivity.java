package com.ralvavan.dp.reader.gallery.detail;

import android.os.Bundle;

import com.ralvavan.dp.reader.gallery.GalleryActivity;

/**
 * Shows the gallery's images from the one the "ExtraDiaporamaIndex" extra names.
 */
public class GalleryDetailActivity extends GalleryActivity {

    @Override
    protected Bundle getGallery() {
        return getIntent().getBundleExtra("ExtraGalleryDescription");
    }

    @Override
    protected int getStartIndex() {
        return getIntent().getIntExtra("ExtraDiaporamaIndex", 0);
    }
}
