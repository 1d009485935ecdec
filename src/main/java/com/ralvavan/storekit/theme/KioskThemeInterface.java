package com.ralvavan.storekit.theme;

/**
 * Colours of the kiosk, used to tint the tool bars, the status bar and the texts over them.
 */
public interface KioskThemeInterface {

    int getPrimaryColor();

    int getPrimaryDarkColor();

    /**
     * @return the dark primary colour, half transparent
     */
    int getPrimaryDarkColorWithAlpha();

    /**
     * @return a colour readable over the primary colour
     */
    int getPrimaryOppositeColor();

    int getPrimaryTitleColor();

    /**
     * @param color a colour to use, or 0 for the theme's own
     * @return the status bar colour
     */
    int getStatusBarColor(int color);
}
