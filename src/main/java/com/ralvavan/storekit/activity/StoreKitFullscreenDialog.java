/*
 * Builds its whole screen in code from one full-size drawee view and shows the two images passed
 * in the starting intent. The view is the only content, so a tap anywhere on it ends the activity.
 */
package com.ralvavan.storekit.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CacheSimpleDraweeView;

/**
 * Shows an image (a cover) full screen: the image of IMAGE_CACHED_URL while the one of IMAGE_REQUESTED_URL loads.
 * A tap closes it.
 */
public class StoreKitFullscreenDialog extends AppCompatActivity {

    public static final String IMAGE_CACHED_URL = "IMAGE_CACHED_URL";
    public static final String IMAGE_REQUESTED_URL = "IMAGE_REQUESTED_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CacheSimpleDraweeView imageView = new CacheSimpleDraweeView(this);
        // FIT_CENTER keeps the aspect ratio and shows the whole image, so the black background
        // fills the bars left at the sides or at top and bottom.
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(0xFF000000);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(imageView);
        // Both extras are read as Bundles. An extra missing from the intent comes back null and is
        // handed on as null.
        imageView.setImageUrl(getIntent().getBundleExtra(IMAGE_CACHED_URL), getIntent().getBundleExtra(IMAGE_REQUESTED_URL));
    }
}
