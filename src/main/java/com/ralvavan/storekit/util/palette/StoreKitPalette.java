package com.ralvavan.storekit.util.palette;

import android.support.v7.graphics.Palette;

/**
 * The dark and light colours taken from the cover of the page shown (palette), and the listener told of a new palette.
 */
public class StoreKitPalette {

    private static final int NO_COLOR = 0;

    private int _darkColor = NO_COLOR;
    private int _lightColor = NO_COLOR;
    private PaletteListener _paletteListener;

    /**
     * @param defaultColor colour returned while the palette has none
     */
    public int getDarkColor(int defaultColor) {
        return _darkColor != NO_COLOR ? _darkColor : defaultColor;
    }

    public void setDarkColor(int darkColor) {
        _darkColor = darkColor;
    }

    /**
     * @param defaultColor colour returned while the palette has none
     */
    public int getLightColor(int defaultColor) {
        return _lightColor != NO_COLOR ? _lightColor : defaultColor;
    }

    public void setLightColor(int lightColor) {
        _lightColor = lightColor;
    }

    public void setPaletteListener(PaletteListener paletteListener) {
        _paletteListener = paletteListener;
    }

    public void notifyPaletteListener(Palette palette) {
        if (_paletteListener != null) {
            _paletteListener.onPaletteChanged(this, palette);
        }
    }

    /**
     * Hears the new palettes.
     */
    public interface PaletteListener {
        void onPaletteChanged(StoreKitPalette storeKitPalette, Palette palette);
    }

    /**
     * A context (activity) holding the palette of its page.
     */
    public interface StoreKitPaletteInterface {
        StoreKitPalette getStoreKitPalette();
    }
}
