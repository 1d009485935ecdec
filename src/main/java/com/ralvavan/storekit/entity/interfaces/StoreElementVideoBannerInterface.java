package com.ralvavan.storekit.entity.interfaces;

/**
 * A banner showing a video.
 */
public interface StoreElementVideoBannerInterface extends StoreElementMediaBannerInterface {

    boolean isAutoPlay();

    /**
     * @return true if the video comes from a public provider (shown in a web view)
     */
    boolean isProviderPublic();

    boolean isResizable();
}
