package com.ralvavan.framework.utils.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads a file over HTTP into a directory, with progress and cancellation.
 */
public interface IHttpDownloadUtils {

    /**
     * Download the file at fileURL into directoryPath, named destFileName (or after the URL's last segment).
     * Throws a {@link java.util.concurrent.CancellationException} when cancelled.
     */
    void downloadFile(@NonNull String fileURL, @NonNull String directoryPath, @Nullable String destFileName) throws Exception;

    /** Cancel the download. */
    void cancel();

    /** Open the stream of the given URL; the length is known afterwards. */
    InputStream openInputStream(@NonNull String url) throws Exception;

    void addProgressListener(@NonNull ProgressListener listener);

    /**
     * Progress of a download.
     */
    interface ProgressListener {
        /**
         * @param loadedBytes bytes written so far
         * @param totalBytes length of the file, or -1 when the server does not tell it
         */
        void onProgress(long loadedBytes, long totalBytes);
    }

    /**
     * The destination has less free space than the file needs.
     */
    class NotEnoughSpaceDiskException extends IOException {
        public NotEnoughSpaceDiskException(long needed, long available) {
            super("Not enough space on disk: " + needed + " bytes needed, " + available + " available");
        }
    }
}
