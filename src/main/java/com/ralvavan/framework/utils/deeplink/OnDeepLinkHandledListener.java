package com.ralvavan.framework.utils.deeplink;

import android.content.Intent;

/**
 * <p>
 * Listener which manages the result of a {@link DeepLinkHandlerInterface}
 * </p>
 */
public interface OnDeepLinkHandledListener {

    /**
     * Listener on the Middle (Intent) corresponding to the deeplink
     *
     * @param intent the intent supposed to guide to where the deep link is leading
     */
    void onDeepLinkHandled(Intent intent);
}
