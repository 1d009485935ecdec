package com.ralvavan.storekit.util.deeplink;

import android.content.Intent;
import android.net.Uri;

import com.ralvavan.framework.utils.deeplink.DeepLinkHandlerInterface;

/**
 * Turns a deep link into the intent to start.
 */
public interface DeeplinkParserInterface {

    void parseDeeplink(Uri uri, DeepLinkHandlerInterface.DeepLinkOrigin origin, DeeplinkParserListener listener);

    interface DeeplinkParserListener {

        /**
         * @param intentToStart the intent to start, or null when the parser handled the link itself
         */
        void deeplinkParsed(Intent intentToStart);

        void parsingError(String title, String label);

        void malformedUri();
    }
}
