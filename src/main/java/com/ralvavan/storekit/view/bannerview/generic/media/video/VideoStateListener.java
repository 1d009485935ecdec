package com.ralvavan.storekit.view.bannerview.generic.media.video;

/**
 * Hears the video of a banner start and pause.
 */
public interface VideoStateListener {

    void onStart();

    void onPause();
}
