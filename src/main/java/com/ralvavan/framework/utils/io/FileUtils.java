package com.ralvavan.framework.utils.io;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * File helpers.
 */
public class FileUtils {

    private static final String LOG_TAG = FileUtils.class.getSimpleName();

    /**
     * Close the stream, ignoring errors and null.
     */
    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Append the text to the file at path, creating it when missing.
     */
    public static void createSimpleLogFile(Context context, String path, String text) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, true);
            writer.write(text);
        } catch (IOException e) {
            Log.w(LOG_TAG, "Cannot write " + path, e);
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * Delete the file or directory at path with all its content.
     * @return true when nothing remains at path
     */
    public static boolean deleteDirectory(@Nullable String path) {
        return path == null || deleteRecursively(new File(path));
    }

    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
