/*
 * Shows a gallery's image files as a vertical scrolling list, starting from the image the intent
 * names. The list of paths comes from the intent's gallery bundle, or else from the
 * GalleryControler singleton, which also receives this activity when it is created.
 */
package com.ralvavan.dp.reader.gallery;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * Shows the gallery's images one below the other, from the image the intent names.
 */
public class GalleryActivity extends Activity {

    protected LinearLayout _images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with the controller before the content exists.
        GalleryControler.getInstance().setGalleryActivity(this);
        ScrollView scrollView = new ScrollView(this);
        _images = new LinearLayout(this);
        _images.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(_images);
        setContentView(scrollView);

        Bundle gallery = getGallery();
        ArrayList<String> paths = gallery != null ? gallery.getStringArrayList(GalleryControler.KEY_IMAGES) : null;
        if (paths != null) {
            // The start index is clamped to the list. With 5 images, start 9 shows only the last
            // image and start -2 shows all. An empty list gives a start of 0 and no images.
            for (int i = Math.max(0, Math.min(getStartIndex(), paths.size() - 1)); i < paths.size(); i++) {
                ImageView image = new ImageView(this);
                image.setAdjustViewBounds(true);
                // BitmapFactory.decodeFile returns null for a file it can't read, which leaves
                // that image view empty.
                image.setImageBitmap(BitmapFactory.decodeFile(paths.get(i)));
                _images.addView(image);
            }
        }
    }

    protected Bundle getGallery() {
        Bundle gallery = getIntent().getBundleExtra("ExtraGallery");
        // The intent's bundle takes precedence over the controller's.
        return gallery != null ? gallery : GalleryControler.getInstance().getGallery();
    }

    protected int getStartIndex() {
        return getIntent().getIntExtra("ExtraCurrentImage", 0);
    }
}
