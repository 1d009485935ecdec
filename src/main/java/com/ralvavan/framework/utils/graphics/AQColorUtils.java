package com.ralvavan.framework.utils.graphics;

import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

import java.util.Random;

/**
 * Colour helpers working in HSL and on WCAG contrast.
 */
public class AQColorUtils {

    /** Minimum contrast of normal text (WCAG AA). */
    private static final double MIN_TEXT_CONTRAST = 4.5;
    /** Minimum contrast of large text (WCAG AA), from 18sp. */
    private static final double MIN_LARGE_TEXT_CONTRAST = 3.0;
    private static final float LARGE_TEXT_SP = 18f;
    private static final Random sRandom = new Random();

    /**
     * @param textSizePx the text size in pixels (large text needs less contrast)
     * @return the preferred colour if it reads well enough on the background, else the fallback colour
     */
    public static int getForegroundTextColor(int preferredColor, int fallbackColor, int backgroundColor, int textSizePx) {
        float scaledDensity = android.content.res.Resources.getSystem().getDisplayMetrics().scaledDensity;
        double minContrast = textSizePx / scaledDensity >= LARGE_TEXT_SP ? MIN_LARGE_TEXT_CONTRAST : MIN_TEXT_CONTRAST;
        int opaqueBackground = ColorUtils.setAlphaComponent(backgroundColor, 255);
        return ColorUtils.calculateContrast(ColorUtils.setAlphaComponent(preferredColor, 255), opaqueBackground) >= minContrast
                ? preferredColor : fallbackColor;
    }

    /** @return an opaque random colour */
    public static int getRandomColor() {
        return Color.rgb(sRandom.nextInt(256), sRandom.nextInt(256), sRandom.nextInt(256));
    }

    /** @return white or black, whichever reads better on the background */
    public static int getVibrantColorFromBackground(int backgroundColor) {
        return ColorUtils.calculateLuminance(ColorUtils.setAlphaComponent(backgroundColor, 255)) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** @return the colour lightened or darkened so that it stands out on itself (for outlines) */
    public static int outlineColor(int color) {
        return ColorUtils.calculateLuminance(ColorUtils.setAlphaComponent(color, 255)) > 0.5
                ? shiftLuminosity(color, -0.3f) : shiftLuminosity(color, 0.3f);
    }

    /** @return the colour with its alpha multiplied by factor */
    public static int scaleAlpha(int color, float factor) {
        int alpha = Math.max(0, Math.min(255, Math.round(Color.alpha(color) * factor)));
        return ColorUtils.setAlphaComponent(color, alpha);
    }

    /** @return the colour with its HSL lightness multiplied by factor */
    public static int scaleLuminosity(int color, float factor) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        hsl[2] = clamp(hsl[2] * factor);
        return ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(hsl), Color.alpha(color));
    }

    /** @return the colour with shift added to its HSL lightness (-1 to 1) */
    public static int shiftLuminosity(int color, float shift) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        hsl[2] = clamp(hsl[2] + shift);
        return ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(hsl), Color.alpha(color));
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
