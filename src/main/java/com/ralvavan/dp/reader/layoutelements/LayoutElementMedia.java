package com.ralvavan.dp.reader.layoutelements;

import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;

/**
 * A layout element that plays a media.
 */
public interface LayoutElementMedia {

    void startMedia();

    void pauseMedia();

    void resetMedia();

    void toggleMedia();

    void goToMedia(AveActionMediaGoTo action);
}
