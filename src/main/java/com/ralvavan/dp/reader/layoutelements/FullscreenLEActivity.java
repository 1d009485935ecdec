package com.ralvavan.dp.reader.layoutelements;

import android.app.Activity;
import android.content.Intent;

/**
 * Shows a layout element fullscreen.
 */
public class FullscreenLEActivity extends Activity {

    /**
     * Told when a layout element asks to be shown fullscreen.
     */
    public interface FullscreenLEActivityRequestListener {
        void onFullscreenActivityRequest(LayoutElement<?> layoutElement);

        void onFullscreenActivityRequest(LayoutElement<?> layoutElement, Intent intent, Integer maxCacheSize, Integer duration);
    }
}
