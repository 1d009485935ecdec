package com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.transition;

import android.annotation.TargetApi;
import android.app.SharedElementCallback;
import android.os.Build;
import android.view.View;

import java.util.List;

/**
 * Shows the shared images again when a shared element transition ends: the transition draws them in the
 * window overlay and may leave the views themselves hidden.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class OverlaySharedElementCallback extends SharedElementCallback {

    @Override
    public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
        super.onSharedElementEnd(sharedElementNames, sharedElements, sharedElementSnapshots);
        for (View view : sharedElements) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1f);
        }
    }
}
