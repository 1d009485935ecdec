package com.ralvavan.utils.crypto;

import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Opens the files of a downloaded issue. Issues are read as plain files: nothing in this program gives a key for
 * encrypted issue content, so {@link #isZaveCrypted()} is false and the streams are the files' own bytes.
 */
public class InputStreamFactory {

    private static final String LOG_TAG = InputStreamFactory.class.getSimpleName();
    private static InputStreamFactory sInstance;

    private String _key;

    public static synchronized InputStreamFactory getInstance() {
        if (sInstance == null) {
            sInstance = new InputStreamFactory();
        }
        return sInstance;
    }

    /**
     * @return the number of bytes of the file at path to read, the file length (0 when it is missing)
     */
    public static long getDecryptSize(int blockSize, String path) {
        return new File(path).length();
    }

    /** @return whether the issue files are encrypted */
    public boolean isZaveCrypted() {
        return _key != null;
    }

    /** @return the key of the issue files, null when they are not encrypted */
    @Nullable
    public String getKey() {
        return _key;
    }

    public InputStream createInputStream(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    /**
     * @return the stream of the image at path, or null when it cannot be opened
     */
    @Nullable
    public InputStream createImageInputStream(String path) {
        try {
            return createInputStream(new File(path));
        } catch (FileNotFoundException e) {
            Log.w(LOG_TAG, "No image at " + path);
            return null;
        }
    }
}
