package com.ralvavan.library.tincan;

import java.util.Locale;

/**
 * Language tags of the xAPI language maps
 */
public class TincanLocaleUtils {

    /**
     * @return the tag of the device language (RFC 5646, for example "en-US"), "und" when unknown
     */
    public static String makeDefaultLanguageTag() {
        Locale locale = Locale.getDefault();
        if (locale.getLanguage().isEmpty()) {
            return "und";
        }
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + locale.getCountry();
    }
}
