package com.ralvavan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers.
 */
public class BitmapUtils {

    private static final String LOG_TAG = BitmapUtils.class.getSimpleName();

    /**
     * Decode the image at path: a file, else an asset. Files are opened through the {@link InputStreamFactory}
     * (plain files; encrypted images are not decoded).
     * @return the bitmap, or null when there is no readable image
     */
    @Nullable
    public static Bitmap decodeDecryptBitmapFromFileOrAsset(Context context, String path) {
        InputStream input = null;
        try {
            File file = new File(path);
            input = file.exists() ? InputStreamFactory.getInstance().createInputStream(file) : context.getAssets().open(path);
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            Log.w(LOG_TAG, "No image at " + path);
            return null;
        } finally {
            FileUtils.closeQuietly(input);
        }
    }

    public static int getAllocationByteCount(Bitmap bitmap) {
        return bitmap.getAllocationByteCount();
    }

    /**
     * Write into destination (same size as source) the source blurred by three box-blur passes of the radius.
     */
    public static void fastblur(Context context, Bitmap source, Bitmap destination, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        if (radius > 0) {
            for (int pass = 0; pass < 3; pass++) {
                boxBlur(pixels, buffer, width, height, radius, true);
                boxBlur(buffer, pixels, width, height, radius, false);
            }
        }
        destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** One box-blur pass along rows (horizontal) or columns, from in to out. */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            long a = 0;
            long r = 0;
            long g = 0;
            long b = 0;
            int count = 0;
            for (int i = -radius; i <= radius; i++) {
                if (i >= 0 && i < length) {
                    int p = in[index(line, i, width, horizontal)];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
            }
            for (int i = 0; i < length; i++) {
                out[index(line, i, width, horizontal)] = (int) (a / count) << 24 | (int) (r / count) << 16
                        | (int) (g / count) << 8 | (int) (b / count);
                int leaving = i - radius;
                if (leaving >= 0) {
                    int p = in[index(line, leaving, width, horizontal)];
                    a -= p >>> 24;
                    r -= (p >> 16) & 0xff;
                    g -= (p >> 8) & 0xff;
                    b -= p & 0xff;
                    count--;
                }
                int entering = i + radius + 1;
                if (entering < length) {
                    int p = in[index(line, entering, width, horizontal)];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
            }
        }
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        return horizontal ? line * width + i : i * width + line;
    }
}
