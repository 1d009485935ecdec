package com.ralvavan.utils;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a bundled file.
 */
public class ResourceUtils {

    /**
     * @return the stream of the asset fileName, else of the class path resource fileName next to clazz, else null
     */
    @Nullable
    public static InputStream getInputStream(Context context, Class<?> clazz, String fileName) {
        try {
            return context.getAssets().open(fileName);
        } catch (IOException e) {
            return clazz.getResourceAsStream(fileName);
        }
    }
}
